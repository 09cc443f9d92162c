/*
 * Reacts to the Firebase sign-in attempt made with a Facebook access token, resetting the
 * activity's sign-in status to Ready on each completion. A failure re-enables the Facebook button
 * and clears the Facebook preference flag. A user-collision failure then starts an async Graph
 * request for the account's e-mail, handled by FacebookMeRequestCallback with this listener as its
 * back-reference; other failures hide the HUD and log out of Facebook at once. Success builds a
 * rider User from the Firebase user and hands it to the activity's socialSignin.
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

class FacebookSignInListener(
    val activity: RSigninActivity,
    private val token: AccessToken
) : OnCompleteListener<AuthResult> {

    override fun onComplete(task: Task<AuthResult>) {
        activity.signInStatus = RSigninActivity.SignInStatus.Ready
        Log.d(activity.TAG, "signInWithCredential:onComplete:" + task.isSuccessful)
        if (!task.isSuccessful) {
            Log.w(activity.TAG, "signInWithCredential", task.exception)
            activity.vFacebook?.isEnabled = true
            PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_FACEBOOK_ON, false)
            // Only a FirebaseAuthUserCollisionException passes this test; any other exception
            // type, or none, goes to the else branch.
            if (task.exception !is FirebaseAuthInvalidUserException
                && task.exception !is FirebaseAuthInvalidCredentialsException
                && task.exception is FirebaseAuthUserCollisionException) {
                // The e-mail is already registered: fetch it to resolve the existing provider
                val request = GraphRequest.newMeRequest(
                    token,
                    FacebookMeRequestCallback(this)
                )
                // Limits the Graph response to the email field, the only field the callback reads.
                val parameters = Bundle()
                parameters.putString("fields", "email")
                request.parameters = parameters
                request.executeAsync()
            } else {
                activity.hideProgressHUD()
                LoginManager.getInstance().logOut()
            }
        } else {
            // Create User
            val firstName = task.result?.user?.displayName?:""
            // Fields the Firebase user lacks become empty strings; the whole display name is kept
            // in firstName while lastName stays empty.
            val lastName = ""
            val newUser = User()
            newUser.userId = task.result?.user?.uid?:""
            newUser.firstName = firstName
            newUser.lastName = lastName
            newUser.userEmail = task.result?.user?.email?:""
            newUser.photoUrl = task.result?.user?.photoUrl?.toString()?:""
            newUser.facebookId = token.userId
            newUser.userType = UserType.USER_RIDER
            activity.socialSignin(newUser, PrefUtils.STATUS_LOGGED_IN_FACEBOOK)
        }
    }
}
