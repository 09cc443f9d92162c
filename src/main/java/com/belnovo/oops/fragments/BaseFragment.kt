/*
 * Gives fragments account-status checks that read the signed-in user from FirebaseManager and show
 * a warning alert when a check fails. The instance methods forward the fragment's activity to the
 * companion functions, which take any Context.
 */
package com.belnovo.oops.fragments

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.belnovo.oops.constants.UserType
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory

open class BaseFragment : Fragment() {

    /**
     * Uses the fragment's current activity as the context for the alert.
     */
    fun checkBanned() = checkBanned(activity)

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun accepted() = accepted(activity)

    /** Shared with BaseActivity. */
    companion object {
        fun checkBanned(context: Context): Boolean {
            var banned = FirebaseManager.instance?.ME?.banned as Boolean
            // The alert appears only for a banned account, but the flag is returned either way.
            if (banned) {
                AlertFactory.showAlert(context, "Warning", "Your account is banned")
            }
            return banned
        }

        fun accepted(context: Context): Boolean {
            var accepted = true
            // Only rider accounts need admin acceptance, so any other or missing user type leaves
            // accepted true.
            if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_RIDER)) {
                accepted = FirebaseManager.instance?.ME?.accepted as Boolean
                if (!accepted) {
                    AlertFactory.showAlert(context, "Warning", "Your driver account should be accepted by Admin")
                }
            }

            return accepted
        }
    }
}
