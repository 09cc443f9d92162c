// Stand-in for the Facebook SDK's AccessToken (facebook-core). Convention shared with the Firebase
// Auth stand-in: the token string is the Facebook user id. The token also carries the profile
// fields the login result gave, which the Graph "me" request answers with.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    /**
     * Kept in memory only; the SDK also caches the current token across launches.
     */
    private static AccessToken current;
    private final String userId;
    final JSONObject profile;

    public AccessToken(String userId, JSONObject profile) {
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
