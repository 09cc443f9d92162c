// Stands in for Firebase Auth's FirebaseAuthException (firebase-auth).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * Takes only a message, while Firebase's FirebaseAuthException also takes an error code that
     * getErrorCode returns.
     */
    FirebaseAuthException(String message) {
        super(message);
    }
}
