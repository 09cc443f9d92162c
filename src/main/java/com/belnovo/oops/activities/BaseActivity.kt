package com.belnovo.oops.activities

import android.support.v7.app.AppCompatActivity
import android.text.TextUtils

import com.belnovo.oops.constants.UserType
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.views.AlertFactory

open class BaseActivity : AppCompatActivity() {

    fun checkBanned(): Boolean {
        var banned = FirebaseManager.instance?.ME?.banned as Boolean
        if (banned) {
            AlertFactory.showAlert(this, "Warning", "Your account is banned")
        }
        return banned
    }

    /**
     * Only riders are checked for acceptance; every other user type returns true without an alert.
     */
    fun accepted(): Boolean {
        var accepted = true
        if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_RIDER)) {
            accepted = FirebaseManager.instance?.ME?.accepted as Boolean
            if (!accepted) {
                AlertFactory.showAlert(this, "Warning", "Your driver account should be accepted by Admin")
            }
        }

        return accepted
    }
}
