/*
 * Fills RecyclerView rows from a list of BookHistory records, each row showing one party's name
 * and avatar, the pickup and delivery names, a formatted cost and a time. The adapter keeps its
 * own list: setData replaces its contents and refreshes every row, while clear only empties it. At
 * bind time the type given to the constructor decides whether the driver id or the customer id
 * feeds the name, avatar and click callback. Row taps go to an optional OnSelectItemListener.
 */
package com.belnovo.oops.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.oops.R
import com.belnovo.oops.models.BookHistory
import com.belnovo.oops.utils.Utils

class BooksRecyclerAdapter(context: Context?, type: Int) : RecyclerView.Adapter<BooksRecyclerAdapter.ViewHolder>() {
    private val mContext: Context?
    var mType: Int
    var mData = ArrayList<BookHistory>()
    var mListener: OnSelectItemListener? = null

    init {
        mContext = context
        mType = type
        mData = ArrayList()
        Log.e("Customer", "type " + type)
    }

    /**
     * Every row reports the same view type, so onCreateViewHolder inflates one layout for all
     * rows.
     */
    override fun getItemViewType(position: Int): Int {
        return CUSTOMER_REQUEST_ITEM
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BooksRecyclerAdapter.ViewHolder {
        val itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.list_item_book, parent, false)
        return ViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val bookHistory = mData[position]
        var userId: String
        // Type 0 shows the driver, any other type shows the customer
        if (mType == CUSTOMER_REQUEST_ITEM) {
            userId = bookHistory.driverId
        } else {
            userId = bookHistory.customerId
        }
        Utils.loadName(mContext, viewHolder.name, userId, "")
        Utils.loadAvatar(mContext, viewHolder.avatar, userId)
        viewHolder.tvPickup.setText(bookHistory.pickup.name)
        viewHolder.tvDelivery.setText(bookHistory.delivery.name)
        // For example, a cost of 12.5 shows as "$12.50"; the format uses the device's default
        // locale.
        viewHolder.tvCost.setText(String.format("$%.2f", bookHistory.cost))
        viewHolder.tvTime.setText(Utils.converteTimestamp(bookHistory.time, false))
        // The lambda captures this bind's position and userId. mListener is read at tap time, so a
        // listener set after binding still receives taps.
        viewHolder.itemContainer.setOnClickListener({
            if (mListener != null) {
                mListener!!.onSelectItem(position, userId, bookHistory)
            }
        })
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the passed list do not
     * show. An empty list leaves no rows.
     */
    fun setData(data: ArrayList<BookHistory>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen change only when the adapter
     * is next notified.
     */
    fun clear() {
        mData.clear()
    }

    fun setOnSelectItemListener(listener: OnSelectItemListener) {
        mListener = listener
    }

    interface OnSelectItemListener {
        fun onSelectItem(index: Int, userId: String, bookHistory: BookHistory)
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        /**
         * Set only by setRide; onBindViewHolder does not touch it.
         */
        var ride: BookHistory? = null

        var itemContainer: View
        var name: TextView
        var avatar: ImageView
        var tvPickup: TextView
        var tvDelivery: TextView
        var tvCost: TextView
        var tvTime: TextView

        init {
            // Looks up views in the inflated list_item_book layout. A missing id gives null, and
            // the TextView or ImageView cast then throws.
            itemContainer = convertView.findViewById(R.id.book_listitem_container)
            name = convertView.findViewById(R.id.book_listitem_name) as TextView
            avatar = convertView.findViewById(R.id.book_listitem_avatar) as ImageView
            tvPickup = convertView.findViewById(R.id.book_listitem_pickup) as TextView
            tvDelivery = convertView.findViewById(R.id.book_listitem_delivery) as TextView
            tvCost = convertView.findViewById(R.id.book_listitem_cost) as TextView
            tvTime = convertView.findViewById(R.id.book_listitem_time) as TextView
        }

        /**
         * Stores the ride and fills only the pickup and delivery texts.
         */
        fun setRide(ride: BookHistory, index: Int, userId: String, listener: OnSelectItemListener) {
            this.ride = ride
            tvPickup.setText(ride?.pickup?.name)
            tvDelivery.setText(ride?.delivery?.name)
        }
    }

    companion object {
        /**
         * Compared with mType to pick the driver or the customer, and also returned as the only
         * view type.
         */
        private val CUSTOMER_REQUEST_ITEM = 0
    }
}
