/*
 * Android service that returns to the system the binder of a KidWatchAuthenticator, which is
 * created once in the constructor. onCreate and onDestroy only log.
 */
package com.cyrero.kidswatch.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class KidWatchAuthenticatorService extends Service {
	private static final String TAG = "AuthenticatorService";
	private KidWatchAuthenticator mAuthenticator;
	public KidWatchAuthenticatorService() {
		mAuthenticator = new KidWatchAuthenticator(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind to this service instance gets the binder of the same authenticator, because
		// it is built before onCreate runs.
		return mAuthenticator.getIBinder();
	}
}
