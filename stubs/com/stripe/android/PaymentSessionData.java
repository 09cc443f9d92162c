// Stands in for the Stripe Android SDK's PaymentSessionData: the selected payment method.
package com.stripe.android;

public class PaymentSessionData {

    String mSelectedPaymentMethodId;

    public String getSelectedPaymentMethodId() {
        return mSelectedPaymentMethodId;
    }
}
