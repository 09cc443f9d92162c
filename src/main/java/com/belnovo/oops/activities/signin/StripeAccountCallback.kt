/*
 * Retrofit callback for a Stripe account request made during sign-up. A successful response writes
 * the returned stripeAccountId under the user's record in the Realtime Database. Every outcome
 * then hides the HUD, logs out and finishes the activity with RESULT_CANCELED.
 */
package com.belnovo.oops.activities.signin

import android.app.Activity
import android.text.TextUtils
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.stripe.StripeAccountResponse
import com.belnovo.oops.utils.FirebaseManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StripeAccountCallback(
    private val operation: SignupActivity.ImageUploadProcessOperation
) : Callback<StripeAccountResponse> {

    /**
     * Network or conversion errors skip the database write entirely.
     */
    override fun onFailure(call: Call<StripeAccountResponse>?, t: Throwable?) {
        operation.activity.hideProgressHUD()
        // Handle failure - just log out and finish
        operation.activity.logOut()
        operation.activity.setResult(Activity.RESULT_CANCELED)
        operation.activity.finish()
    }

    override fun onResponse(call: Call<StripeAccountResponse>?, response: Response<StripeAccountResponse>?) {
        operation.activity.hideProgressHUD()

        // Only 2xx responses are handled, and a null response counts as unsuccessful.
        if (response?.isSuccessful == true) {
            val firebaseManager = FirebaseManager.instance
            // The stored user id comes first; the Firebase Auth uid is the fallback, and "" if
            // nobody is signed in.
            var userId = firebaseManager?.ME?.userId

            if (TextUtils.isEmpty(userId)) {
                val user = FirebaseAuth.getInstance().currentUser
                userId = user?.uid ?: ""
            } else {
                userId = FirebaseManager.instance?.ME?.userId ?: ""
            }

            if (!TextUtils.isEmpty(userId)) {
                val stripeAccountResponse = response?.body()
                // A missing body or field writes an empty string, which replaces any earlier id.
                val stripeAccountId = stripeAccountResponse?.stripeAccountId ?: ""

                // Update database with stripe account ID
                FirebaseDatabase.getInstance().reference
                    .child("/${DBInfo.TBL_USER}/$userId/${DBInfo.USER_STRIPEACCOUNTID}")
                    .setValue(stripeAccountId)
            }
        }

        // Log out and finish regardless of success
        operation.activity.logOut()
        // The write above is not awaited before logging out.
        operation.activity.setResult(Activity.RESULT_CANCELED)
        operation.activity.finish()
    }
}
