/*
 * Handles the result of an email-and-password Firebase sign-in started from CSigninActivity. A
 * failure becomes a password warning, an email warning or a "Login failed" toast. A success
 * triggers a single read of the user's record under the user table, which is stored as
 * FirebaseManager's ME. Missing records, banned users, unknown user types and cancelled reads all
 * end in logout. A user of one of the two accepted types gets its type and login status saved and,
 * after confirming a dialog, is sent to the matching home activity.
 */
package com.belnovo.oops.activities.signin

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.widget.Toast
import com.belnovo.oops.activities.admin.AdminActivity
import com.belnovo.oops.activities.customer.CustomerActivity
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.views.AlertFactory
import com.belnovo.oops.views.AlertFactoryClickListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LoginCompleteListener(private val activity : CSigninActivity) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        // The status is reset before either branch runs, so it is Ready whatever the outcome.
        activity.signInStatus = CSigninActivity.SignInStatus.Ready
        if (!task.isSuccessful) {
            activity.hideProgressHUD()
            try {
                // A null exception or a null message at the error!! below throws, and the catch
                // turns either case into the generic "Login failed" toast.
                var error = task.exception!!.message
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    activity.warningPassword()
                } else if (task.exception is FirebaseAuthInvalidUserException) {
                    activity.warningEmail()
                } else {
                    // With no message to inspect, a null or empty message gives the generic toast.
                    if (TextUtils.isEmpty(error)) {
                        Toast.makeText(activity, "Login failed", Toast.LENGTH_LONG).show()
                    } else {
                        // Other exceptions are classified by their text. A message containing
                        // "password is invalid" counts as a password problem, and any other
                        // message counts as an email problem.
                        if (error!!.contains("password is invalid")) {
                            activity.warningPassword()
                        } else {
                            activity.warningEmail()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(activity, "Login failed", Toast.LENGTH_LONG).show()
            }

        } else {
            // Reads the record at TBL_USER + "/" + uid once. The listener is removed after its
            // first delivery, so later changes to the record are not seen here.
            FirebaseDatabase.getInstance().reference
                    .child(DBInfo.TBL_USER + "/" + task.result!!.user!!.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            // The progress indicator is hidden on every outcome of the read,
                            // including onCancelled below.
                            activity.hideProgressHUD()
                            // Without a stored record for this uid, the user is logged out and the
                            // saved login status is set to logged out.
                            if (!dataSnapshot?.exists()!!) {
                                activity.logOut()
                                PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                            } else {
                                // The snapshot is deserialised into a User and kept as the shared
                                // current user, which the checks below read back.
                                FirebaseManager.instance?.ME = dataSnapshot!!.getValue(User::class.java)!!
                                if (FirebaseManager.instance?.ME != null) {
                                    // A null banned flag, or a null manager instance, counts as
                                    // not banned.
                                    val isBanned = FirebaseManager.instance?.ME?.banned ?: false
                                    if (isBanned) {
                                        AlertFactory.showAlert(activity, "Error", "You are banned by admin user. Please contact support team")
                                        activity.logOut()
                                    } else {


                                        // TextUtils.equals treats two nulls as equal, so a null
                                        // userType here would match only if UserType.userType were
                                        // also null.
                                        if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.userType)) {
                                            activity.hideKeyboard()
                                            // The type and the email login status are saved before
                                            // the dialog appears, so they are already stored
                                            // before Ok is pressed.
                                            PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.userType)
                                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
                                            // The dialog cannot be cancelled, so Ok is the only
                                            // way out. Ok opens CustomerActivity and finishes the
                                            // sign-in screen, which keeps it out of the back
                                            // stack.
                                            val alertDialog = AlertDialog.Builder(activity)
                                                    .setMessage("You have successfully logged in")
                                                    .setPositiveButton("Ok") { dialogInterface, i ->
                                                        val mainIntent: Intent
                                                        mainIntent = Intent(activity, CustomerActivity::class.java)
                                                        activity.startActivity(mainIntent)
                                                        activity.finish()
                                                    }
                                                    .setCancelable(false)
                                                    .create()
                                            alertDialog.show()
                                        } else if (TextUtils.equals(FirebaseManager.instance?.ME?.userType, UserType.USER_ADMIN)) {
                                            activity.hideKeyboard()
                                            PrefUtils.getInstance()?.putString(PrefUtils.PREF_USER_TYPE, UserType.USER_ADMIN)
                                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
                                            val alertDialog = AlertDialog.Builder(activity)
                                                    .setMessage("You have successfully logged in Admin account")
                                                    .setPositiveButton("Ok") { dialogInterface, i ->
                                                        val mainIntent: Intent
                                                        mainIntent = Intent(activity, AdminActivity::class.java)
                                                        activity.startActivity(mainIntent)
                                                        activity.finish()
                                                    }
                                                    .setCancelable(false)
                                                    .create()
                                            alertDialog.show()
                                        } else {
                                            activity.hideKeyboard()
                                            // Any other user type saves no preferences. Only the
                                            // done action reacts: it closes the dialog and logs
                                            // out, while the yes and no callbacks do nothing.
                                            AlertFactory.showAlert(activity, "Warning", "User type is incorrect.", "Ok", "", object : AlertFactoryClickListener {
                                                override fun onClickYes(dialog: AlertDialog) {

                                                }

                                                override fun onClickNo(dialog: AlertDialog) {

                                                }

                                                override fun onClickDone(dialog: AlertDialog) {
                                                    dialog.dismiss()
                                                    activity.logOut()
                                                }
                                            })
                                        }
                                    }
                                } else {
                                    // Reached when ME reads back as null. The session ends the
                                    // same way as for a missing record.
                                    activity.logOut()
                                    PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                                }
                            }
                        }

                        // A cancelled or denied read also hides progress, logs out and saves the
                        // logged-out status, just like a missing record.
                        override fun onCancelled(databaseError: DatabaseError?) {
                            activity.hideProgressHUD()
                            activity.logOut()
                            PrefUtils.getInstance()?.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_OUT)
                        }
                    })
        }
    }
}
