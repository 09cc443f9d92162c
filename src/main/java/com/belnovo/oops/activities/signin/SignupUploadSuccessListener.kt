/*
 * Ends sign-up after the profile image uploads: it hides the HUD and passes the file's download
 * URL to signedUp with the activity's names.
 */
package com.belnovo.oops.activities.signin

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.UploadTask

/**
 * Needed for the deprecated TaskSnapshot.downloadUrl read in onSuccess.
 */
@Suppress("DEPRECATION")
class SignupUploadSuccessListener(
    private val listener: SignupCompleteListener,
    private val user: FirebaseUser
) : OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        listener.activity.hideProgressHUD()

        val activity = listener.activity

        val firstName: String = activity.firstName!!
        val lastName: String = activity.lastName!!

        activity.signedUp(user, firstName, lastName, taskSnapshot.downloadUrl.toString())
    }
}
