// Stands in for Firebase Auth's AuthCredential (firebase-auth): the provider and what it vouches
// for (see FirebaseAuth for what each provider's token is).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;
    final String password;

    AuthCredential(String provider, String token, String password) {
        this.provider = provider;
        this.token = token;
        this.password = password;
    }
}
