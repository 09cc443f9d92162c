// Stands in for the Stripe Android SDK's PaymentSession: on init it selects the customer's
// default source; presentPaymentMethodSelection starts the SDK's payment-method screen, whose
// result (the chosen source id under EXTRA_SELECTED_PAYMENT) handlePaymentData makes the
// customer's default source.
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;

import com.stripe.android.model.Customer;

import java.util.Collections;

public class PaymentSession {

    public static final int PAYMENT_METHOD_REQUEST = 3003;
    public static final String EXTRA_SELECTED_PAYMENT = "selected_payment";

    private final Activity mActivity;
    private final PaymentSessionData mData = new PaymentSessionData();
    private PaymentSessionListener mListener;

    public PaymentSession(Activity activity) {
        mActivity = activity;
    }

    public boolean init(PaymentSessionListener listener, PaymentSessionConfig config) {
        mListener = listener;
        select(null);
        return true;
    }

    public void presentPaymentMethodSelection() {
        mActivity.startActivityForResult(new Intent().setClassName(mActivity, "com.stripe.android.view.PaymentMethodsActivity"), PAYMENT_METHOD_REQUEST);
    }

    public boolean handlePaymentData(int requestCode, int resultCode, Intent data) {
        if (requestCode != PAYMENT_METHOD_REQUEST || resultCode != Activity.RESULT_OK || data.getStringExtra(EXTRA_SELECTED_PAYMENT) == null) return false;
        select(data.getStringExtra(EXTRA_SELECTED_PAYMENT));
        return true;
    }

    /**
     * The listener is kept here, unlike the SDK, which drops it, so a reply arriving after this
     * still reaches it.
     */
    public void onDestroy() {
    }

    /** Reads the customer (or makes sourceId its default source) and reports its default source. */
    private void select(String sourceId) {
        mListener.onCommunicatingStateChanged(true);
        CustomerSession.getInstance().call(sourceId == null ? null : Collections.singletonMap("source", sourceId), new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(Customer customer) {
                mListener.onCommunicatingStateChanged(false);
                mData.mSelectedPaymentMethodId = customer.getDefaultSource();
                mListener.onPaymentSessionDataChanged(mData);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mListener.onCommunicatingStateChanged(false);
                mListener.onError(errorCode, errorMessage);
            }
        });
    }

    public interface PaymentSessionListener {

        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }
}
