// Stands in for the Stripe Android SDK's CardMultilineWidget: card number, expiry (MM/YY) and CVC
// fields; getCard() yields the card, or marks the first wrong field and yields null.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardMultilineWidget extends LinearLayout {

    private final EditText mNumber;
    private final EditText mExpiry;
    private final EditText mCvc;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNumber = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        mExpiry = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME);
        mCvc = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER);
    }

    private EditText addField(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field);
        return field;
    }

    public Card getCard() {
        String number = mNumber.getText().toString().replaceAll("[ -]", "");
        Matcher expiry = Pattern.compile("(\\d\\d)/?(\\d\\d)").matcher(mExpiry.getText().toString().trim());
        String cvc = mCvc.getText().toString().trim();
        mNumber.setError(null);
        mExpiry.setError(null);
        mCvc.setError(null);
        if (!number.matches("\\d{12,19}") || !isLuhnValid(number)) return fail(mNumber, "Invalid card number");
        if (!expiry.matches()) return fail(mExpiry, "Invalid expiry date");
        // Any 3 or 4 digits pass for every brand, where the SDK requires 4 for American Express
        // and 3 for other brands.
        if (!cvc.matches("\\d{3,4}")) return fail(mCvc, "Invalid CVC");
        int month = Integer.parseInt(expiry.group(1));
        int year = 2000 + Integer.parseInt(expiry.group(2));
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) return fail(mExpiry, "Invalid expiry date");
        return new Card(number, month, year, cvc);
    }

    /** Marks the field that fails its check; no card is given. */
    private static Card fail(EditText field, String error) {
        field.setError(error);
        return null;
    }

    public void clear() {
        mNumber.setText("");
        mExpiry.setText("");
        mCvc.setText("");
    }

    private static boolean isLuhnValid(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
