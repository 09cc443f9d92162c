// Stands in for the Stripe Android SDK's Customer: its default source and its sources, read from
// the Stripe API's JSON.
package com.stripe.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Customer {

    private String mDefaultSource;
    private final List<CustomerSource> mSources = new ArrayList<>();

    public static Customer fromJson(JSONObject json) throws JSONException {
        Customer customer = new Customer();
        customer.mDefaultSource = json.isNull("default_source") ? null : json.getString("default_source");
        JSONArray data = json.getJSONObject("sources").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) customer.mSources.add(new CustomerSource(Source.fromJson(data.getJSONObject(i))));
        return customer;
    }

    public String getDefaultSource() {
        return mDefaultSource;
    }

    public CustomerSource getSourceById(String sourceId) {
        for (CustomerSource source : mSources) {
            if (source.asSource().getId().equals(sourceId)) return source;
        }
        return null;
    }
}
