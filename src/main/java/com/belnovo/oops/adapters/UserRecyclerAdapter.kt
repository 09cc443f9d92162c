/*
 * Keeps an in-memory list of User objects, inflates one row per item, fills in the name and avatar
 * with Glide, and passes row taps to an optional listener. Callers change the list through
 * setData, addUser or clear. None of these notify the RecyclerView, so the caller must call a
 * notify method afterwards for the change to appear.
 */
package com.belnovo.oops.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.models.User
import com.bumptech.glide.Glide

class UserRecyclerAdapter(context: Context) : RecyclerView.Adapter<UserRecyclerAdapter.ViewHolder>() {
    companion object {
        private val USER_ITEM = 0
    }
    private val mContext: Context = context
    /**
     * setData copies the given elements into this existing list rather than keeping the caller's
     * list, so later edits to the caller's list do not show here.
     */
    var mData: ArrayList<User> = ArrayList()
    var mListener: OnSelectItemListener? = null

    fun setData(data: ArrayList<User>) {
        mData.clear()
        mData.addAll(data)
    }

    fun addUser(user: User) {
        mData.add(user)
    }

    fun clear() {
        mData.clear()
    }

    /**
     * Every row uses the same single view type, so one layout serves all positions.
     */
    override fun getItemViewType(position: Int): Int {
        return USER_ITEM
    }

    init {
        mData = ArrayList()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        if (viewType == USER_ITEM) {
            val itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user, parent, false)
            holder = ViewHolder(itemLayoutView)
        } else {
            val itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user, parent, false)
            holder = ViewHolder(itemLayoutView)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = mData[position]
        holder.name.text = user.name
        // The listener is read when the tap happens, not at bind time. A listener set after a row
        // was bound still gets the tap, and with no listener the tap is ignored.
        holder.parentContainer.setOnClickListener {
            if (mListener != null) {
                mListener?.onSelectItem(user.userId, user)
            }
        }
        // A null or empty photoUrl loads the bundled placeholder straight away. Otherwise the
        // remote URL is loaded, with the same placeholder shown on load error or a null model.
        if (TextUtils.isEmpty(user.photoUrl)) {
            Glide.with(mContext)
                    .load(R.drawable.img_user)
                    .into(holder.avatar)
        } else {
            Glide.with(mContext)
                    .load(user.photoUrl)
                    .error(R.drawable.img_user)
                    .fallback(R.drawable.img_user)
                    .into(holder.avatar)
        }
    }

    fun setOnSelectItemListener(listener: OnSelectItemListener) {
        mListener = listener
    }

    interface OnSelectItemListener {
        fun onSelectItem(userId: String, user: User)
    }

    /**
     * The three child views are looked up once, when the holder is created, and reused on every
     * rebind.
     */
    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var parentContainer: View = convertView.findViewById(R.id.content)
        var name: TextView = convertView.findViewById(R.id.user_listitem_name)
        var avatar: ImageView = convertView.findViewById(R.id.user_listitem_avatar)

    }
}
