// Stand-in for the Facebook SDK's GraphRequest (facebook-core): the "me" request answers, on the
// main looper, with the user id and the asked-for "fields" found in the token's profile.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Posted rather than run at once, so the callback waits for the main looper to be idled;
        // the SDK runs the request on a background task before calling back.
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = executeAndWait();
            callback.onCompleted(response.getJSONObject(), response);
        });
    }

    public GraphResponse executeAndWait() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", token.getUserId());
            String fields = parameters.getString("fields", "name");
            for (String field : fields.split(",")) {
                if (token.profile.has(field.trim())) me.put(field.trim(), token.profile.get(field.trim()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(me);
    }
}
