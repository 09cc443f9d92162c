/*
 * Counts a failed image upload in the operation's shared mUploadedImages, the same counter
 * successful uploads bump, so it tallies finished uploads rather than successful ones.
 */
package com.belnovo.oops.activities.signin

import com.google.android.gms.tasks.OnFailureListener

class ImageUploadFailureListener(
    private val operation: SignupActivity.ImageUploadProcessOperation
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        // Handle unsuccessful uploads
        operation.mUploadedImages.incrementAndGet()
    }
}
