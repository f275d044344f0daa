/*
 * Pushes the messaging token kept in default shared preferences under "token" to the server as
 * this device's id, along with the app's access token. MyFirebaseMessagingService.onNewToken
 * writes that preference. onHandleIntent runs on the IntentService worker thread. It starts the
 * request and records in "sentTokenToServer" whether a token was there to send. It then fires a
 * local "registrationComplete" broadcast on either branch. When the server reports success, the
 * callback copies the token onto the first account of the sync account type as "device_token".
 */
package com.cyrero.kidswatch.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.SetDeviceIDRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;

import java.io.IOException;

public class GcmRegisterService extends IntentService {
    private static final String TAG = "MyFirebaseMessagingServ";
    private static final String[] TOPICS = {"global"};

    public GcmRegisterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default means no token has been stored yet; TextUtils.isEmpty covers that case,
        // and the else branch records false.
        String token = sharedPreferences.getString("token","");
        if (!TextUtils.isEmpty(token)) {
            Log.d(TAG, "GCM Registration Token available");
            sendRegistrationToServer(token);
            // The flag is written as soon as the request is issued, before its asynchronous reply
            // arrives, so it says a token was sent, not that the server accepted it.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } else {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) throws IOException {
    }

    private void sendRegistrationToServer(final String token) {
        HttpClient.get().setDeviceID(new SetDeviceIDRequestBody(token,
                KidsWatchApp.getInstance().getAccessToken(), false), new HttpResponseCallback<BaseResponse>(getApplicationContext(),
                GcmRegisterService.class.getSimpleName()) {
            @Override
            public void DoAfterSuccess(BaseResponse object) {
                // store the registered token on the first sync account
                AccountManager accountManager = (AccountManager) GcmRegisterService.this.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] accounts;
                accounts = accountManager.getAccountsByType(GcmRegisterService.this.getString(R.string.sync_account_type));
                // With no account of that type the token is not kept on any account; with several,
                // only the first one returned gets it.
                if (accounts.length > 0) {
                    accountManager.setUserData(accounts[0], "device_token", token);
                }
            }

            @Override
            public void DoAfterFailure() {
            }
        });

    }

}
