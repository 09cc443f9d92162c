/*
 * First step of loading the customer's current ride: on an existing snapshot it stores the Ride in
 * the fragment and chains a one-time read of the driver's ride status to RideStatusListener. That
 * listener finishes with hideProgressHUD and bindData. When there is no ride, or the read is
 * cancelled, this listener makes those two calls itself.
 */
package com.belnovo.oops.fragments.customer

import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.models.Ride
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class RideRequestListener(val fragment: CustomerFragment, private val databaseReference: DatabaseReference) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        if (dataSnapshot != null && dataSnapshot.exists()) {

            fragment.rideRequest = dataSnapshot.getValue(Ride::class.java)!!

            val rideStatusQuery = databaseReference.child(DBInfo.TBL_RIDESTATUS + "/" + fragment.rideRequest.driverId)
            rideStatusQuery.addListenerForSingleValueEvent(RideStatusListener(this))
        } else {
            fragment.hideProgressHUD()
            fragment.bindData()
        }
    }

    override fun onCancelled(databaseError: DatabaseError?) {
        fragment.hideProgressHUD()
        fragment.bindData()
    }
}
