/*
 * Stand-in for Twitter's Android sign-in kit (not served here, and sign-in services are not
 * rebuilt): only the members LoginFragment calls. No Twitter screen or server is involved. A tap on
 * TwitterLoginButton answers "cancel" (failure) unless the default SharedPreferences name a
 * signed-in account with the keys TwitterLoginButton.PREF_USER_ID (digits), PREF_AUTH_TOKEN and
 * PREF_AUTH_SECRET; then that account becomes the active session and the callback gets success.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * A tap first runs the listener the host set, then signs in; the answer reaches the callback on
 * the main thread.
 */
public class TwitterLoginButton extends Button {
    public static final String PREF_USER_ID = "twitter_user_id";
    public static final String PREF_AUTH_TOKEN = "twitter_auth_token";
    public static final String PREF_AUTH_SECRET = "twitter_auth_secret";

    private Callback<TwitterSession> callback;
    private OnClickListener hostListener;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostListener != null) {
                    hostListener.onClick(v);
                }
                logIn();
            }
        });
    }

    /** Keeps the host's listener beside the button's own sign-in. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        hostListener = listener;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** The stand-in opens no sign-in screen, so no result comes back to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void logIn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String userId = prefs.getString(PREF_USER_ID, "");
        final String token = prefs.getString(PREF_AUTH_TOKEN, "");
        final String secret = prefs.getString(PREF_AUTH_SECRET, "");
        final Callback<TwitterSession> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) {
                    return;
                }
                if (!userId.matches("[0-9]{1,18}") || TextUtils.isEmpty(token)) {
                    cb.failure(new TwitterException("Sign-in cancelled"));
                    return;
                }
                TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret), Long.parseLong(userId));
                Twitter.getSessionManager().setActiveSession(session);
                cb.success(new Result<>(session));
            }
        });
    }
}
