// Stands in for Firebase Auth's FirebaseUser (firebase-auth): an account of the in-memory sign-in
// service. It is given no names; only Google and Facebook accounts have a (blank) photo.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser implements UserInfo {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    final String email;
    final String facebookId;
    final List<String> providers = new ArrayList<>();
    String password;

    FirebaseUser(String email, String facebookId) {
        this.email = email;
        this.facebookId = facebookId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    /** A Facebook or Google account has a picture, as on the real service; here it is empty. */
    public Uri getPhotoUrl() {
        return facebookId != null || providers.contains(GoogleAuthProvider.PROVIDER_ID) ? Uri.EMPTY : null;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        for (String provider : providers) data.add(() -> provider);
        return data;
    }

    /** No mail is sent, so only Google and Facebook accounts count as verified. */
    public boolean isEmailVerified() {
        return providers.size() > (providers.contains(EmailAuthProvider.PROVIDER_ID) ? 1 : 0);
    }

    /**
     * forceRefresh is ignored, and each call gives a new random UUID; Firebase returns a signed ID
     * token, which it caches until the token nears expiry or a refresh is forced.
     */
    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(UUID.randomUUID().toString()));
    }

    /**
     * No recent sign-in is required here, whereas Firebase refuses this call with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
     */
    public Task<Void> updatePassword(String password) {
        try {
            FirebaseAuth.checkPassword(password);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        this.password = password;
        if (!providers.contains(EmailAuthProvider.PROVIDER_ID)) providers.add(EmailAuthProvider.PROVIDER_ID);
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            if (FirebaseAuth.getInstance().account(credential) != this) {
                throw new FirebaseAuthInvalidUserException("The supplied credentials do not correspond to the previously signed in user.");
            }
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }
}
