/*
 * Lists Rate entries as review rows inflated from list_item_rate. Each row shows the reviewer
 * name, title, content, a formatted time and a rating bar. Every position reports the same view
 * type, so only one kind of row is built, and onBindViewHolder copies the Rate at that position
 * into the holder's views. setData and clear change the contents of mData in place, and the
 * listener is only stored through setOnSelectItemListener.
 */
package com.belnovo.oops.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.models.Rate
import com.belnovo.oops.utils.Utils

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class RateRecyclerAdapter(private val mContext: Context) : RecyclerView.Adapter<RateRecyclerAdapter.ViewHolder>() {
    private var mListener: OnSelectItemListener? = null
    var mData: ArrayList<Rate> = ArrayList()

    override fun getItemViewType(position: Int): Int {
        return RATE_ITEM
    }

    /**
     * Both branches inflate the same layout, so viewType does not change the row produced.
     * Inflation here uses parent.context, while binding uses the mContext passed to the
     * constructor.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemViewHolder: ViewHolder
        if (viewType == RATE_ITEM) {
            // inflate the normal layout
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_rate, parent, false)
            itemViewHolder = ViewHolder(inflatedView)
        } else {
            val itemLayoutView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_rate, parent, false)
            itemViewHolder = ViewHolder(itemLayoutView)
        }
        return itemViewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rate = mData[position]
        // The reviewer name is loaded by userId with an empty fourth argument.
        // ReportRecyclerAdapter passes a stored name in that place instead.
        Utils.loadName(mContext, holder.tvName, rate.userId, "")
        holder.tvTitle.text = rate.rateTitle
        holder.tvContent.text = rate.rateContent
        holder.tvTime.text = Utils.converteTimestampRate(rate.time, false)
        // The rating bar takes a Float, so the stored rate is converted; for example, a rate of 4
        // becomes 4.0f.
        holder.ratingBar.rating = rate.rate.toFloat()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun setData(data: ArrayList<Rate>) {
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

        /**
         * Here index is a nullable Int, while the message adapter's matching callback takes a
         * plain Int.
         */
        fun onSelectAvatarItem(index: Int?, userId: String)
    }

    class ViewHolder (convertView: View): RecyclerView.ViewHolder(convertView){
        var parentContainer: View = convertView.findViewById(R.id.rate_listitem_container)
        var tvName: TextView = convertView.findViewById(R.id.rate_listitem_name)
        var tvTime: TextView = convertView.findViewById(R.id.rate_listitem_time)
        var tvTitle: TextView = convertView.findViewById(R.id.rate_listitem_title)
        var tvContent: TextView = convertView.findViewById(R.id.rate_listitem_content)
        /**
         * Each view is looked up once when the holder is created, so rebinding a recycled holder
         * only assigns values.
         */
        val ratingBar: MaterialRatingBar = convertView.findViewById(R.id.rate_listitem_ratingbar)
    }

    companion object {
        private val RATE_ITEM = 0
    }
}
