package com.belnovo.oops.activities.signin

import android.content.DialogInterface

/**
 * Click handler that does nothing, so a dialog using it simply closes when tapped.
 */
object WarningDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
