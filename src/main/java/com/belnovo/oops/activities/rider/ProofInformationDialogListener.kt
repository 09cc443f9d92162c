/*
 * Alert click handler in which yes and no do nothing and done only dismisses the dialog it is
 * given.
 */
package com.belnovo.oops.activities.rider

import android.support.v7.app.AlertDialog
import com.belnovo.oops.views.AlertFactoryClickListener

class ProofInformationDialogListener internal constructor() : AlertFactoryClickListener {
    override fun onClickYes(alertDialog: AlertDialog) {

    }

    override fun onClickNo(alertDialog: AlertDialog) {

    }

    override fun onClickDone(alertDialog: AlertDialog) {
        alertDialog.dismiss()
    }
}
