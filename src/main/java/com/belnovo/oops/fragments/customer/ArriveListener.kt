/*
 * Watches a ride-related node and, once it exists while the fragment holds a non-empty ride
 * request, starts the job-completion flow. It stops the fragment's picked listener, shows a
 * progress overlay and reads the driver's user record once. That record goes to
 * JobCompletedListener, which hides the overlay again.
 */
package com.belnovo.oops.fragments.customer

import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.models.Ride
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ArriveListener(val fragment: CustomerFragment) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot?) {

        // A null snapshot is treated the same as missing data.
        val isDataExist = dataSnapshot?.exists() ?: false
        if (isDataExist && !Ride.isEmpty(fragment.rideRequest)) {
            fragment.pickedQuery?.removeEventListener(fragment.pickedListener)
            fragment.showProgressHUD("")
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val databaseReference = firebaseDatabase.reference
            val query = databaseReference.child (DBInfo.TBL_USER + "/" + fragment.rideRequest.driverId)
            query.addListenerForSingleValueEvent(JobCompletedListener(this))
        }
    }

    override fun onCancelled(databaseError: DatabaseError?) {

    }

}
