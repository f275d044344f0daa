/*
 * Android service that gives the sync framework the binder of one KidWatchSyncAdapter, shared by
 * the whole process.
 */
package com.cyrero.kidswatch.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class KidWatchSyncService extends Service {
	private static final String TAG = "KidWatchSyncService";
	private static final Object sSyncAdapterLock = new Object();
	private static KidWatchSyncAdapter kidWatchSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The lock and static field ensure only one adapter is built, even if service instances
		// are created again or concurrently; later onCreate calls reuse it.
		synchronized (sSyncAdapterLock) {
			if (kidWatchSyncAdapter == null) {
				kidWatchSyncAdapter = new KidWatchSyncAdapter(getApplicationContext(), true);
			}
		}
		Log.e(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service lifecycle calls onCreate before onBind, so the adapter exists by the time
		// this runs.
		return kidWatchSyncAdapter.getSyncAdapterBinder();
	}
}
