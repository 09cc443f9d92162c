// Stands in for Firebase Realtime Database's DatabaseError (firebase-database). The in-memory
// database never fails by itself, so errors come only from fromException.
package com.google.firebase.database;

/**
 * Unlike Firebase's DatabaseError, this class has no error code or details, so there is no getCode
 * and no getDetails.
 */
public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n" + e.getMessage());
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
