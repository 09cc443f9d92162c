/*
 * Handles a finished proof-image upload: it bumps the operation's shared mUploadedImages counter,
 * then stores the upload's download URL in the proofImages slot that fileName picks on the current
 * user.
 */
package com.belnovo.oops.activities.signin

import com.belnovo.oops.utils.FirebaseManager
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask

/**
 * The suppression covers TaskSnapshot.downloadUrl, a deprecated Firebase Storage accessor.
 */
@Suppress("DEPRECATION")
class ImageUploadSuccessListener(
    private val operation: SignupActivity.ImageUploadProcessOperation,
    private val fileName: String
) : OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        // The upload is counted before its URL is stored and whatever fileName is, so an unmatched
        // name still counts as finished.
        operation.mUploadedImages.incrementAndGet()

        // Names match ignoring case, so "IMAGE3" fills vehicleregister1; image0 to image9 fill two
        // license, two vehicleregister, two insurance and four vehicle slots, in that order.
        if (fileName.equals("image0", ignoreCase = true)) {
            // Each assignment is skipped without error if FirebaseManager.instance, ME or
            // proofImages is null.
            FirebaseManager.instance?.ME?.proofImages?.license0 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image1", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.license1 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image2", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.vehicleregister0 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image3", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.vehicleregister1 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image4", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.insurance0 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image5", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.insurance1 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image6", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.vehicle0 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image7", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.vehicle1 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image8", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.vehicle2 = taskSnapshot.downloadUrl.toString()
        } else if (fileName.equals("image9", ignoreCase = true)) {
            FirebaseManager.instance?.ME?.proofImages?.vehicle3 = taskSnapshot.downloadUrl.toString()
        }
    }
}
