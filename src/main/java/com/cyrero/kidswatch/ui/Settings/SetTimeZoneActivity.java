/*
 * Shows and edits a kid's watch time zone and daylight-saving switch. A zone of -12*3600 seconds
 * (-43200) means automatic mode: the switch shows on, and the manual value and picker are hidden.
 * Any other value is shown as a UTC offset and also kept in a per-kid local content-provider row,
 * so turning automatic mode off can restore it. Every change is written into WatchSettingManager's
 * shared config and pushed by saveWatchConfig, whose success callback redraws both switches from
 * the returned config. The manual zone row opens SelectTimezoneFragment on the back stack.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;
import com.bumptech.glide.Glide;

public class SetTimeZoneActivity extends BaseActivity
        implements View.OnClickListener {
    private static final String TAG = "SetTimeZoneActivity";

    /**
     * Key of the per-kid local-settings row that holds the last manual time zone in seconds.
     */
    private static final String WATCH_TIMEZONE= "WatchTimeZone";
    private static final String WATCH_TZ = "WatchTZ";

    private ImageView mGetTimezoneOnOff, mSummerTimeOnOff;
    private ImageView mBackButton;
    private TextView mTimezoneView, mTitle;
    private RelativeLayout mSwitchGetPhoneTimezone, mSelectTimezone;
    /**
     * Last time zone drawn, as an offset in seconds; it starts at the automatic value -43200.
     */
    private int mTimeZone = -12 * 3600;
    private Toolbar setTimezoneToolbar;
    /**
     * Whether the config allows editing daylight saving; when false the summer-time row is hidden
     * and updateSummerTimeOnOff does nothing.
     */
    private boolean mShowSummerTime = true;
    private String mKidId;
    /**
     * Created on demand and set back to null on hide, so each save shows a new dialog.
     */
    private RefreshDialog mRefreshDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time_zone);

        setTimezoneToolbar = (Toolbar) findViewById(R.id.set_timezone_toolbar);

        setSupportActionBar(setTimezoneToolbar);

        mBackButton = (ImageView) findViewById(R.id.toolbar_back_button);
        mBackButton.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.toolbar_title);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mSelectTimezone = (RelativeLayout) findViewById(R.id.set_time_zone);

        mSwitchGetPhoneTimezone =
                (RelativeLayout) findViewById(R.id.timezone_setting_layout);
        mSwitchGetPhoneTimezone.setOnClickListener(this);

        mGetTimezoneOnOff = (ImageView) findViewById(R.id.get_phone_timezone_on_off);

        mTimezoneView = (TextView) findViewById(R.id.timezone_value);
        // The kid profile names its kid; the settings menu works on the current one.
        mKidId = getIntent().hasExtra("kid_id") ? getIntent().getStringExtra("kid_id") : DataManager.getInstance().getCurrentKidId();
        // The first zone comes from the launching intent and defaults to the automatic value when
        // absent; a manual value is also copied into local storage here.
        updateTimezoneView(getIntent().getIntExtra("timezone", -12 * 3600), mKidId);

        final WatchConfig watchConfig = WatchSettingManager.getInstance().getWatchConfig();
        mShowSummerTime = watchConfig.getShowSummerTimePermission();
        Log.e(TAG, "permit to edit summer time " + mShowSummerTime);
        mSummerTimeOnOff = (ImageView) findViewById(R.id.set_summer_time_on_off);
        if(mShowSummerTime){
            mSummerTimeOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the inverse of the shared config's flag, not of the icon;
                    // the icon flips at once and the push's success callback redraws it from the
                    // returned config.
                    boolean bOn = WatchSettingManager.getInstance().getWatchConfig().getDst();
                    bOn = bOn ? false : true;
                    updateSummerTimeOnOff(bOn);
                    WatchSettingManager.getInstance().getWatchConfig().setDst(bOn);
                    saveWatchConfig();
                }
            });
            // The first icon state comes from the intent extra, false when absent, not from the
            // config.
            updateSummerTimeOnOff(getIntent().getBooleanExtra("summertime", false));
        }else{
            findViewById(R.id.divider2).setVisibility(View.GONE);
            findViewById(R.id.set_summer_time).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // super pops the search fragment first when it is on the back stack, or leaves the
        // activity otherwise; either way the title is reset from the search title set when the
        // fragment opened.
        super.onBackPressed();
        mTitle.setText(R.string.timezone);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.timezone_setting_layout:
                switchAutoUpdateTimezone(mKidId);
                break;

            case R.id.set_time_zone:
                // Only reachable in manual mode, because updateTimezoneView removes this row's
                // listener in automatic mode.
                mTitle.setText(R.string.search);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.set_timezone_container,new SelectTimezoneFragment(),null);
                // Added to the back stack so Back returns to this screen and runs the title reset
                // in onBackPressed.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.toolbar_back_button:
                onBackPressed();
                break;

            default:
                break;
        }

    }

    /**
     * Takes a zone in seconds and changes only the shared config, then relies on saveWatchConfig
     * to push it and redraw.
     */
    public void setTimezone(int timezone) {
        WatchSettingManager.getInstance().getWatchConfig().setTimezone(timezone);

        saveWatchConfig();

    }

    /**
     * Toggles automatic mode. When the zone is manual, the stored value is written back and the
     * automatic value is sent; when it is automatic, the stored manual value is sent. Example:
     * mTimeZone 28800 sends -43200; mTimeZone -43200 with 19800 stored sends 19800, and with
     * nothing stored sends 0, shown as UTC+0.
     */
    private void switchAutoUpdateTimezone(String kidId) {
        int timezone = getTimezoneLocal(kidId);
        Log.d(TAG, "get local timezone"+timezone+", mTimeZone "+mTimeZone);

        if(!isAutoUpdateTimezone(mTimeZone)) {
            storeTimezoneLocal(timezone, kidId);
            timezone = -12 * 3600;
        }

        setTimezone(timezone);
    }

    /**
     * Records the zone and redraws. Automatic mode turns the switch on and detaches the picker;
     * manual mode shows the offset text, attaches the picker and saves the value locally, so the
     * latest manual zone drawn is kept for switchAutoUpdateTimezone.
     */
    private void updateTimezoneView(int timezone, String kidId) {
        mTimeZone = timezone;
        if(isAutoUpdateTimezone(timezone)) {
            mTimezoneView.setText("");
            mTimezoneView.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.switch_on).into(mGetTimezoneOnOff);
            mSelectTimezone.setOnClickListener(null);
        }
        else {
            final String timezoneString = secondToHour(timezone);
            mTimezoneView.setText(timezoneString);
            mTimezoneView.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.switch_off).into(mGetTimezoneOnOff);
            mSelectTimezone.setOnClickListener(this);
            storeTimezoneLocal(timezone, kidId);
        }
    }

    /**
     * Formats seconds as a UTC offset. Integer division truncates toward zero before Math.floor
     * sees the value, and the minutes come from the remainder. Example: 19800 gives hour 5 and min
     * 30, "UTC+5:30"; -12600 gives hour -3 and min 30, "UTC-3:30"; 3600 gives "UTC+1".
     */
    public static String secondToHour(int timezone) {
        final int hour = (int)Math.floor(timezone/3600);
        // minutes are shown unsigned; the sign is carried by the hour part
        final int min = Math.abs(timezone%3600/60);
        Log.v(TAG, "timezone second = "+timezone);
        if (min != 0)
            return String.format("UTC%1$+d:%2$s", hour, min);
        else
            return String.format("UTC%1$+d", hour);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the toolbar from showing an options menu.
        return false;
    }

    /**
     * Reads the kid's stored manual zone. Returns 0 when the provider gives no cursor, no row
     * exists, or the stored value is the automatic value, so this method never returns -43200. An
     * exception is printed and the value read so far, 0 if none, is returned.
     */
    public int getTimezoneLocal(String kidId) {
        int timezone = 0;
        final Uri uri = KidWatchDataContract.LocalSettingEntry.buildUriFromKidIdAndKey(kidId, WATCH_TIMEZONE);
        ContentResolver resolver = KidsWatchApp.getInstance().getContentResolver();
        try {
            Cursor c = resolver.query(uri, null, null, null, null);
            if(c == null) {
                Log.e(TAG, "cursor is null, return 0");
                return 0;
            }
            if(c.getCount() > 0) {
                c.moveToFirst();
                timezone = c.getInt(c.getColumnIndexOrThrow("value"));
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(timezone == -12*3600){
            Log.e(TAG, "local database timezone is -43200, return 0");
            return 0;
        }
        return timezone;
    }

    /**
     * Upserts the kid's zone row. Existence is checked through the kid-and-key URI; then the row
     * is updated through the base URI with a key and kid_id selection, or inserted with all three
     * columns. A null cursor counts as missing and leads to an insert; exceptions are printed and
     * the write is skipped.
     */
    public void storeTimezoneLocal(int timezone, String kidId) {
        Uri uri = KidWatchDataContract.LocalSettingEntry.CONTENT_URI;
        ContentResolver resolver = KidsWatchApp.getInstance().getContentResolver();

        Uri uri2 = KidWatchDataContract.LocalSettingEntry.buildUriFromKidIdAndKey(kidId, WATCH_TIMEZONE);
        Log.e(TAG, "set timezone to local " + timezone);
        try {
            boolean exist = false;
            Cursor c = resolver.query(uri2, null, null, null, null);
            if(c != null) {
                exist = c.getCount() > 0;
                c.close();
            }

            if(exist) {
                ContentValues v = new ContentValues(1);
                v.put("value", timezone);
                resolver.update(uri, v, "key=? AND kid_id=?", new String[]{WATCH_TIMEZONE, kidId});
                // store watch timezone
            }
            else {
                ContentValues values = new ContentValues(3);
                values.put("key", WATCH_TIMEZONE);
                values.put("kid_id", kidId);
                values.put("value", timezone);
                resolver.insert(uri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveWatchConfig() {
        // The dialog stays up until either callback hides it.
        showProgressDlg();
        WatchSettingManager.getInstance().setWatchConfig(mKidId, this,
                SetTimeZoneActivity.class.getSimpleName(),
                new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        final WatchConfig watchSetting = WatchSettingManager.getInstance().getWatchConfig();
                        Log.v(TAG, "timezone from server = "+watchSetting.getTimezone());
                        // Redraws from the config as it stands after the push, which also stores a
                        // manual zone locally again.
                        updateTimezoneView(
                                watchSetting.getTimezone(), mKidId);
                        updateSummerTimeOnOff(watchSetting.getDst());
                        hideProgressDlg();
                        Log.v(TAG, "saveWatchConfig success");
                    }

                    @Override
                    public boolean doFail() {
                        hideProgressDlg();
                        Log.e(TAG, "saveWatchConfig fail");
                        return false;
                    }

                });

    }

    private void updateSummerTimeOnOff(boolean bOn) {
        if(!mShowSummerTime) {
            return;
        }
        if (bOn) {
            Glide.with(this).load(R.drawable.switch_on).into(mSummerTimeOnOff);
        } else {
            Glide.with(this).load(R.drawable.switch_off).into(mSummerTimeOnOff);
        }
    }

    private void showProgressDlg() {
        if (mRefreshDlg == null) {
            mRefreshDlg = new RefreshDialog(SetTimeZoneActivity.this);
        }
        mRefreshDlg.show();
    }

    private void hideProgressDlg() {
        if (mRefreshDlg != null) {
            mRefreshDlg.hide();
            mRefreshDlg = null;
        }
    }

    /**
     * The single test for automatic mode, used both for the zone being drawn and for mTimeZone.
     */
    private boolean isAutoUpdateTimezone(int timezone) {
        return timezone == (-12*3600);
    }

}
