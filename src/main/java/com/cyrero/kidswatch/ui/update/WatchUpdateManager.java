/*
 * Coordinates watch firmware updates for the currently selected kid: it asks the server for
 * version info and upgrade status, sends upgrade requests, and passes each outcome to a callback
 * supplied by the caller. It also stores a per-kid auto-check flag in the local settings content
 * provider and a last-check timestamp in the default shared preferences. AutoCheckVersion combines
 * these. When auto-check is on and an hour has passed since the stored time, it records the new
 * time and checks the version. If a new version exists, it shows a download prompt whose confirm
 * button opens UpdateActivity and clears the timestamp. The shared instance keeps the last
 * upgrade-status result for getStatusResponse.
 */
package com.cyrero.kidswatch.ui.update;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.WatchUpgradeRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUpgradeStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVersionResponse;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;

import java.util.Date;

import retrofit.client.Response;

/**
 * Manager of Watch update, all methods which is relative to update should be called in the class.
 *
 * */

public class WatchUpdateManager {

    private static final String TAG = "WatchUpdateManager";

    /**
     * Intent extra key, set to true when opening UpdateActivity from the download prompt
     */
    public static final String WATCH_DOWNLOAD_FW = "WatchDownloadFirmware";

    /**
     * Created lazily by getInstance() and shared for the life of the process (tests reset it).
     */
    static WatchUpdateManager sWatchUpdate;

    /**
     * Holds the latest successful result of getUpdateStatus. It is null until the first success
     * and is not cleared on failure, so a later failure leaves the previous status readable.
     */
    private GetUpgradeStatusResponse mStatusResponse = null;

    /**
     * Settings key under which the auto-check flag is stored for each kid in the local setting
     * provider.
     */
    private static String AUTO_CHECK_VERSION = "AutoCheckVersion";

    /**
     * Application context taken from the app singleton when the instance is built, and passed to
     * every HTTP response callback.
     */
    private Context mContext = KidsWatchApp.getInstance().getApplicationContext();

    /**
     * Builds the instance on the first call and returns that same instance afterwards.
     */
    public static WatchUpdateManager getInstance() {
        if (sWatchUpdate == null) {
            sWatchUpdate = new WatchUpdateManager();
        }
        return sWatchUpdate;
    }

