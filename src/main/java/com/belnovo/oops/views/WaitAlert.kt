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
            if (!isShowed) {
                waitDialog = WaitDialog(context, message, listener)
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
