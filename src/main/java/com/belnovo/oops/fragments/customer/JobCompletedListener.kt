/*
 * Receives the driver's user record read by ArriveListener and clears the progress overlay that
 * the arrive step showed. It then either reports a missing user, or notifies the customer that the
 * job is done and opens PayServiceActivity for a result. The fragment is reached through the
 * ArriveListener that created this listener.
 */
package com.belnovo.oops.fragments.customer

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.models.User
import com.belnovo.oops.payment.PayServiceActivity
import com.belnovo.oops.utils.Utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class JobCompletedListener(private val arriveListener: ArriveListener) : ValueEventListener {
    override fun onCancelled(p0: DatabaseError?) {
        arriveListener.fragment.hideProgressHUD()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot?) {

        val fragment = arriveListener.fragment
        // Hidden before branching, so the overlay is cleared whether or not the user exists.
        fragment.hideProgressHUD()

        if (!dataSnapshot!!.exists()) {
            Toast.makeText(fragment.activity, "User is not exist", Toast.LENGTH_SHORT).show()
        } else {

            // Skipped silently when the static context is null; the payment screen still opens.
            CustomerFragment.mContext?.let { Utils.showNotification(it, "Oops", "YOUR DRIVER HAS COMPLETED THE JOB") }

            val user = dataSnapshot.getValue(User::class.java) as User

            val intent = Intent(fragment.activity, PayServiceActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(IntentExtra.USER_PROFILE, user)
            bundle.putParcelable(IntentExtra.RIDE_ITEM, fragment.rideRequest)
            intent.putExtras(bundle)
            fragment.startActivityForResult(intent, CustomerFragment.PAY_SERVICE_REQUEST)
        }

    }
}
