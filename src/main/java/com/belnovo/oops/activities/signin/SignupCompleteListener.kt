/*
 * Reacts to the Firebase Auth sign-up result. On failure it hides the progress HUD and shows an
 * error toast. On success it either uploads the activity's byteData as a JPEG and lets
 * SignupUploadSuccessListener or SignupUploadFailureListener finish, or calls signedUp at once
 * with an empty image URL; during an upload the HUD stays up until one of those listeners hides
 * it.
 */
package com.belnovo.oops.activities.signin

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.belnovo.oops.constants.DBInfo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

class SignupCompleteListener(
    val activity: SignupActivity
) : OnCompleteListener<AuthResult> {

    override fun onComplete(task: Task<AuthResult>) {
        if (!task.isSuccessful) {
            activity.hideProgressHUD()

            // Any exception while building the toasts falls back to the generic message.
            try {
                val message = task.exception?.message

                // A null or empty exception message also gets the generic text.
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity, "Registration failed", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity, "Registration failed", Toast.LENGTH_LONG).show()
            }
        } else {
            Log.d(activity.TAG, "Registration successful")

            // A successful task is assumed to carry a result, and the !! throws otherwise.
            val user = task.result!!.user
            if (user != null) {
                // Upload the image data if present
                if (activity.byteData != null) {
                    val metadata = StorageMetadata.Builder()
                        .setContentType("image/jpeg")
                        .build()

                    val storageRef = FirebaseStorage.getInstance().reference
                    // The file is stored as <uid>.jpg under TBL_STORAGE_USER, so a second upload
                    // for the same uid replaces it.
                    val fileRef = storageRef.child(DBInfo.TBL_STORAGE_USER).child(user.uid + ".jpg")

                    val uploadTask = fileRef.putBytes(activity.byteData!!, metadata)

                    // Not scoped to the activity, so signedUp is still called if it stops first.
                    uploadTask
                        .addOnSuccessListener(SignupUploadSuccessListener(this, user))
                        .addOnFailureListener(SignupUploadFailureListener(this, user))
                } else {
                    // No image to upload
                    activity.hideProgressHUD()

                    // This throws if the activity's firstName or lastName is null.
                    val firstName: String = activity.firstName!!
                    val lastName: String = activity.lastName!!

                    activity.signedUp(user, firstName, lastName, "")
                }
            } else {
                // With no user, only the HUD is hidden and signedUp is not called.
                activity.hideProgressHUD()
            }
        }
    }
}
