// Stands in for Firebase Auth's FirebaseAuthInvalidUserException (firebase-auth).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
