/*
 * Redraws the selected driver's marker from a RideStatus record. The previous marker is removed
 * first, then a new one with the fragment's driver icon is added at the status coordinates and
 * kept in mSelectedDriverMarker.
 */
package com.belnovo.oops.fragments.customer

import com.belnovo.oops.models.RideStatus
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RiderInformationRideStatusListener(private val information: CustomerFragment.RiderInformation) : ValueEventListener {
    override fun onCancelled(p0: DatabaseError?) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        // Removed before the existence check, so a missing status leaves no driver marker on the
        // map.
        information.fragment.mSelectedDriverMarker?.remove()

        if (dataSnapshot!!.exists()) {
            information.rideStatus = dataSnapshot.getValue(RideStatus::class.java)
            information.rideStatus?.let {
                val currentPos = LatLng(it.latitude!!, it.longitude!!)
                val markerOptions = MarkerOptions().position(currentPos)
                markerOptions.icon(information.fragment.icDriver)
                // With no map yet, the status is still stored but no marker is added.
                information.fragment.mGoogleMap?.let { googleMap ->
                    information.fragment.mSelectedDriverMarker = googleMap.addMarker(markerOptions)
                }
            }
        }
    }
}
