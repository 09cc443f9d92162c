// Stands in for Firebase Auth's GoogleAuthProvider (firebase-auth): the id token is the Google
// account's email.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    static final String PROVIDER_ID = "google.com";

    /**
     * accessToken is ignored here, while Firebase accepts a Google credential that has only an
     * access token.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken, null);
    }
}
