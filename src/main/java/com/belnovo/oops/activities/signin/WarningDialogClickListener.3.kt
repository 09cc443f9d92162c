package com.belnovo.oops.activities.signin

import android.content.DialogInterface

/**
 * Shared listener for dialog buttons that need no action.
 */
internal object WarningDialogClickListener : DialogInterface.OnClickListener {
    @SuppressWarnings("NullableProblems")
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

}
