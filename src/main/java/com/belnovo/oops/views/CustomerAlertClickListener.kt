/*
 * Callbacks invoked with a dialog, an index, a user id and a Ride on accept or reject.
 */
package com.belnovo.oops.views

import android.app.Dialog
import com.belnovo.oops.models.Ride

interface CustomerAlertClickListener  {
    fun onAccept(dialog: Dialog, index: Int, userId: String, ride: Ride);
    fun onReject(dialog: Dialog, index: Int, userId: String, ride: Ride);
}
