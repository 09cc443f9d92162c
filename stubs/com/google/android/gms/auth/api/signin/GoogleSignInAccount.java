// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth). Convention shared with
// the Firebase Auth stand-in: the account's id token is its email.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Never null here; real accounts give null unless requestIdToken was set.
     */
    public String getIdToken() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
