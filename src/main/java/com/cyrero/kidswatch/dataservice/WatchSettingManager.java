/*
 * Holds one shared copy of a kid's watch configuration and syncs it with the server through two
 * asynchronous Retrofit calls. getWatchConfig fetches the config, replaces the cached object,
 * merges the response's feature and language lists into it and marks it valid. setWatchConfig
 * sends the cached object back and refuses to run while it is not valid, and only the fetch
 * success handler in this class marks it valid. Callers edit the object returned by the
 * no-argument getWatchConfig, then call setWatchConfig to upload those edits, with results
 * reaching them only through their callback objects.
 */
package com.cyrero.kidswatch.dataservice;

import android.content.Context;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.SetWatchConfigRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetWatchConfigResponse;
import com.cyrero.kidswatch.type.WatchConfig;

import java.util.ArrayList;

import retrofit.client.Response;

public class WatchSettingManager {

    /**
     * Set to the kid id of the last upload that succeeded.
     */
    private String mKidIdWear = null;
    /**
     * Default config used until a fetch succeeds; the fetch replaces this object rather than
     * updating it, so references taken earlier keep pointing at the old one.
     */
    private WatchConfig mWatchconfig = new WatchConfig(5, "normal",
            false,
            new ArrayList<>(2),
            false,
            new ArrayList<>(),
            false);

    private final static String TAG = "WatchSettingManager";
    /**
     * Created lazily by getInstance, which is synchronized, so concurrent first calls still end up
     * with a single instance.
     */
    public static WatchSettingManager sWatchSettingManager;

    /**
     * Reply interface for the fetch; this class does not read the boolean that doFail returns.
     */
    public static interface WatchSettingCallback {
        boolean doFail();

        void doSuccess(WatchConfig config);
    }

    /**
     * Becomes true after the first successful upload and is never reset in this class.
     */
    private boolean mFirstSync = false;

    private WatchSettingManager() {}

    public static synchronized WatchSettingManager getInstance() {

        if (sWatchSettingManager == null) {
            sWatchSettingManager = new WatchSettingManager();
        }
        return sWatchSettingManager;
    }

    /**
     * Returns the live cached object, not a copy, so changes made to it are what setWatchConfig
     * later sends.
     */
    public WatchConfig getWatchConfig() {
        return mWatchconfig;
    }


    /**
     * Sends kidId with the app's current access token; context and progressMessage go to
     * HttpResponseCallback. On success the cached config is swapped and checked before doSuccess,
     * and a null callback is allowed on every path.
     */
    public void getWatchConfig(final String kidId, final Context context,
                               String progressMessage,
                               final WatchSettingCallback callback) {
        // Invoke the generated Retrofit API to send the HTTP request and handle the callback
        HttpClient.get().getWatchConfig(kidId,
                KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetWatchConfigResponse>(context, progressMessage) {


                    @Override
                    public void DoAfterSuccess(GetWatchConfigResponse response) {
                        mWatchconfig = response.getConfig();
                        // Features and languages arrive as separate fields of the response rather
                        // than inside its config, so they are copied onto the new object here.
                        mWatchconfig.setFeatures(response.features);
                        mWatchconfig.setLanguages(response.languages);
                        // This is the flag setWatchConfig checks before it will upload.
                        mWatchconfig.setValid(true);

                        // Runs the two null checks on the new object before any caller receives
                        // it.
                        makeSureNotNull();
                        if (callback != null) {
                            callback.doSuccess(mWatchconfig);
                        }
                    }

                    @Override
                    public void DoAfterFailure() {
                        if (callback != null) {
                            callback.doFail();
                        }
                    }

                    /**
                     * Error code 6 skips the parent handling; the callback is told of the
                     * failure in every case.
                     */
                    @Override
                    public void handleErrorResponseMessage(int statusErrorCode, Response failResponse) {
                        if (statusErrorCode != 6) {
                            super.handleErrorResponseMessage(statusErrorCode, failResponse);
                        }


                        if (callback != null) {
                            callback.doFail();
                        }


                    }
                });

    }

    /**
     * Uploads the cached config for kidId; when the config is not valid it logs and fails at once
     * without sending a request.
     */
    public void setWatchConfig(final String kidId, final Context context, String progressMessage, final DataManagerCallback callback) {

        if (!mWatchconfig.isValid()) {
            Log.e(TAG, "set watch config before get the watch config.");
            if (callback != null) {
                callback.doFail();
            }
            return;
        }
        Log.v(TAG, "mWatchconfig timezone = " + mWatchconfig.getTimezone());

        SetWatchConfigRequestBody body = new SetWatchConfigRequestBody(kidId,
                mWatchconfig,
                KidsWatchApp.getInstance().getAccessToken());

        // Invoke the generated Retrofit API to send the HTTP request and handle the callback
        HttpClient.get().setWatchConfig(body, new HttpResponseCallback<BaseResponse>(context, progressMessage) {
            @Override
            public void DoAfterSuccess(BaseResponse response) {
                if (!mFirstSync) {
                    mFirstSync = true;
                }

                mKidIdWear = kidId;

                if (callback != null) {
                    callback.doSuccess();
                }


            }

            @Override
            public void DoAfterFailure() {
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void handleErrorResponseMessage(int statusErrorCode, Response failResponse) {
                // Unlike the fetch, every error code goes through the parent handling before the
                // callback is told of the failure.
                super.handleErrorResponseMessage(statusErrorCode, failResponse);
                if (callback != null) {
                    callback.doFail();
                }
            }
        });

    }

    /**
     * Calls both checks on the current config and discards their boolean results.
     */
    private void makeSureNotNull() {
        mWatchconfig.isSleepTimeArrayNull();
        mWatchconfig.isMuteTimeArrayNull();
    }

}
