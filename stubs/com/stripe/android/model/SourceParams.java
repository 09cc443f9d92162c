// Stands in for the Stripe Android SDK's SourceParams: the form fields of a card source.
package com.stripe.android.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class SourceParams {

    private final Map<String, String> mParams = new LinkedHashMap<>();

    public static SourceParams createCardParams(Card card) {
        SourceParams params = new SourceParams();
        params.mParams.put("type", "card");
        params.mParams.put("card[number]", card.getNumber());
        params.mParams.put("card[exp_month]", String.valueOf(card.getExpMonth()));
        params.mParams.put("card[exp_year]", String.valueOf(card.getExpYear()));
        params.mParams.put("card[cvc]", card.getCVC());
        return params;
    }

    /**
     * The keys are flat form keys here; the SDK's map nests the card fields in a map under "card".
     */
    public Map<String, String> toParamMap() {
        return mParams;
    }
}
