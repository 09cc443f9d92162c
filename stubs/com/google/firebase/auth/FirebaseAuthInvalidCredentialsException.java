// Stands in for Firebase Auth's FirebaseAuthInvalidCredentialsException (firebase-auth).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
