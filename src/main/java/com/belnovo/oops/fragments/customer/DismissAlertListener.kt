/*
 * Alert click handler that closes the dialog only when its done button is pressed; yes and no do
 * nothing.
 */
package com.belnovo.oops.fragments.customer

import android.support.v7.app.AlertDialog
import com.belnovo.oops.views.AlertFactoryClickListener

class DismissAlertListener : AlertFactoryClickListener {
    override fun onClickYes(dialog: AlertDialog) {

    }

    override fun onClickNo(dialog: AlertDialog) {

    }

    override fun onClickDone(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
