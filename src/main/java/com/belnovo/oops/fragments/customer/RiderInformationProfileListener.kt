/*
 * Opens RDetailProfileActivity for the user record read from a RiderInformation panel. The
 * fragment's isOpenProfile flag is set to false and the progress overlay is hidden on both data
 * and cancellation. A missing record opens nothing.
 */
package com.belnovo.oops.fragments.customer

import android.content.Intent
import android.os.Bundle
import com.belnovo.oops.activities.rider.RDetailProfileActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RiderInformationProfileListener(private val information: CustomerFragment.RiderInformation) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        // Cleared before the existence check, so the flag is reset even when no profile opens.
        information.fragment.isOpenProfile = false
        information.fragment.hideProgressHUD()

        if (dataSnapshot!!.exists()) {
            val user = dataSnapshot.getValue(User::class.java)!!

            val editIntent = Intent(information.fragment.activity, RDetailProfileActivity::class.java)
            val bundleEdit = Bundle()
            bundleEdit.putParcelable(IntentExtra.USER_PROFILE, user)
            editIntent.putExtras(bundleEdit)

            information.fragment.startActivity(editIntent)
        }

    }

    override fun onCancelled(databaseError: DatabaseError?) {
        information.fragment.isOpenProfile = false
        information.fragment.hideProgressHUD()
    }

}
