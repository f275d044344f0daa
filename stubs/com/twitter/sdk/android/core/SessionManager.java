/*
 * Stand-in for Twitter's Android sign-in kit (not served here, and sign-in services are not
 * rebuilt): only the members LoginFragment calls. No Twitter screen or server is involved. A tap on
 * TwitterLoginButton answers "cancel" (failure) unless the default SharedPreferences name a
 * signed-in account with the keys TwitterLoginButton.PREF_USER_ID (digits), PREF_AUTH_TOKEN and
 * PREF_AUTH_SECRET; then that account becomes the active session and the callback gets success.
 */
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }
}
