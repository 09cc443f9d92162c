package com.belnovo.oops.activities.rider

import com.google.android.gms.tasks.OnFailureListener

/**
 * A failed upload still advances the counter, and its image slot stays unset.
 */
internal class UploadFailureListener(private val mOperation: ProofRegisterActivity.ImageUploadProcessOperation) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        mOperation.mUploadedImages = mOperation.mUploadedImages.plus(1)
    }
}
