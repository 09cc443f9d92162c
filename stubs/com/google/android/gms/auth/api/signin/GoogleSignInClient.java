// Stand-in for Google sign-in's GoogleSignInClient (play-services-auth).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        // Complete on return, where the real sign-out task finishes later.
        return Tasks.forResult(null);
    }
}
