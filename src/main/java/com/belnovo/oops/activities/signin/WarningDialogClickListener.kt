package com.belnovo.oops.activities.signin

import android.content.DialogInterface

/**
 * A shared no-op listener for warning dialog buttons, with one instance serving every dialog.
 */
object WarningDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nothing to do; the dialog closes on its own
    }
}
