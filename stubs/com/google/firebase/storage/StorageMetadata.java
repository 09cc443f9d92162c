// Stands in for Firebase Storage's StorageMetadata (firebase-storage). The stored files keep no
// metadata.
package com.google.firebase.storage;

public class StorageMetadata {

    public static class Builder {
        public Builder setContentType(String contentType) {
            // The content type is ignored here, unlike Firebase, which stores it with the object.
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
