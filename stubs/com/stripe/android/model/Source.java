// Stands in for the Stripe Android SDK's Source: id, type, client secret and, for a card source,
// its SourceCardData, read from the Stripe API's JSON.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Source {

    private String mId;
    private String mType;
    private String mClientSecret;
    private SourceCardData mSourceTypeModel;

    public static Source fromJson(JSONObject json) throws JSONException {
        Source source = new Source();
        source.mId = json.getString("id");
        source.mType = json.getString("type");
        // A missing client_secret fails the parse here, where the SDK leaves the field null.
        source.mClientSecret = json.getString("client_secret");
        if ("card".equals(source.mType)) source.mSourceTypeModel = SourceCardData.fromJson(json.getJSONObject("card"));
        return source;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public Object getSourceTypeModel() {
        return mSourceTypeModel;
    }
}
