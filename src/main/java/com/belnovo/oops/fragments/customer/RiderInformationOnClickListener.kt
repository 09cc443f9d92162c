/*
 * Handles the one-time user read triggered from a RiderInformation panel: it hides the progress
 * overlay, then either reports a missing user or opens PayServiceActivity. The payment screen gets
 * the user and the fragment's current ride request, and its result comes back under
 * PAY_SERVICE_REQUEST. These are the same steps as in JobCompletedListener, without the completion
 * notification.
 */
package com.belnovo.oops.fragments.customer

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.User
import com.belnovo.oops.payment.PayServiceActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RiderInformationOnClickListener(private val information: CustomerFragment.RiderInformation) : ValueEventListener {
    override fun onCancelled(p0: DatabaseError?) {
        information.fragment.hideProgressHUD()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot?) {

        information.fragment.hideProgressHUD()

        if (!dataSnapshot!!.exists()) {
            Toast.makeText(information.fragment.activity, "User is not exist", Toast.LENGTH_SHORT).show()
        } else {

            // The payment screen receives the data under the USER_PROFILE and RIDE_ITEM bundle
            // keys.
            val user = dataSnapshot.getValue(User::class.java) as User

            val intent = Intent(information.fragment.activity, PayServiceActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(IntentExtra.USER_PROFILE, user)
            bundle.putParcelable(IntentExtra.RIDE_ITEM, information.fragment.rideRequest)
            intent.putExtras(bundle)
            information.fragment.startActivityForResult(intent, CustomerFragment.PAY_SERVICE_REQUEST)
        }
    }
}
