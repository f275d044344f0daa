/*
 * Stand-in for Facebook's Android sign-in SDK (sign-in services are not rebuilt here): only the
 * members LoginFragment calls. No Facebook screen or server is involved. A sign-in answers "cancel"
 * unless the default SharedPreferences name a signed-in account with the keys
 * LoginManager.PREF_USER_ID, PREF_USER_NAME and PREF_ACCESS_TOKEN; then it answers success with
 * that account, and the "/me" graph request answers its id and name.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers only "/me": the id and name of the request's access token (an empty object without a
 * token or for any other path), on the main thread.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        final JSONObject json = new JSONObject();
        if (accessToken != null && "/me".equals(graphPath)) {
            try {
                json.put("id", accessToken.getUserId());
                json.put("name", accessToken.userName);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new GraphResponse(json));
                }
            }
        });
    }
}
