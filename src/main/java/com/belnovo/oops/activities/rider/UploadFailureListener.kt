package com.belnovo.oops.activities.rider

import com.google.android.gms.tasks.OnFailureListener

/**
 * A failed upload still advances the counter, and its image slot stays unset; the operation then
 * saves nothing.
 */
internal class UploadFailureListener(private val mOperation: ProofRegisterActivity.ImageUploadProcessOperation) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        mOperation.mUploadFailed = true
        mOperation.mUploadedImages.incrementAndGet()
    }
}
