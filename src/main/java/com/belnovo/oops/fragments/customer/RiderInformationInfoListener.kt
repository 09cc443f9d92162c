/*
 * Fills a RiderInformation panel from a user record: it stores the rider, loads the avatar and
 * name through Utils, and enables the message and arrived views. It also shows the car details and
 * the average rating. Nothing changes when the record is absent or the read is cancelled.
 */
package com.belnovo.oops.fragments.customer

import com.belnovo.oops.models.User
import com.belnovo.oops.utils.Utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RiderInformationInfoListener(private val information: CustomerFragment.RiderInformation) : ValueEventListener {
    override fun onCancelled(p0: DatabaseError?) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        if (dataSnapshot!!.exists()) {
            val rider = dataSnapshot.getValue(User::class.java)!!
            information.rider = rider
            Utils.loadAvatar(CustomerFragment.mContext, information.ivAvatar!!, rider.userId!!)
            Utils.loadName(CustomerFragment.mContext, information.tvName!!, rider.userId!!, rider.name!!)

            information.tvMessage?.isEnabled = true
            information.tvArrived?.isEnabled = true

            information.tvCarModel?.text = rider.carModel
            information.tvCarNumber?.text = rider.carNumber

            // A zero rating count shows 0 instead of dividing by zero.
            if (rider.rateCount == 0) {
                information.ratingBar?.rating = 0f
                information.tvRate?.text = "0"
            } else {
                // The average is the rating total over the count, e.g. a total of 9 from 2 ratings
                // gives 4.5, shown as "4.50".
                val rate = rider.rate!! / rider.rateCount!!
                information.ratingBar?.rating = rate
                information.tvRate?.text = String.format("%.2f", rate)
            }
        }
    }
}
