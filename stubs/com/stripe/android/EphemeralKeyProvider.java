// Stands in for the Stripe Android SDK's EphemeralKeyProvider: the app fetches a customer's
// ephemeral key from its backend and hands the raw JSON to the listener.
package com.stripe.android;

public interface EphemeralKeyProvider {

    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
