/*
 * Final step of the ride-loading chain started by RideRequestListener: stores the driver's
 * RideStatus in the fragment when one exists. It then hides the progress overlay and binds data,
 * and does the same on cancellation.
 */
package com.belnovo.oops.fragments.customer

import com.belnovo.oops.models.RideStatus
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RideStatusListener(private val rideRequestListener: RideRequestListener) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot?) {

        if (dataSnapshot!!.exists()) {
            rideRequestListener.fragment.selectedRideStatus = dataSnapshot.getValue(RideStatus::class.java)!!
        }

        // Reached even without a status, so bindData works with whatever selectedRideStatus held
        // before.
        rideRequestListener.fragment.hideProgressHUD()

        rideRequestListener.fragment.bindData()
    }

    override fun onCancelled(databaseError: DatabaseError?) {
        rideRequestListener.fragment.hideProgressHUD()
        rideRequestListener.fragment.bindData()
    }
}
