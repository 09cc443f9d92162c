/*
 * Toggles the panel's new-message indicator from a boolean read flag: true hides it, false or a
 * missing value shows it, and a cancelled read hides it.
 */
package com.belnovo.oops.fragments.customer

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RiderInformationMessageListener(private val information: CustomerFragment.RiderInformation) : ValueEventListener {
    override fun onCancelled(p0: DatabaseError?) {
        information.ivMsgNotify?.visibility = View.GONE
    }

    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        // A null snapshot or a null value counts as unread.
        val read = dataSnapshot?.getValue(Boolean::class.java) ?: false
        if (read) {
            information.ivMsgNotify?.visibility = View.GONE
        } else {
            information.ivMsgNotify?.visibility = View.VISIBLE
        }
    }
}
