// Stands in for the Stripe Android SDK's Stripe client: makes card sources on the Stripe API at
// the system property "stripe.api.url" (default Stripe's own), here the Stripe stand-in server.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Stripe {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public Stripe(Context context) {
    }

    /**
     * Failures come as IOException here, where the SDK throws StripeException subclasses such as
     * InvalidRequestException.
     */
    public Source createSourceSynchronous(SourceParams params, String publishableKey) throws IOException {
        try {
            return Source.fromJson(execute("POST", "sources", params.toParamMap(), publishableKey));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Sends a form-encoded request with the key as bearer; a Stripe error becomes an IOException. */
    static JSONObject execute(String method, String path, Map<String, String> form, String key) throws IOException, JSONException {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) body.add(e.getKey(), e.getValue());
        }
        // No Stripe-Version header is sent, unlike the SDK, so the API answers in the account's
        // default version.
        Request request = new Request.Builder()
                .url(System.getProperty("stripe.api.url", "https://api.stripe.com/v1/") + path)
                .header("Authorization", "Bearer " + key)
                .method(method, "GET".equals(method) ? null : body.build())
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            if (!response.isSuccessful()) throw new IOException(json.getJSONObject("error").getString("message"));
            return json;
        }
    }
}
