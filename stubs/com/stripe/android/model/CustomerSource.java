// Stands in for the Stripe Android SDK's CustomerSource: one of a customer's sources.
package com.stripe.android.model;

public class CustomerSource {

    private final Source mSource;

    CustomerSource(Source source) {
        mSource = source;
    }

    /**
     * Never null here; the SDK returns null when the entry is a card rather than a source.
     */
    public Source asSource() {
        return mSource;
    }
}
