// Stands in for Firebase Auth's FacebookAuthProvider (firebase-auth): the access token is the
// Facebook user id.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, null);
    }
}
