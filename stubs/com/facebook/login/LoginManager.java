// Stand-in for the Facebook SDK's LoginManager (facebook-login). The login Intent is a plain
// Intent with our own action, started for REQUEST_CODE; the run answers it with a result Intent
// whose extras (the keys below) hold the Facebook user id and, optionally, the user's Graph
// profile fields as a JSON object (e.g. {"email":"a@b.example","name":"A B"}).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PROFILE = "profile";
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Clears only the token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Any permission list passes through; the SDK throws a FacebookException when a publish
     * permission is asked for as a read permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (userId == null) {
                callback.onError(new FacebookException("The login result holds no user id"));
            } else {
                String profile = data.getStringExtra(EXTRA_PROFILE);
                try {
                    AccessToken token = new AccessToken(userId, new JSONObject(profile == null ? "{}" : profile));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } catch (JSONException e) {
                    callback.onError(new FacebookException("Bad profile in the login result: " + e.getMessage()));
                }
            }
            return true;
        });
    }
}
