/*
 * Handles the result of reading a user record after a social sign-in. If no record exists, it
 * passes the prepared User and the social type to the activity's socialSignUp to create the
 * account. If a record exists, it loads it into FirebaseManager.ME and then either rejects a
 * banned user, logs in a customer once an acknowledgement dialog is confirmed, or warns about the
 * user type and signs out. Every outcome first hides the progress HUD.
 */
package com.belnovo.oops.activities.signin

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SocialSigninListener : ValueEventListener {
    private val activity: CSigninActivity;
    /**
     * Only used when no record exists, as the data for the new account.
     */
    private val user: User;
    /**
     * Sent to socialSignUp and also saved as the PREF_USER_LOGGED_IN value, so the login status
     * records which social method signed in.
     */
    private val socialType: Int;

    constructor(_activity: CSigninActivity, _user: User, _social: Int) {
        activity = _activity;
        user = _user;
        socialType = _social;
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        activity.hideProgressHUD();
        if (!dataSnapshot.exists()) {
            // without duplication
            activity.socialSignUp(user, socialType);
        } else {
            // Duplication Info
            FirebaseManager.instance?.ME = dataSnapshot.getValue(User::class.java)!!;
            if (FirebaseManager.instance?.ME != null) {
                // Checked before the role, so a banned account is signed out whatever its type.
                if (FirebaseManager.instance?.ME?.banned ?: false) {
                    AlertFactory.showAlert(activity, "Error", "You are banned by admin user. Please contact support team");
                    activity.logOut();
                } else if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_CUSTOMER)) {
                    PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_CUSTOMER);
                    // The logged-in preference holds the social type here, not a fixed status.
                    PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, socialType);
                    // launch main view
                    val alertDialog = AlertDialog.Builder(activity).setMessage("You have successfully logged in")
                    // Set the alert dialog yes button click listener
                            .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, whichButton: Int) {
                                    val mainIntent = android.content.Intent(activity, CustomerActivity::class.java)
                                    activity.startActivity(mainIntent)
                                    activity.finish();
                                }
                            }).setCancelable(false).create();
                    // The dialog cannot be cancelled, so only its Ok button moves on to the
                    // customer screen and closes this one.
                    alertDialog.show();
                } else {
                    // Any type other than customer, including admin, ends up in this warning
                    // branch.
                    activity.hideKeyboard();
                    AlertFactory.showAlert(activity, "Warning", "User type is incorrect.", "Ok", "", object : AlertFactoryClickListener {
                        override fun onClickYes(dialog: AlertDialog) {

                        }

                        override fun onClickNo(dialog: AlertDialog) {

                        }

                        // Only the done callback acts. It closes the dialog and then signs out.
                        override fun onClickDone(dialog: AlertDialog) {
                            dialog.dismiss();
                            activity.logOut();
                        }
                    });
                }
            } else {
                activity.logOut();
            }
        }
    }

    /**
     * A failed read signs the user out but, unlike the other sign-in listener, leaves the login
     * preference as it was.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        activity.hideProgressHUD();
        activity.logOut();
    }
}
