/*
 * Handles one finished Firebase Storage upload for ProofRegisterActivity. It first increments the
 * operation's shared upload counter, then stores the download URL as a string in the matching slot
 * of the activity's proofImages. The file name picks the slot case-insensitively: image0 to image9
 * map in order to license0/1, vehicleregister0/1, insurance0/1 and vehicle0 to vehicle3, so image5
 * sets insurance1. Any other name only advances the counter. UploadFailureListener advances the
 * same counter on failure, so a success and a failure each count once.
 */
package com.belnovo.oops.activities.rider

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask

internal class UploadSuccessListener(private val mActivity: ProofRegisterActivity, private val mOperation: ProofRegisterActivity.ImageUploadProcessOperation, private val mFileName: String) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        mOperation.mUploadedImages.incrementAndGet()

        if (mFileName.equals("image0", true)) {
            mActivity.proofImages.license0 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image1", true)) {
            mActivity.proofImages.license1 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image2", true)) {
            mActivity.proofImages.vehicleregister0 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image3", true)) {
            mActivity.proofImages.vehicleregister1 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image4", true)) {
            mActivity.proofImages.insurance0 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image5", true)) {
            mActivity.proofImages.insurance1 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image6", true)) {
            mActivity.proofImages.vehicle0 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image7", true)) {
            mActivity.proofImages.vehicle1 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image8", true)) {
            mActivity.proofImages.vehicle2 = "${taskSnapshot.downloadUrl}"
        } else if (mFileName.equals("image9", true)) {
            mActivity.proofImages.vehicle3 = "${taskSnapshot.downloadUrl}"
        }
    }
}
