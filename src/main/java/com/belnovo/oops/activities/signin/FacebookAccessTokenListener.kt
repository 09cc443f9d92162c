/*
 * Handles the outcome of a Firebase sign-in made with a Facebook access token. On success it
 * builds a customer User from the Firebase user and the token's Facebook user id, then passes it
 * to the activity's socialSignin. On failure it re-enables the Facebook button, clears the stored
 * Facebook flag, hides the progress indicator and logs out of Facebook. When the account already
 * exists, it first asks the Graph API for the email so the activity can look up the existing
 * providers.
 */
package com.belnovo.oops.activities.signin

import android.os.Bundle
import android.util.Log
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.PrefUtils
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import org.json.JSONException

class FacebookAccessTokenListener(private val activity : CSigninActivity, private val token: AccessToken) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        // Status returns to Ready before any branch runs, for success and failure alike.
        activity.signInStatus = CSigninActivity.SignInStatus.Ready
        Log.d(activity.TAG, "signInWithCredential:onComplete:" + task.isSuccessful)

        if (!task.isSuccessful) {
            Log.w(activity.TAG, "signInWithCredential", task.exception)
            activity.vFacebook?.isEnabled = true
            PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_FACEBOOK_ON, false)
            // Invalid-user and invalid-credential failures take the same path as the final else
            // branch: hide progress, then log out of Facebook.
            if (task.exception is FirebaseAuthInvalidUserException) {
                activity.hideProgressHUD()
                LoginManager.getInstance().logOut()
            } else if (task.exception is FirebaseAuthInvalidCredentialsException) {
                activity.hideProgressHUD()
                LoginManager.getInstance().logOut()
            } else if (task.exception is FirebaseAuthUserCollisionException) {
                // The account already exists with another sign-in method: fetch its email and look up the providers
                val request = GraphRequest.newMeRequest(
                        token
                ) { `object`, response ->
                    activity.hideProgressHUD()

                    // Only a reply carrying an email triggers the provider lookup; a missing email
                    // or a JSONException skips it, but the logout below still runs.
                    if (`object`.has("email")) {
                        var email = ""
                        try {
                            email = `object`.getString("email")
                            activity.handleFetchProvider(email)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    // In this branch the Facebook logout waits for the Graph reply, so the token
                    // is still valid when the request is sent.
                    LoginManager.getInstance().logOut()
                }
                val parameters = Bundle()
                // Limits the Graph reply to the email field, the only one read in the callback.
                parameters.putString("fields", "email")
                request.parameters = parameters
                // The request is asynchronous, so onComplete returns before the progress indicator
                // is hidden in this branch.
                request.executeAsync()

            } else {
                activity.hideProgressHUD()
                LoginManager.getInstance().logOut()
            }
        }
        else {
            val user = task.result!!.user
            // A null display name becomes "". The whole display name goes into firstName and
            // lastName stays empty, so "Ann Lee" gives firstName "Ann Lee" and lastName "".
            val displayName = if (user!!.displayName == null) "" else user.displayName!!
            val lastName = ""

            val newUser = User()
            newUser.userId = user.uid
            newUser.firstName = displayName
            newUser.lastName = lastName
            newUser.userEmail = user.email!!
            // A missing photo URL is stored as "".
            newUser.photoUrl = user.photoUrl?.toString() ?: ""
            // The Facebook id comes from the access token, not from the Firebase user.
            newUser.facebookId = token.getUserId()
            newUser.userType = UserType.USER_CUSTOMER

            activity.socialSignin(newUser, PrefUtils.STATUS_LOGGED_IN_FACEBOOK )
        }
    }
}
