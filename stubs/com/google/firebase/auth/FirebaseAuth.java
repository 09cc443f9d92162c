// Stands in for Firebase Auth's FirebaseAuth (firebase-auth): a sign-in service holding its
// accounts in memory for the life of the process. Credentials: a Google id token is the account's
// email; a Facebook access token is the Facebook user id. Listeners run on the main looper.
package com.google.firebase.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private final List<FirebaseUser> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Forgets the accounts, the signed-in user and the listeners, e.g. between tests. */
    public static void reset() {
        INSTANCE.accounts.clear();
        INSTANCE.listeners.clear();
        INSTANCE.currentUser = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setUser(null);
    }

    /**
     * Every task from this class is already complete on return, failed or not; the real ones
     * finish later.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            // A null email or password throws NullPointerException here, where the real method
            // throws IllegalArgumentException for null or empty strings.
            checkEmail(email);
            checkPassword(password);
            if (find(email) != null) throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        FirebaseUser user = new FirebaseUser(email, null);
        user.password = password;
        user.providers.add(EmailAuthProvider.PROVIDER_ID);
        accounts.add(user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            return signIn(account(credential));
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        try {
            checkEmail(email);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        FirebaseUser user = find(email);
        return Tasks.forResult(new ProviderQueryResult(user == null ? new ArrayList<>() : new ArrayList<>(user.providers)));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        // Only checks that an account exists: no mail goes out, and a null or badly formatted
        // email fails as no user.
        return find(email) != null ? Tasks.forResult(null) : Tasks.forException(new FirebaseAuthInvalidUserException(NO_USER));
    }

    /** The account the credential signs in to; a new Google or Facebook user gets one made. */
    FirebaseUser account(AuthCredential credential) throws FirebaseAuthException {
        if (credential.provider.equals(EmailAuthProvider.PROVIDER_ID)) {
            FirebaseUser user = find(credential.token);
            if (user == null) throw new FirebaseAuthInvalidUserException(NO_USER);
            // Accounts made through Google or Facebook hold no password, so email sign-in to them
            // always fails here.
            if (!credential.password.equals(user.password)) throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
            return user;
        }
        if (TextUtils.isEmpty(credential.token)) throw new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed or has expired.");
        boolean google = credential.provider.equals(GoogleAuthProvider.PROVIDER_ID);
        FirebaseUser user = google ? find(credential.token) : null;
        for (FirebaseUser account : accounts) if (!google && credential.token.equals(account.facebookId)) user = account;
        if (user == null) accounts.add(user = new FirebaseUser(google ? credential.token : facebookEmail(credential.token), google ? null : credential.token));
        if (!user.providers.contains(credential.provider)) user.providers.add(credential.provider);
        return user;
    }

    /** Like the real service, a new Facebook account takes the email of the user's Facebook profile. */
    private static String facebookEmail(String facebookId) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !facebookId.equals(token.getUserId())) return null;
        GraphRequest me = GraphRequest.newMeRequest(token, null);
        Bundle fields = new Bundle();
        fields.putString("fields", "email");
        me.setParameters(fields);
        return me.executeAndWait().getJSONObject().optString("email", null);
    }

    static void checkPassword(String password) throws FirebaseAuthWeakPasswordException {
        if (password.length() < 6) throw new FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
    }

    private FirebaseUser find(String email) {
        for (FirebaseUser user : accounts) if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        setUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) post(listener);
    }

    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
