// Stands in for Firebase Realtime Database's GenericTypeIndicator (firebase-database): an anonymous
// subclass names the generic type that DataSnapshot.getValue maps into.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
