// Stand-in for Play services' GoogleAuthUtil (play-services-auth-base): a token only for the
// signed-in Google account; as with id tokens, the token is the account's email.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Only this process's sign-in counts; the real method serves any account on the device.
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("BadUsername: " + accountName + " is not signed in");
        }
        return account.getIdToken();
    }
}
