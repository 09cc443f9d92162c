/*
 * Handles the one-time read of a user's database record after a social sign-in and decides whether
 * to register, admit or reject them. A missing record hands the supplied user and socialType to
 * the activity's socialSignUp. An existing record is loaded into FirebaseManager.ME, and a banned
 * or not-accepted record is logged out. A rider gets their type and socialType saved in
 * preferences, confirms a success dialog and moves to RiderActivity, while any other type sees a
 * warning and is logged out from its done callback.
 */
package com.belnovo.oops.activities.signin

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * The user object is used only when no record exists, to create one; socialType is also saved as
 * the logged-in preference value.
 */
class SocialSigninValueListener(
        private val activity: RSigninActivity, private val user: User, private val socialType: Int
) : ValueEventListener {

    @SuppressWarnings("NullableProblems")
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        activity.hideProgressHUD()
        if (!dataSnapshot.exists()) {
            activity.socialSignUp(user, socialType)
        } else {
            if (FirebaseManager.instance != null) {
                FirebaseManager.instance?.ME = dataSnapshot.getValue<User>(User::class.java)!!
            }
            if (FirebaseManager.instance?.ME != null) {
                // Login is blocked when banned is true or accepted is not true, and null counts as
                // false for both. For example, banned=null with accepted=true allows login, while
                // accepted=null blocks it.
                val disableLogin = (FirebaseManager.instance?.ME?.banned ?: false) || !(FirebaseManager.instance?.ME?.accepted ?: false)
                if (disableLogin) {
                    AlertFactory.showAlert(activity, "Error", "You are banned or declined by admin user. Please contact support team")
                    activity.logOut()
                } else {
                    val userType = FirebaseManager.instance?.ME?.userType
                    // Only riders are admitted on this path; an admin record falls into the
                    // warning branch.
                    if (TextUtils.equals(userType, UserType.USER_RIDER)) {
                        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_RIDER)
                        // The logged-in preference holds the socialType value rather than a single
                        // fixed status.
                        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, socialType)
                        // Navigation waits for the Ok button, and because the dialog is not
                        // cancelable, it cannot be dismissed without moving on.
                        val alertDialog = AlertDialog.Builder(activity)
                                .setMessage("You have successfully logged in")
                                .setPositiveButton("Ok") { dialog, whichButton ->
                                    val mainIntent = Intent(activity, RiderActivity::class.java)
                                    activity.startActivity(mainIntent)
                                    activity.finish()
                                }
                                .setCancelable(false).create()
                        alertDialog.show()
                    } else {
                        activity.hideKeyboard()
                        AlertFactory.showAlert(activity, "Warning", "User type is incorrect.", "Ok", "", object : AlertFactoryClickListener{
                            override fun onClickYes(dialog: AlertDialog) {

                            }

                            override fun onClickNo(dialog: AlertDialog) {

                            }

                            // Only the done callback acts: it closes the dialog and then logs out,
                            // so logout waits until AlertFactory calls it.
                            override fun onClickDone(dialog: AlertDialog) {
                                dialog.dismiss()
                                activity.logOut()
                            }
                        })
                    }
                }
            } else {
                // Reached when there is no FirebaseManager instance, since ME then reads as null.
                activity.logOut()
            }
        }
    }

    @SuppressWarnings("NullableProblems")
    override fun onCancelled(databaseError: DatabaseError) {
        activity.hideProgressHUD()
        activity.logOut()
    }
}
