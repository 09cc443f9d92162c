// Stands in for Firebase Storage's FirebaseStorage (firebase-storage): the stored bytes are files
// under the app's cache dir, in firebase-storage/<path>.
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    /** A gs://bucket/path URL names the path; the bucket is not kept. */
    public StorageReference getReferenceFromUrl(String url) {
        // Any URL is taken here; Firebase throws IllegalArgumentException when the bucket is not
        // this instance's.
        return getReference().child(Uri.parse(url).getPath());
    }
}
