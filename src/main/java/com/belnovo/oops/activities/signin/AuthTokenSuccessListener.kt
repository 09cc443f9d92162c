/*
 * Stores the token from a successful Firebase ID-token fetch on the shared FirebaseManager
 * instance, doing nothing when no instance exists.
 */
package com.belnovo.oops.activities.signin

import com.belnovo.oops.utils.FirebaseManager
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult

object AuthTokenSuccessListener : OnSuccessListener<GetTokenResult> {
    override fun onSuccess(getTokenResult: GetTokenResult) {
        FirebaseManager.instance?.authToken = getTokenResult.token
    }
}
