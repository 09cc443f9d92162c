// Stands in for Firebase Auth's UserInfo (firebase-auth): one provider of an account.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
