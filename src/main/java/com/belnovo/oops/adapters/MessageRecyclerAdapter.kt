/*
 * Shows a list of Channel conversations as rows inflated from list_item_message, with one row per
 * entry in mData, all of the same view type. onBindViewHolder fills a row through
 * ViewHolder.setUser. It also wires three click targets (the row, the avatar and the delete label)
 * to the optional OnSelectItemListener, so the host screen decides what each tap does. Data comes
 * in through setData, which replaces the contents of the existing mData list rather than swapping
 * in a new list object. Taps do nothing until a listener is assigned.
 */
package com.belnovo.oops.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.models.Channel
import com.belnovo.oops.utils.Utils

class MessageRecyclerAdapter(context: Context) : RecyclerView.Adapter<MessageRecyclerAdapter.ViewHolder>() {
    private val mContext: Context = context
    /**
     * Each click handler reads this field when the tap happens, not when the row is bound, so a
     * listener set after binding still receives taps.
     */
    var mListener: OnSelectItemListener? = null
    var mData: ArrayList<Channel> = ArrayList()

    override fun getItemViewType(position: Int): Int {
        return MESSAGE_ITEM
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.list_item_message, parent, false)
        return ViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val channel = mData[position]
        viewHolder.setUser(mContext, channel)

        // The channel and position are captured when the row is bound. The avatar and delete
        // callbacks report that bind-time position, for example 2 for the third row, while the row
        // tap reports ids instead.
        viewHolder.parentContainer.setOnClickListener { if (mListener != null) mListener!!.onSelectItem(channel.oppUserId, channel.channelId) }

        viewHolder.avatar.setOnClickListener { if (mListener != null) mListener!!.onSelectAvatarItem(position, channel.oppUserId) }

        viewHolder.tvDelete.setOnClickListener { if (mListener != null) mListener!!.onDeleteItem(position, channel) }
    }

    fun setData(data: ArrayList<Channel>) {
        this.mData.clear()
        this.mData.addAll(data)
    }

    fun clear() {
        this.mData.clear()
    }

    fun setOnSelectItemListener(listener: OnSelectItemListener) {
        mListener = listener
    }

    interface OnSelectItemListener {
        fun onSelectItem(userId: String, channelId: String)

        fun onSelectAvatarItem(index: Int, userId: String)

        fun onDeleteItem(index: Int, channel: Channel)
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var parentContainer: View = convertView.findViewById(R.id.content)
        var itemContainer: View = convertView.findViewById(R.id.message_listitem_container)
        var name: TextView = convertView.findViewById(R.id.message_listitem_name)
        var tvMessage: TextView = convertView.findViewById(R.id.message_listitem_message)
        var tvTime: TextView = convertView.findViewById(R.id.message_listitem_time)
        var avatar: ImageView = convertView.findViewById(R.id.message_listitem_avatar)
        var tvDelete: TextView = convertView.findViewById(R.id.message_listitem_detail_delete)
        var loadedAvatar: Boolean = false


        fun setUser(context: Context, channel: Channel) {
            Utils.loadName(context, name, channel.oppUserId, "")
            Utils.loadAvatar(context, avatar, channel.oppUserId)
            tvMessage.text = channel.lastMessage
            tvTime.text = Utils.converteTimestamp(channel.time, false)
            // Read state drives the selected flag, so an unread channel gives true. The flag is
            // set in both directions because a reused holder would otherwise keep the flag from
            // the channel it showed before.
            itemContainer.isSelected = !channel.isRead
        }
    }

    companion object {
        private val MESSAGE_ITEM = 0
    }
}
