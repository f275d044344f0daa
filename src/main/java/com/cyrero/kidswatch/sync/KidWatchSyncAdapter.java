/*
 * Schedules and runs background syncs for an account under the content authority read from
 * resources, and on each run refreshes kid data from the server. configurePeriodicSync first
 * requests an immediate sync, then registers a 30-second periodic sync, turns on automatic sync
 * and logs the periodic and running syncs it finds. onPerformSync runs on the framework's sync
 * thread and checks the app's access token. With a token it asks DataManager to update kid data;
 * without one it removes the periodic sync so the schedule stops.
 */
package com.cyrero.kidswatch.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;

import java.util.Iterator;
import java.util.List;

public class KidWatchSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "KidWatchSync";
	private Context mContext;

    /**
     * Set to true when the framework cancels a sync. It is volatile so that a thread reading it
     * sees the write made on the cancelling thread.
     */
    public static volatile boolean syncCancelFlag = false;

    
    @Override
    public void onSyncCanceled(Thread thread) {
    	// The flag is raised before the superclass interrupts the sync thread, so code that reacts
    	// to the interrupt can already see it.
    	KidWatchSyncAdapter.syncCancelFlag = true;
        super.onSyncCanceled(thread);
    }

	public KidWatchSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}
	static public void configurePeriodicSync(Context context, Account account) {
		syncImmediately(context, account);

		String authority = context.getString(R.string.content_authority);
        // API 19 and up accept a flex window: syncPeriodic(30, 10) asks for a run every 30
        // seconds, allowing it up to 10 seconds early. Older versions get a plain 30-second period
        // with no flex.
        if (Build.VERSION.SDK_INT >= 19) {
            SyncRequest request = new SyncRequest.Builder().
                    syncPeriodic(30, 10).
                    setSyncAdapter(account, authority).
                    setExtras(Bundle.EMPTY).build();
            ContentResolver.requestSync(request);
        } else {
            ContentResolver.addPeriodicSync(
                    account, authority, Bundle.EMPTY, 30);
        }
		// Turns on automatic syncing for this account and authority; onPerformSync sets it again
		// after every run.
		ContentResolver.setSyncAutomatically(account, authority, true);
		List<PeriodicSync> periodicSyncs= ContentResolver.getPeriodicSyncs(account, authority);
		for (PeriodicSync periodicSync:periodicSyncs) {
			Log.e(TAG, "2PeriodicSync "+periodicSync);
		}
		Log.e(TAG, "getSyncAutomatically "+ContentResolver.getSyncAutomatically(account,authority));

		// Logging only: each sync currently in progress is printed with its start time, account
		// and authority.
		Iterator iterator = ContentResolver.getCurrentSyncs().iterator();
		while(iterator.hasNext()) {
			SyncInfo info = (SyncInfo)iterator.next();
			Log.e(TAG, "getCurrentSyncs "+info.startTime+" , "+info.account+", "+info.authority);
		}
	}
    public static void removePeriodicSync(Context context, Account account) {
		String authority = context.getString(R.string.content_authority);
		// removePeriodicSync matches on account, authority and extras, so this empty bundle
		// matches the Bundle.EMPTY extras the periodic sync was added with.
		Bundle extras = new Bundle();
		ContentResolver.removePeriodicSync(account, authority, extras);
	}
	static public void syncImmediately(Context context, Account account) {
		Bundle bundle = new Bundle();
		// Expedited puts the request ahead of queued syncs, and manual lets it run despite the
		// auto-sync setting and any backoff.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		// A null account is only logged; no sync is requested.
		if(account != null) {
			ContentResolver.requestSync(account, context.getString(R.string.content_authority), bundle);

	    } else {
			Log.e(TAG, "syncImmediately: occur account parameter is null.");
        }
	}

	@Override
	public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
		// Kid data is refreshed first, then automatic sync is switched on again for the account.
		updateKidInfoFromServer(account, authority);
		ContentResolver.setSyncAutomatically(account, authority, true);
	}

	public void updateKidInfoFromServer(Account account, final String authority) {
		String token = KidsWatchApp.getInstance().getAccessToken();
		Log.w(TAG, "Sync server updateKidInfoFromServer");
		// An empty or missing token stops the periodic sync for this account instead of calling the
		// server.
		if (token != null && !token.isEmpty()) {
			DataManager.getInstance().updateKidData(false);
        } else {
			Log.w(TAG, "access_token is null, stop periodic sync from server.");
			// After removal, no further scheduled runs happen until configurePeriodicSync
			// registers the periodic sync again.
			removePeriodicSync(mContext, account);
        }
	}
	
}
