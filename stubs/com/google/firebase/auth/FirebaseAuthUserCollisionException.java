// Stands in for Firebase Auth's FirebaseAuthUserCollisionException (firebase-auth).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
