// Stands in for Firebase Realtime Database's DatabaseException (firebase-database).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
