/*
 * Dialog click listener whose onClick does nothing for any button.
 */
package com.belnovo.oops.activities.signin

import android.content.DialogInterface

class WarningEmailDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
