/*
 * Receives button presses from AlertFactory's layout dialogs, along with the dialog.
 */
package com.belnovo.oops.views

import android.support.v7.app.AlertDialog

interface AlertFactoryClickListener {
    fun onClickYes(dialog: AlertDialog)

    fun onClickNo(dialog: AlertDialog)

    fun onClickDone(dialog: AlertDialog)
}
