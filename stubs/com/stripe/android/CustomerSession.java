// Stands in for the Stripe Android SDK's CustomerSession: reads and updates the customer of the
// ephemeral key the app's provider gives, on the Stripe API (see Stripe.execute).
package com.stripe.android;

import com.stripe.android.model.Customer;

import org.json.JSONObject;

import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CustomerSession {

    private static final String API_VERSION = "2018-02-28";

    private static CustomerSession sInstance;

    private final EphemeralKeyProvider mKeyProvider;

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        mKeyProvider = keyProvider;
    }

    public static void initCustomerSession(EphemeralKeyProvider keyProvider) {
        sInstance = new CustomerSession(keyProvider);
    }

    public static CustomerSession getInstance() {
        if (sInstance == null) throw new IllegalStateException("CustomerSession was not initialized");
        return sInstance;
    }

    public void retrieveCurrentCustomer(CustomerRetrievalListener listener) {
        // A new key and the customer are fetched on every call, where the SDK caches both until
        // the key expires.
        call(null, listener);
    }

    /** Posts the form to the customer (GET when form is null); the listener gets it on the main thread. */
    void call(final Map<String, String> form, final CustomerRetrievalListener listener) {
        mKeyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(final String stripeResponseJson) {
                Observable.fromCallable(() -> {
                    JSONObject key = new JSONObject(stripeResponseJson);
                    String customerId = key.getJSONArray("associated_objects").getJSONObject(0).getString("id");
                    return Customer.fromJson(Stripe.execute(form == null ? "GET" : "POST", "customers/" + customerId, form, key.getString("secret")));
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listener::onCustomerRetrieved, e -> listener.onError(0, e.getMessage()));
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                listener.onError(responseCode, message);
            }
        });
    }

    public interface CustomerRetrievalListener {

        void onCustomerRetrieved(Customer customer);

        void onError(int errorCode, String errorMessage);
    }
}
