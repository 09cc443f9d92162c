/*
 * Reacts to Firebase authentication changes on the sign-in screen and routes a signed-in user by
 * their stored profile. When the network is up and a user is present, it stores the auth object,
 * the user and the root database reference on the shared FirebaseManager instance. Then, only
 * while the activity's signInStatus is Success, it resets the status to Ready and reads the user's
 * record once. A missing, declined, banned or unrecognised record leads to logOut, while rider and
 * admin records open RiderActivity or AdminActivity and finish the sign-in screen.
 */
package com.belnovo.oops.activities.signin

import android.content.Intent
import android.text.TextUtils
import com.belnovo.oops.activities.admin.AdminActivity
import com.belnovo.oops.activities.rider.RiderActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.utils.Utils
import com.belnovo.oops.views.AlertFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Holds the sign-in activity so that each callback can drive its progress HUD, status, navigation
 * and logout.
 */
internal class SigninAuthStateListener(private val activity: RSigninActivity) : FirebaseAuth.AuthStateListener {

    @SuppressWarnings("NullableProblems")
    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        activity.hideProgressHUD()
        // Without a network the callback does nothing beyond hiding the HUD, and signInStatus
        // stays unchanged.
        if (Utils.isNetworkAvailable(activity)) {
            val user = firebaseAuth.currentUser
            if (user != null) {
                // These shared fields are filled before the status check, so they are set on every
                // callback with a user, even when no profile lookup follows.
                FirebaseManager.instance?.firebaseAuth = firebaseAuth
                // Passing true forces a token refresh whose result goes to
                // AuthTokenSuccessListener; the profile lookup below does not wait for it.
                firebaseAuth.currentUser!!.getToken(true)
                        .addOnSuccessListener(AuthTokenSuccessListener)
                // Email verification is not enforced
                if (!user.isEmailVerified) {
                }
                FirebaseManager.instance?.currentUser = user
                FirebaseManager.instance?.dataBaseRef = FirebaseDatabase.getInstance().reference
                // Switching to Ready straight after the check means the profile is fetched once
                // per successful sign-in, even though Firebase calls an auth listener again on
                // registration and on later auth changes.
                if (activity.signInStatus == RSigninActivity.SignInStatus.Success) {
                    activity.signInStatus = RSigninActivity.SignInStatus.Ready
                    activity.showProgressHUD("")
                    val databaseReference = FirebaseDatabase.getInstance().reference
                    // Reads only this user's node under the user table; a single-value listener
                    // delivers one result and then detaches.
                    val query = databaseReference.child(DBInfo.TBL_USER + "/" + user.uid)
                    query.addListenerForSingleValueEvent(object : ValueEventListener {

                        @SuppressWarnings("NullableProblems")
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            activity.hideProgressHUD()
                            // A signed-in account with no profile record is rejected: it is logged
                            // out and the logged-out status is saved in preferences.
                            if (!dataSnapshot!!.exists()) {
                                activity.logOut()
                                PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                            } else {
                                if (FirebaseManager.instance != null) {
                                    FirebaseManager.instance?.ME = dataSnapshot.getValue<User>(User::class.java)!!
                                }
                                if (FirebaseManager.instance?.ME != null) {
                                    // A null banned or declined flag counts as false, so only an
                                    // explicit true blocks login.
                                    val banned = if (FirebaseManager.instance?.ME?.banned != null) FirebaseManager.instance?.ME?.banned!! else false
                                    val declined = if (FirebaseManager.instance?.ME?.declined != null) FirebaseManager.instance?.ME?.declined!! else false
                                    // Declined is checked before banned, so a user with both flags
                                    // set sees the declined message.
                                    if (declined) {
                                        AlertFactory.showAlert(activity, "Error", "You are declined by admin user. Please contact support team")
                                        activity.logOut()
                                    } else if (banned) {
                                        AlertFactory.showAlert(activity, "Error", "You are banned by admin user. Please contact support team")
                                        activity.logOut()
                                    } else {
                                        val userType = FirebaseManager.instance?.ME?.userType
                                        // TextUtils.equals is null-safe, so a missing userType
                                        // matches neither role and ends in the logout branch.
                                        if (TextUtils.equals(userType, UserType.USER_RIDER)) {
                                            // The role is saved to preferences before its main
                                            // screen starts, and finish removes the sign-in screen
                                            // from the back stack.
                                            PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_RIDER)
                                            val mainIntent = Intent(activity, RiderActivity::class.java)
                                            activity.startActivity(mainIntent)
                                            activity.finish()
                                        } else if (TextUtils.equals(userType, UserType.USER_ADMIN)) {
                                            PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_ADMIN)
                                            val mainIntent = Intent(activity, AdminActivity::class.java)
                                            activity.startActivity(mainIntent)
                                            activity.finish()
                                        } else {
                                            activity.logOut()
                                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                                        }
                                    }
                                } else {
                                    activity.logOut()
                                    PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                                }
                            }
                        }

                        @SuppressWarnings("NullableProblems")
                        override fun onCancelled(databaseError: DatabaseError?) {
                            activity.hideProgressHUD()
                            activity.logOut()
                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                        }
                    })
                }
            } else {
                // With no current user the status returns to Ready and no navigation happens.
                activity.hideProgressHUD()
                activity.signInStatus = RSigninActivity.SignInStatus.Ready
            }
        }
    }
}
