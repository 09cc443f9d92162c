// Stands in for the Stripe Android SDK's PaymentSessionConfig (the app sets no options).
package com.stripe.android;

public class PaymentSessionConfig {

    public static class Builder {

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig();
        }
    }
}
