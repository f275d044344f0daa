/*
 * Stand-in for Facebook's Android sign-in SDK (sign-in services are not rebuilt here): only the
 * members LoginFragment calls. No Facebook screen or server is involved. A sign-in answers "cancel"
 * unless the default SharedPreferences name a signed-in account with the keys
 * LoginManager.PREF_USER_ID, PREF_USER_NAME and PREF_ACCESS_TOKEN; then it answers success with
 * that account, and the "/me" graph request answers its id and name.
 */
package com.facebook;

import android.content.Intent;

/**
 * The stand-in's LoginManager answers through the registered callback directly and opens no
 * sign-in screen, so no activity result belongs to it.
 */
public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
