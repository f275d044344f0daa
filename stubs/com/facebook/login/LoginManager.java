/*
 * Stand-in for Facebook's Android sign-in SDK (sign-in services are not rebuilt here): only the
 * members LoginFragment calls. No Facebook screen or server is involved. A sign-in answers "cancel"
 * unless the default SharedPreferences name a signed-in account with the keys
 * LoginManager.PREF_USER_ID, PREF_USER_NAME and PREF_ACCESS_TOKEN; then it answers success with
 * that account, and the "/me" graph request answers its id and name.
 */
package com.facebook.login;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    public static final String PREF_USER_ID = "facebook_user_id";
    public static final String PREF_USER_NAME = "facebook_user_name";
    public static final String PREF_ACCESS_TOKEN = "facebook_access_token";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers on the main thread: success with the account the preferences name, else cancel.
     */
    public void logInWithReadPermissions(Fragment fragment, final Collection<String> permissions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        final String userId = prefs.getString(PREF_USER_ID, "");
        final String userName = prefs.getString(PREF_USER_NAME, "");
        final String token = prefs.getString(PREF_ACCESS_TOKEN, "");
        final FacebookCallback<LoginResult> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) {
                    return;
                }
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                    cb.onCancel();
                    return;
                }
                AccessToken accessToken = new AccessToken(token, userId, userName);
                AccessToken.setCurrentAccessToken(accessToken);
                cb.onSuccess(new LoginResult(accessToken, new HashSet<>(permissions)));
            }
        });
    }
}
