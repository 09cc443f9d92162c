// Stands in for the Stripe Android SDK's PaymentConfiguration: holds the publishable key.
package com.stripe.android;

public class PaymentConfiguration {

    private static PaymentConfiguration sInstance;

    private final String mPublishableKey;

    private PaymentConfiguration(String publishableKey) {
        mPublishableKey = publishableKey;
    }

    public static void init(String publishableKey) {
        sInstance = new PaymentConfiguration(publishableKey);
    }

    public static PaymentConfiguration getInstance() {
        if (sInstance == null) throw new IllegalStateException("PaymentConfiguration was not initialized");
        return sInstance;
    }

    public String getPublishableKey() {
        return mPublishableKey;
    }
}
