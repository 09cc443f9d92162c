// Stands in for the Stripe Android SDK's SourceCardData: the card part of a card source.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceCardData {

    private String mBrand;
    private String mFunding;
    private String mLast4;
    private String mDynamicLast4;

    static SourceCardData fromJson(JSONObject json) throws JSONException {
        SourceCardData data = new SourceCardData();
        // The API's brand string is kept as is; the SDK maps it to names such as "Visa".
        data.mBrand = json.getString("brand");
        data.mFunding = json.getString("funding");
        data.mLast4 = json.getString("last4");
        data.mDynamicLast4 = json.isNull("dynamic_last4") ? null : json.getString("dynamic_last4");
        return data;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getFunding() {
        return mFunding;
    }

    public String getLast4() {
        return mLast4;
    }

    public String getDynamicLast4() {
        return mDynamicLast4;
    }
}
