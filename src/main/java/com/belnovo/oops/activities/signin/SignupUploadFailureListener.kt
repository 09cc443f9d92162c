/*
 * Ends sign-up when the profile image upload fails: it hides the HUD and registers the user with
 * an empty image URL instead of aborting.
 */
package com.belnovo.oops.activities.signin

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseUser

class SignupUploadFailureListener(
    private val listener: SignupCompleteListener,
    private val user: FirebaseUser
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        listener.activity.hideProgressHUD()

        val activity = listener.activity

        // This throws if the activity's names are null.
        val firstName: String = activity.firstName!!
        val lastName: String = activity.lastName!!

        // Sign up without an image URL when the upload fails
        activity.signedUp(user, firstName, lastName, "")
    }
}
