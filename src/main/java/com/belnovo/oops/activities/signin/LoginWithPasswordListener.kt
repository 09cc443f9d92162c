/*
 * Handles the result of an e-mail/password Firebase sign-in. Failures hide the HUD and map the
 * exception to a password warning, an e-mail warning, or a "Login failed" toast. Success reads the
 * user's record once from the user table at its uid and hands it to LoginDataListener, so the HUD
 * stays up until that read returns.
 */
package com.belnovo.oops.activities.signin

import android.text.TextUtils
import android.widget.Toast
import com.belnovo.oops.constants.DBInfo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.database.FirebaseDatabase

class LoginWithPasswordListener(val activity: RSigninActivity): OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        // Reset before either branch, so both success and failure leave the status Ready.
        activity.signInStatus = RSigninActivity.SignInStatus.Ready
        if (!task.isSuccessful) {
            activity.hideProgressHUD()
            try {

                val errorMessage = task.exception!!.message
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    activity.warningPassword()
                } else if (task.exception is FirebaseAuthInvalidUserException) {
                    activity.warningEmail()
                } else if (TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(activity, "Login failed", Toast.LENGTH_LONG).show()
                } else {
                        // When the exception is of neither known class, its message decides: text
                        // containing "password is invalid" gets the password warning, and any
                        // other text gets the e-mail warning.
                        if (errorMessage!!.contains("password is invalid")) {
                            activity.warningPassword()
                        } else {
                            activity.warningEmail()
                        }
                }
            } catch (e: Exception) {
                // Catches anything thrown while inspecting the failure, such as a null exception
                // on the !! above, and falls back to the generic toast.
                Toast.makeText(activity, "Login failed", Toast.LENGTH_LONG).show()
            }

        } else {
            val database = FirebaseDatabase.getInstance()
            // The path is the user table name joined to the uid with a slash; for example, a uid
            // of u1 reads the child named after the table followed by "/u1".
            val query = database.reference.child(DBInfo.TBL_USER + "/" + task.result!!.user!!.uid)

            query.addListenerForSingleValueEvent(LoginDataListener(this))
        }
    }
}
