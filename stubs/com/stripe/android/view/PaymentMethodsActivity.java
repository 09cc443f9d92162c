// Stands in for the Stripe Android SDK's PaymentMethodsActivity, the screen where the customer
// enters a card: the card widget and a button that makes the card a source through the Stripe
// stand-in and finishes with its id under PaymentSession.EXTRA_SELECTED_PAYMENT. A card that the
// widget or Stripe rejects stays on the screen.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentSession;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

import java.io.IOException;

/**
 * This screen only takes a new card; the SDK's screen lists the customer's saved sources and adds
 * cards on a separate screen.
 */
public class PaymentMethodsActivity extends Activity {

    private CardMultilineWidget mCardWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mCardWidget = new CardMultilineWidget(this);
        layout.addView(mCardWidget);
        Button add = new Button(this);
        add.setText("Add card");
        add.setOnClickListener(this::addCard);
        layout.addView(add);
        setContentView(layout);
    }

    private void addCard(View button) {
        Card card = mCardWidget.getCard();
        if (card == null) return;
        button.setEnabled(false);
        SourceParams params = SourceParams.createCardParams(card);
        new Thread(() -> {
            try {
                Source source = new Stripe(this).createSourceSynchronous(params, PaymentConfiguration.getInstance().getPublishableKey());
                runOnUiThread(() -> {
                    setResult(RESULT_OK, new Intent().putExtra(PaymentSession.EXTRA_SELECTED_PAYMENT, source.getId()));
                    finish();
                });
            } catch (IOException e) {
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