    public void checkWatchNewVersion(final String tag, final WatchUpdateCallback callback) {
        // The kid id is captured now so each response handler can compare it with the current kid
        // when the reply arrives. If the user switched kids in the meantime, the reply is dropped
        // without calling the callback.
        final String kidId = DataManager.getInstance().getCurrentKidId();
        kidItem info = DataManager.getInstance().getCurrentKidInfo();
        // Only the kid's admin account may check, and the comparison ignores case. Any other
        // account returns here without calling the callback, so the caller gets neither doSuccess
        // nor doFail.
        if (!info.admin.equalsIgnoreCase(KidsWatchApp.getInstance().getCurrentUserID())) {
            Log.e(TAG, "the account is not admin of kid " + info.nickname);
            return;
        }
        HttpClient.get().getWatchVersionInfo(kidId, KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetVersionResponse>(mContext, tag) {

            @Override
            public void DoAfterSuccess(GetVersionResponse result) {
                if (!kidId.equals(DataManager.getInstance().getCurrentKidId())){
                    return;
                }

                if (callback != null) {
                    callback.doSuccess(result);
                }
            }

            @Override
            public void handleErrorResponseMessage(int messageCode, Response response) {
                if (!kidId.equals(DataManager.getInstance().getCurrentKidId())){
                    return;
                }

                super.handleErrorResponseMessage(messageCode, response);
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                if (!kidId.equals(DataManager.getInstance().getCurrentKidId())){
                    return;
                }
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Unlike checkWatchNewVersion, this method has no admin check and no kid-switch guard. The
     * result is stored in mStatusResponse rather than handed to the callback, so callers read it
     * through getStatusResponse after doSuccess.
     */
    public void getUpdateStatus(final String tag, final DataManagerCallback callback) {
        HttpClient.get().getUpgradeStatus(DataManager.getInstance().getCurrentKidId(), KidsWatchApp.getInstance().getAccessToken(), new HttpResponseCallback<GetUpgradeStatusResponse>(mContext, tag) {
            @Override
            public void DoAfterSuccess(GetUpgradeStatusResponse result) {
                mStatusResponse = result;
                if (callback != null) {
                    callback.doSuccess();
                }
            }

            @Override
            public void handleErrorResponseMessage(int messageCode, Response response) {
                super.handleErrorResponseMessage(messageCode, response);
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                if (callback != null) {
                    callback.doFail();
                }
            }
        });
    }

    /**
     * Sends an upgrade request for the current kid's watch to the server.
     *
     */
    public void upgradeWatch(boolean force, String tag, final DataManagerCallback callback) {

        // The kid id is read when the method is called and sent together with the force flag and
        // the access token.
        WatchUpgradeRequestBody body = new WatchUpgradeRequestBody(DataManager.getInstance().getCurrentKidId(), force, KidsWatchApp.getInstance().getAccessToken());

        HttpClient.get().upgradeWatch(body, new HttpResponseCallback<BaseResponse>(mContext, tag) {
            @Override
            public void DoAfterSuccess(BaseResponse result) {
                if (callback != null) {
                    callback.doSuccess();
                }
            }

            @Override
            public void handleErrorResponseMessage(int messageCode, Response response) {
                super.handleErrorResponseMessage(messageCode, response);
                if (callback != null) {
                    callback.doFail();
                }
            }

            @Override
            public void DoAfterFailure() {
                if (callback != null) {
                    callback.doFail();
                }
            }
        });

    }

    /**
     * doFail returns a boolean, but this class ignores that value when it calls doFail.
     */
    public interface WatchUpdateCallback {
        void doSuccess(GetVersionResponse response);

        boolean doFail();
    }

    public GetUpgradeStatusResponse getStatusResponse() {
        return mStatusResponse;
    }

    /**
     * Defaults to true: with no cursor, no row, or a failed query, auto-check counts as enabled.
     * The stored value is a string parsed by Boolean.parseBoolean, so "TRUE" reads as true while
     * "yes" or "1" read as false.
     */
    public static boolean isAutoCheck(String kidId) {
        Uri uri = KidWatchDataContract.LocalSettingEntry.buildUriFromKidIdAndKey(
                kidId, AUTO_CHECK_VERSION);
        ContentResolver cr = KidsWatchApp.getInstance().getContentResolver();
        boolean ret = true;
        try {
            Cursor cursor = cr.query(uri, null, null,
                null, null);
            if (cursor == null) {
                return ret;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int valueIndex = cursor.getColumnIndexOrThrow("value");
                ret = Boolean.parseBoolean(cursor.getString(valueIndex));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Works as an upsert. It first queries for a row with this kid and key, then either updates
     * that row's value or inserts a new row with key, kid_id and value. If the query throws, exist
     * stays false and the code inserts. Errors from update or insert are printed and swallowed, so
     * the caller is not told about a failed write.
     */
    public static void setAutoCheck(boolean isAuto, String kidId) {
        Uri uri = KidWatchDataContract.LocalSettingEntry.CONTENT_URI;
        ContentResolver cr = KidsWatchApp.getInstance().getContentResolver();
        Uri queryEntriesUri = KidWatchDataContract.LocalSettingEntry.buildUriFromKidIdAndKey(kidId, AUTO_CHECK_VERSION);
        boolean exist = false;
        try {
            Cursor cursor = cr.query(queryEntriesUri, null, null, null, null);
            if (cursor != null) {
                exist = cursor.getCount() > 0;
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exist) {
            ContentValues initialValues = new ContentValues(1);
            initialValues.put("value", String.valueOf(isAuto));
            // The order matches the selection "key=? AND kid_id=?": the key comes first and the
            // kid id second.
            String[] selectionArgs = {AUTO_CHECK_VERSION, kidId};
            try {
                cr.update(uri, initialValues,
                        "key=? AND kid_id=?", selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ContentValues initialValues = new ContentValues(3);
            initialValues.put("key", AUTO_CHECK_VERSION);
            initialValues.put("kid_id", kidId);
            initialValues.put("value", String.valueOf(isAuto));
            try {
                cr.insert(uri, initialValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns defaultCheckTime both when ctx is null and when no timestamp has been stored yet.
     */
    public static long getLastCheckTimeStamp(Context ctx, long defaultCheckTime) {
        if (ctx == null) {
            Log.e(TAG, "context is null");
            return defaultCheckTime;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        long oldCheckVersionTime = preferences.getLong("CheckVersionTime", defaultCheckTime);
        Log.e(TAG, "last check timestamp " + oldCheckVersionTime + ",  default timestamp " + defaultCheckTime);
        return oldCheckVersionTime;
    }

    public static void setLastCheckTimeStamp(Context ctx, long timeStamp) {
        if (ctx == null) {
            Log.e(TAG, "context is null");
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = preferences.edit();
        Log.e(TAG, "put check version time " + timeStamp);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so an immediate getLastCheckTimeStamp already sees the new value.
        edit.putLong("CheckVersionTime", timeStamp).apply();
    }

    public static void clearLastCheckTimeStamp(Context ctx) {
        if (ctx == null) {
            Log.e(TAG, "context is null");
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = preferences.edit();
        Log.e(TAG, "clear last check timestamp checking for watch version ");
        // With the key removed, the next read returns the caller's default. AutoCheckVersion
        // passes 0, so the hourly limit does not block the next check.
        edit.remove("CheckVersionTime").apply();
    }



    public static void AutoCheckVersion(final Context context, WatchConfig config) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (isAutoCheck(DataManager.getInstance().getCurrentKidId())) {
            Date date = new Date();
            // The default of 0 means a first-ever check always passes the one-hour limit.
            long oldCheckTime = getLastCheckTimeStamp(context, 0);
            long now = date.getTime();
            // One hour is 60 * 60 * 1000 = 3,600,000 ms. Example: with a last check at 1,000,000,
            // next is 4,600,000. A call at 2,000,000 returns early, while a call at 5,000,000 goes
            // ahead.
            long next = oldCheckTime + 60 * 60 * 1000;
            if (now < next) {
                Log.e(TAG, "user has already cancel download prompt with 1 hours , current "
                    + date.getTime() + " next " + next);
                return;
            }

            // The time is saved before the request is sent, so a failed or dropped check still
            // blocks another attempt for an hour.
            setLastCheckTimeStamp(context, date.getTime());

            WatchUpdateManager.getInstance().checkWatchNewVersion(TAG,
                new WatchUpdateManager.WatchUpdateCallback() {

                    @Override
                    public void doSuccess(GetVersionResponse result) {
                        // A null new_version means no update is available, and no dialog is shown.
                        if (result.new_version != null) {
                            PromptDialog.getInstance(context).showDownloadDialog(context.getString(R.string.watch_s_update), context.getString(R.string.new_watch_download_message), new PromptDialog.OnBtnClickedCallback() {

                                @Override
                                public void onBtnClicked(int which) {
                                    // Button index 0 opens the download screen with
                                    // WATCH_DOWNLOAD_FW set to true; any other index does nothing
                                    // here.
                                    if (which == 0) {
                                        Intent intent = new Intent(context, UpdateActivity.class);
                                        intent.putExtra(WATCH_DOWNLOAD_FW, true);
                                        context.startActivity(intent);
                                        //when start download activity, reset check time to 0
                                        WatchUpdateManager.clearLastCheckTimeStamp(context);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public boolean doFail() {
                        // Check failures are ignored on the auto-check path.
                        return false;
                    }
                });
        }
    }

}
