/*
 * Lazily creates one Retrofit instance for the payment backend through
 * StripeRetrofitFactory.create, so it shares the Stripe client's converter, RxJava adapter and
 * logging.
 */
package com.belnovo.oops.module;

import com.belnovo.oops.stripe.StripeRetrofitFactory;

import retrofit2.Retrofit;

/**
 * Calls the app's own payment backend (charges and ephemeral keys) through one lazily created
 * Retrofit instance. The base URL comes from the system property "backend.api.url".
 */
public class RetrofitFactory {

    private static Retrofit mChargeInstance = null;

    public static Retrofit getChargeInstance() {
        // The property is read only on the first call; changes to it after that are not seen.
        if (mChargeInstance == null) {
            mChargeInstance = StripeRetrofitFactory.create(System.getProperty("backend.api.url", "https://backend.example/"));
        }

        return mChargeInstance;
    }
}
