// Stand-in for Google+'s Plus entry point (play-services-plus): AccountApi names the signed-in
// Google account; API is the Api a GoogleApiClient is built with to use it.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api<PlusOptions> API = new Api<>();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class PlusOptions {
    }

    public static final class Account {
        /** The signed-in account's email, or null when none is signed in. */
        public String getAccountName(GoogleApiClient client) {
            // The client need not be connected or built with API, which the real method requires.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
            return account == null ? null : account.getEmail();
        }
    }
}
