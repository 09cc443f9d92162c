package com.belnovo.oops.views

import android.app.Activity

class WaitAlert {
    companion object {
        var waitDialog: WaitDialog? = null
        var isShowed = false

        /**
         * Only one wait dialog exists at a time; calls made while one is showing are dropped with
         * their message and listener.
         */
        fun showAlert(context: Activity, message: String, listener: WaitAlertClickListener) {
            // A wait whose activity finished or was destroyed is gone without its dismiss listener
            // firing, so it no longer holds the gate and is replaced.
            val owner = waitDialog?.ownerActivity
            if (!isShowed || owner == null || owner.isFinishing || owner.isDestroyed) {
                waitDialog = WaitDialog(context, message, listener)
                waitDialog?.setOwnerActivity(context)
                waitDialog?.circleProgressBar?.progress = 0f
                waitDialog?.tvTime?.text = "0s"

                // Clearing both here lets the next showAlert build a fresh dialog.
                waitDialog?.setOnDismissListener {
                    isShowed = false;
                    waitDialog = null;
                }
                waitDialog?.setCanceledOnTouchOutside(false)
                waitDialog?.show()
                isShowed = true;
            }
        }

        fun closeWait() {
            waitDialog?.dismiss()

        }
    }
}
