/*
 * Shows one row per user id: binding loads the user's avatar, reads that user's request from
 * Firebase once, and fills the row when the reply arrives. The adapter and its holders share
 * mData, which setData and clear change in place. A ViewHolder starts with accept and reject
 * disabled. setRide fills the text, enables both buttons and sends their clicks to the
 * OnSelectItemListener. A listener must be set before any request reply arrives, because the reply
 * handler passes mListener with a non-null assertion.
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
import com.belnovo.oops.constants.Constant
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.models.Ride
import com.belnovo.oops.utils.Utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class CustomersRecyclerAdapter(private val mContext: Context, list: ArrayList<String>) : RecyclerView.Adapter<CustomersRecyclerAdapter.ViewHolder>() {
    /**
     * This is the list the caller passed in, not a copy, so setData and clear also change the
     * caller's list.
     */
    var mData: ArrayList<String> = list
    var mListener: OnSelectItemListener? = null

    interface OnSelectItemListener {
        fun onSelectAvatarItem(index: Int, userId: String)
        fun onAcceptItem(index: Int, userId: String, ride: Ride)
        fun onRejectItem(index: Int, userId: String, ride: Ride)
    }

    init {
        mData = ArrayList()
        mData = list
    }

    /**
     * Every row uses the same layout, so a single view type covers all positions.
     */
    override fun getItemViewType(position: Int): Int {
        return CUSTOMER_REQUEST_ITEM

    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemLayoutView = LayoutInflater.from(mContext).inflate(
                R.layout.list_item_request, parent, false)
        return  ViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The user id both indexes the avatar and keys the request lookup.
        val userId = mData[position]

        Utils.loadAvatar(mContext, holder.avatar, userId)

        // Fetch the request for this user and fill the row once it arrives
        val mDatabase = FirebaseDatabase.getInstance().reference
        // The path is the request table followed by a slash and the user id, so each user has at
        // most one request entry.
        var requestRef = mDatabase.child(DBInfo.TBL_REQUEST + "/" + userId)

        // A single-value read fetches the request once and does not follow later changes while the
        // row is shown.
        requestRef.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError?) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // A reply for a holder since bound to another row is dropped; that row's own
                // lookup fills it.
                if (dataSnapshot!!.exists() && holder.adapterPosition == position && mData[position] == userId) {
                    val ride = dataSnapshot.getValue(Ride::class.java)
                    // The non-null assertion assumes that an existing snapshot always maps to a
                    // Ride.
                    holder.setRide(ride!!, position, userId, mListener!!)
                }
            }
        })
    }

    /**
     * Clearing comes before copying, so passing mData itself leaves the list empty.
     */
    fun setData(data: ArrayList<String>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Nothing is notified here, so the caller must call a notify method before the next layout.
     */
    fun clear() {
        mData.clear();
    }

    fun setOnSelectItemListener(listener: OnSelectItemListener) {
        mListener = listener
    }

    class ViewHolder(convertView: View): RecyclerView.ViewHolder(convertView) {
        var itemContainer: View = convertView.findViewById(R.id.request_listitem_container)
        var avatar: ImageView = convertView.findViewById(R.id.request_listitem_avatar)
        var tvPickup: TextView = convertView.findViewById(R.id.request_listitem_pickup)
        var tvDelivery: TextView = convertView.findViewById(R.id.request_listitem_delivery)
        var tvAccept: TextView = convertView.findViewById(R.id.request_listitem_accept)
        var tvReject: TextView = convertView.findViewById(R.id.request_listitem_reject)
        var tvInstruction: TextView = convertView.findViewById(R.id.request_listitem_instructions)
        var tvFee: TextView = convertView.findViewById(R.id.request_listitem_fee)
        var tvTip: TextView = convertView.findViewById(R.id.request_listitem_tip)
        /**
         * The click handlers read this field, not the argument, so the buttons act on the latest
         * ride given to this holder.
         */
        var ride: Ride? = null

        /**
         * Accept and reject stay disabled until setRide supplies a ride, so their clicks always
         * have one.
         */
        init {
            tvTip.visibility = View.GONE
            tvAccept.isEnabled = false
            tvReject.isEnabled = false
        }

        /**
         * Each call replaces both click listeners. The new ones capture this call's index and
         * userId, so a recycled holder does not keep the previous row's values.
         */
        fun setRide(ride: Ride, index: Int, userId: String, listener: OnSelectItemListener) {
            this.ride = ride
            Log.e("CustomerRecycler", "pick up ${this.ride?.pickup?.name}")
            Log.e("CustomerRecycler", "delivery up ${this.ride?.delivery?.name}")

            tvPickup.text = this.ride?.pickup?.name
            tvDelivery.text = this.ride?.delivery?.name
            tvInstruction.text = StringBuilder("Instructions:\n").append(this.ride?.instructions).toString()
            // If the fee is null, the amount is 0.0 and the row shows "Fee: $0.00". Otherwise the
            // fee is scaled by the driver ratio.
            val driveAmount = Constant.DRIVER_RATIO * (this.ride?.fee ?: 0.0)
            // String.format uses the default locale, so the decimal separator depends on the
            // device.
            tvFee.text = String.format("Fee: $%.2f", driveAmount)

            tvAccept.isEnabled = true
            tvReject.isEnabled = true

            tvAccept.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onAcceptItem(index, userId, this@ViewHolder.ride!!)
                }
            })

            tvReject.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onRejectItem(index, userId, this@ViewHolder.ride!!)
                }
            })
        }
    }

    companion object {
        private val CUSTOMER_REQUEST_ITEM = 0
    }
}
