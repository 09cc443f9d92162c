/*
 * Single callback that receives the dialog when a wait is cancelled.
 */
package com.belnovo.oops.views

import android.app.Dialog

interface WaitAlertClickListener {
    fun onWaitCancel(dialog: Dialog);
}
