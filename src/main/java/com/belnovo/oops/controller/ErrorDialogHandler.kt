/*
 * Wraps an error message in a DialogFragment, so the fragment manager owns the dialog. showError
 * puts the message in the fragment's arguments and shows ErrorFragment under the tag "error". The
 * fragment builds an alert with a title and an OK button from those arguments.
 */
package com.belnovo.oops.controller

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import com.belnovo.oops.R

/**
 * Shows an error message in a dialog fragment of the given manager.
 */
class ErrorDialogHandler(private val mFragmentManager: FragmentManager) {

    fun showError(errorMessage: String?) {
        val fragment = ErrorFragment()
        // The message travels in the arguments, not a field, so it survives the fragment being
        // recreated.
        fragment.arguments = Bundle().apply { putString(ErrorFragment.MESSAGE, errorMessage) }
        fragment.show(mFragmentManager, "error")
    }

    class ErrorFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // A null message shows an alert with just the title and the OK button.
            return AlertDialog.Builder(activity!!)
                    .setTitle(R.string.error_title)
                    .setMessage(arguments?.getString(MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
        }

        companion object {
            const val MESSAGE = "message"
        }
    }
}
