/*
 * Finishes an e-mail/password login by reading the user's record, fetched once by
 * LoginWithPasswordListener, which is passed in as the listener. A missing record logs out and
 * stores the logged-out status. An existing record is stored as FirebaseManager's ME and screened:
 * declined or banned accounts get an error alert and are logged out. Rider and admin accounts have
 * their type and e-mail login status saved to preferences before a non-cancelable success dialog
 * opens the matching home screen. Any other user type is warned about and logged out once the
 * alert is dismissed, and a cancelled read also logs out.
 */
package com.belnovo.oops.activities.signin

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.belnovo.oops.activities.admin.AdminActivity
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

class LoginDataListener(private val listener: LoginWithPasswordListener) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        // Hidden first, so it is gone on every branch below, whatever the outcome.
        listener.activity.hideProgressHUD()
        // The snapshot is asserted non-null; exists() is false when no record lies at the user's
        // uid path.
        if (!dataSnapshot!!.exists()) {
            listener.activity.logOut()
            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
        } else {

            FirebaseManager.instance?.ME = dataSnapshot!!.getValue<User>(User::class.java)!!

            if(FirebaseManager.instance?.ME != null) {
                // Missing flags count as false, so a record without them is treated as neither
                // banned nor declined.
                val banned = FirebaseManager.instance?.ME?.banned?:false
                val declined = FirebaseManager.instance?.ME?.declined?:false


                // Declined is checked before banned, so an account with both flags set sees only
                // the declined message.
                if (declined) {
                    AlertFactory.showAlert(
                        listener.activity,
                        "Error",
                        "You are declined by admin user. Please contact support team"
                    )

                    listener.activity.logOut()

                } else if (banned) {
                    AlertFactory.showAlert(
                        listener.activity,
                        "Error",
                        "You are banned by admin user. Please contact support team"
                    )

                    listener.activity.logOut()

                } else {
                    // A userType matching neither constant falls through to the warning branch
                    // below.
                    if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_RIDER)) {
                        listener.activity.hideKeyboard()
                        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_RIDER)
                        // Preferences are written before the dialog is shown, not when its button
                        // is tapped.
                        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_IN_EMAIL)

                        val alertDialog = AlertDialog.Builder(listener.activity)
                            .setMessage("You have successfully logged in")
                            .setPositiveButton("Ok") { dialog, whichButton ->
                                val mainIntent = Intent(listener.activity, RiderActivity::class.java)
                                // Calling finish() after starting RiderActivity takes the sign-in
                                // screen off the back stack, so Back does not return to it.
                                listener.activity.startActivity(mainIntent)
                                listener.activity.finish()
                            }.setCancelable(false).create()
                        alertDialog.show()

                    } else if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_ADMIN)) {
                        listener.activity.hideKeyboard()
                        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_ADMIN)
                        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_IN_EMAIL)

                        val alertDialog = AlertDialog.Builder(listener.activity)
                            .setMessage("You have successfully logged in Admin account")
                            .setPositiveButton("Ok") { dialog, whichButton ->
                                val mainIntent = Intent(listener.activity, AdminActivity::class.java)
                                listener.activity.startActivity(mainIntent)
                                listener.activity.finish()
                            }.setCancelable(false).create()
                        alertDialog.show()

                    } else {
                        listener.activity.hideKeyboard()
                        AlertFactory.showAlert(listener.activity,
                                "Warning", "User type is incorrect.",
                                "Ok", "",
                                object : AlertFactoryClickListener {
                                    override fun onClickYes(dialog: AlertDialog) {

                                    }

                                    override fun onClickNo(dialog: AlertDialog) {

                                    }

                                    // Logout waits until this alert is dismissed, unlike the
                                    // declined and banned branches, which log out right after
                                    // showing their alert.
                                    override fun onClickDone(dialog: AlertDialog) {
                                        dialog.dismiss()
                                        listener.activity.logOut()
                                    }
                                })

                    }
                }
            }
            else{
                listener.activity.logOut()
            }
        }
    }

    /**
     * A failed read hides the HUD and logs out like a missing record, but this path does not write
     * the logged-out preference.
     */
    override fun onCancelled(databaseError: DatabaseError?) {
        listener.activity.hideProgressHUD()
        listener.activity.logOut()
    }
}
