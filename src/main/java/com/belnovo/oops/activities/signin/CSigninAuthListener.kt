/*
 * Handles Firebase sign-in state changes for the sign-in screen and sends a signed-in user to the
 * right place. When a user is present and the network is up, it stores the auth object, the user
 * and the database root in the FirebaseManager singleton and requests a fresh ID token. Only when
 * the activity reports SignInStatus.Success does it read that user's record once, then open the
 * customer or admin screen or sign out. The activity's signInStatus is the shared state that gates
 * this. The progress HUD is hidden on entry and shown again while the record is read.
 */
package com.belnovo.oops.activities.signin

import android.content.Intent
import android.text.TextUtils
import com.belnovo.oops.activities.admin.AdminActivity
import com.belnovo.oops.activities.customer.CustomerActivity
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

class CSigninAuthListener : FirebaseAuth.AuthStateListener {
    private val activity: CSigninActivity;

    constructor(_activity: CSigninActivity) {
        activity = _activity;
    }

    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        // Hidden first so a spinner left from the sign-in attempt goes away in every outcome,
        // including when there is no network.
        activity.hideProgressHUD();
        // Without a network nothing else happens, and signInStatus keeps whatever value it had.
        if (Utils.isNetworkAvailable(activity)) {
            val user = firebaseAuth.currentUser
            if (user != null) {
                FirebaseManager.instance?.firebaseAuth = firebaseAuth;
                // Forces a fresh ID token rather than a cached one; the result goes to
                // AuthTokenSuccessListener.
                firebaseAuth.currentUser!!.getToken(true)
                        .addOnSuccessListener(AuthTokenSuccessListener);
                if (!user.isEmailVerified) {

                }

                FirebaseManager.instance?.currentUser = user;
                FirebaseManager.instance?.dataBaseRef = FirebaseDatabase.getInstance().reference;

                // Setting Ready before the asynchronous read means a later call of this method,
                // while the read is pending, skips the lookup instead of starting a second one.
                if (activity.signInStatus == CSigninActivity.SignInStatus.Success) {
                    activity.signInStatus = CSigninActivity.SignInStatus.Ready;
                    activity.showProgressHUD("");
                    // The path is the user table name, a slash and the uid, so uid "abc" reads the
                    // node TBL_USER/abc.
                    val query = FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_USER + "/" + user.uid);
                    query.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            activity.hideProgressHUD();
                            val recordExists = dataSnapshot?.exists() as Boolean;
                            // A signed-in account with no record is not allowed in: it is signed
                            // out and the stored login status is set to logged out.
                            if (!recordExists) {
                                activity.logOut();
                                PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT);
                            }
                            else {
                                FirebaseManager.instance?.ME = dataSnapshot!!.getValue(User::class.java)!!;

                                if (FirebaseManager.instance?.ME != null) {
                                    // The banned check comes before the role check, so a banned
                                    // customer or admin never reaches a main screen.
                                    if (FirebaseManager.instance?.ME?.banned ?: false) {
                                        AlertFactory.showAlert(activity, "Error", "You are banned by admin user. Please contact support team");
                                        activity.logOut();
                                    } else if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_CUSTOMER)) {
                                        // The role is saved in preferences before the screen
                                        // starts; finish() removes the sign-in screen so Back does
                                        // not return to it.
                                        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_CUSTOMER);
                                        val mainIntent = Intent(activity, CustomerActivity::class.java)
                                        activity.startActivity(mainIntent)
                                        activity.finish();
                                    } else if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_ADMIN)) {
                                        PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_ADMIN);
                                        val mainIntent = Intent(activity, AdminActivity::class.java)
                                        activity.startActivity(mainIntent)
                                        activity.finish();
                                    } else {
                                        // Any userType other than customer or admin is treated
                                        // like a missing record.
                                        activity.logOut();
                                        PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT);
                                    }
                                } else {
                                    activity.logOut();
                                    PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT);
                                }
                            }
                        }

                        // A failed or denied read is handled the same way as a missing record.
                        override fun onCancelled(databaseError: DatabaseError?) {
                            activity.hideProgressHUD();
                            activity.logOut();
                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT);
                        }
                    })
                }

            } else {
                // There is no current user, for example after a sign-out. Resetting to Ready lets
                // the next sign-in attempt proceed.
                activity.hideProgressHUD();

                activity.signInStatus = CSigninActivity.SignInStatus.Ready;
            }
        }
    }

}
