/*
 * Implements Stripe's ephemeral-key callback. It posts the API version and customer id to the
 * backend's createEphemeralKey call on an IO thread, reads the response body as a string and
 * delivers it on the main thread, first to Stripe's update listener and then to the progress
 * listener. Any failure reaches both listeners as its message instead.
 */
package com.belnovo.oops.stripe;

import com.belnovo.oops.module.RetrofitFactory;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fetches the customer's ephemeral key from the backend for the Stripe CustomerSession. The raw
 * key JSON, or the error message, also goes to the progress listener.
 */
public class EphemeralKeyProvider implements com.stripe.android.EphemeralKeyProvider {

    private final String mCustomerId;

    private final ProgressListener mProgressListener;

    public EphemeralKeyProvider(String customerId, ProgressListener progressListener) {
        mCustomerId = customerId;
        mProgressListener = progressListener;
    }

    @Override
    public void createEphemeralKey(String apiVersion, final EphemeralKeyUpdateListener keyUpdateListener) {
        // These are the fields the backend receives; apiVersion is whatever the Stripe SDK passes
        // in.
        Map<String, String> options = new HashMap<>();
        options.put("api_version", apiVersion);
        options.put("customer_id", mCustomerId);

        StripeService stripeService = RetrofitFactory.getChargeInstance().create(StripeService.class);
        stripeService.createEphemeralKey(options)
                .map(response -> {
                    try {
                        // Reading the body can throw IOException. It is rethrown unchecked so that
                        // it ends up in the error callback below.
                        return response.string();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rawKey -> {
                    keyUpdateListener.onKeyUpdate(rawKey);
                    mProgressListener.onStringResponse(rawKey);
                }, throwable -> {
                    // Every failure is reported to Stripe with code 500, whatever its cause.
                    keyUpdateListener.onKeyUpdateFailure(500, throwable.getMessage());
                    // getMessage can be null, so the progress listener may receive null.
                    mProgressListener.onStringResponse(throwable.getMessage());
                });
    }

    public interface ProgressListener {
        void onStringResponse(String string);
    }
}
