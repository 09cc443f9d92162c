/*
 * Keeps at most one progress dialog showing for a fragment manager. startProgress dismisses any
 * dialog it still holds, then shows a new ProgressFragment with the current message resource.
 * finishProgress dismisses that dialog and forgets it. Call setMessageResource before
 * startProgress for the change to apply.
 */
package com.belnovo.oops.controller

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import com.belnovo.oops.R

/**
 * Shows and hides one progress dialog, as a dialog fragment of the given manager.
 */
class ProgressDialogController(private val mFragmentManager: FragmentManager) {

    /**
     * This is the default message until setMessageResource changes it, and a change applies only
     * to dialogs started afterwards.
     */
    private var mMessageRes = R.string.progressMessage
    private var mProgressFragment: ProgressFragment? = null

    fun setMessageResource(resId: Int) {
        mMessageRes = resId
    }

    fun startProgress() {
        // The previous dialog is dropped first, so repeated calls never stack dialogs.
        finishProgress()
        val fragment = ProgressFragment()
        fragment.arguments = Bundle().apply { putInt(ProgressFragment.MESSAGE, mMessageRes) }
        fragment.show(mFragmentManager, "progress")
        mProgressFragment = fragment
    }

    fun finishProgress() {
        // Allowing state loss lets this run after the activity has saved its state without
        // throwing.
        mProgressFragment?.dismissAllowingStateLoss()
        mProgressFragment = null
    }

    class ProgressFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = ProgressDialog(activity)
            // With no arguments, the default message is used.
            dialog.setMessage(getString(arguments?.getInt(MESSAGE) ?: R.string.progressMessage))
            return dialog
        }

        companion object {
            const val MESSAGE = "message"
        }
    }
}
