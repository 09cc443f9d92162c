// Stand-in for Google sign-in's GoogleSignInApi (play-services-auth). The sign-in Intent is a plain
// Intent with our own action; the run answers it with a result Intent whose extras (the keys
// below) hold the chosen account. No email extra means the sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GIVEN_NAME = "given_name";
    public static final String EXTRA_FAMILY_NAME = "family_name";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** A successful result also makes its account the signed-in one. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null && data.getStringExtra(EXTRA_EMAIL) != null) {
            account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_GIVEN_NAME), data.getStringExtra(EXTRA_FAMILY_NAME));
            GoogleSignIn.account = account;
        }
        return new GoogleSignInResult(account);
    }
}
