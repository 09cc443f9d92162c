package com.belnovo.oops.fragments

import android.app.Fragment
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
     * The cast throws when ME or its banned flag is null, so the profile must be loaded first.
     */
    fun checkBanned(): Boolean {
        var banned = FirebaseManager.instance?.ME?.banned as Boolean
        if (banned) {
            AlertFactory.showAlert(activity, "Warning", "Your account is banned")
        }
        return banned
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Only riders are checked for acceptance; every other user type returns true without an alert.
     */
    fun accepted(): Boolean {
        var accepted = true
        if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_RIDER)) {
            accepted = FirebaseManager.instance?.ME?.accepted as Boolean
            if (!accepted) {
                AlertFactory.showAlert(activity, "Warning", "Your driver account should be accepted by Admin")
            }
        }

        return accepted
    }
}
