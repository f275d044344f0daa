/*
 * Stand-in for Facebook's Android sign-in SDK (sign-in services are not rebuilt here): only the
 * members LoginFragment calls. No Facebook screen or server is involved. A sign-in answers "cancel"
 * unless the default SharedPreferences name a signed-in account with the keys
 * LoginManager.PREF_USER_ID, PREF_USER_NAME and PREF_ACCESS_TOKEN; then it answers success with
 * that account, and the "/me" graph request answers its id and name.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    final String userName;

    public AccessToken(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
