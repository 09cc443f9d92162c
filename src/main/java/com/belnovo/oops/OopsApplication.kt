/*
 * Runs once per process, before any activity. It binds the legacy Firebase client to the app
 * context and sets its auth server unless the default config is already frozen. It then creates
 * the PrefUtils and FirebaseManager singletons and passes the Stripe publishable key and API
 * client token, read from system properties, to the SDK and the client.
 */
package com.belnovo.oops

import android.app.Application
import com.belnovo.oops.stripe.StripeAPIClient
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.firebase.client.Firebase
import com.stripe.android.PaymentConfiguration

/**
 * Starts the app-wide helpers before any screen opens.
 */
class OopsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Firebase.setAndroidContext(this)
        // The legacy client signs out of a host outside firebaseio.com only with an auth server set.
        if (!Firebase.getDefaultConfig().isFrozen) Firebase.getDefaultConfig().setAuthenticationServer("https://auth.firebase.com/")
        // Until this runs, PrefUtils.getInstance returns null.
        PrefUtils.init(this)
        FirebaseManager.init(this)
        // The Stripe keys are settings; the code gives none.
        PaymentConfiguration.init(System.getProperty("stripe.publishable.key", ""))
        StripeAPIClient.setToken(System.getProperty("stripe.token", ""))
    }
}
