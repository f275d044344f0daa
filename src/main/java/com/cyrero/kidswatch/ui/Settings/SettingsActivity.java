/*
 * Shows the watch settings screen. Its root menu rows open other screens, swap in fragments, or
 * toggle values in the shared cached watch config held by WatchSettingManager. onCreate either
 * jumps straight to the contact-us fragment or requests the user name and the kid's watch config,
 * and the setting rows stay disabled until that config loads. Toggles and the language screen
 * write into the cached config, then saveConfig pushes it, and revertToggle undoes a recorded
 * toggle if the save fails. The level field tracks which submenu is open, so onBackPressed can
 * restore the root rows and title after the fragment back stack pops.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUserInfoResponse;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;
import com.cyrero.kidswatch.ui.map.WatchPowerModeActivity;
import com.cyrero.kidswatch.ui.update.UpdateActivity;

import java.io.File;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG ="SettingsActivity";
    private LanguageFragment mLanguageFragment;
    /**
     * Set only when the intent asks for contact us. The activity then skips loading user and
     * config data, and back finishes the activity.
     */
    private boolean mblContactUs = false;

    /**
     * Last known timezone value from the config, passed to SetTimeZoneActivity as its starting
     * value.
     */
    private int mTimezoneValue = 0;
    private ImageView backButton;
    /**
     * Created lazily by showProgressDlg and dropped by hideProgressDlg, so each load or save shows
     * a newly built dialog.
     */
    private RefreshDialog mRefreshDlg ;
    /**
     * View id of the toggle whose change is waiting on a save, or 0. revertToggle uses it to undo
     * exactly that toggle if the save fails.
     */
    private int mToggleId = 0;

    /** menu levels */
    private static final int SETTING_ACCOUNT = 100;
    /**
     * Values are 100 apart so nested levels can count up from a base, e.g. 101 under account, and
     * onBackPressed still maps them back to that submenu.
     */
    private static final int SETTING_CLEAR = 200;
    private static final int SETTING_LANGUAGE = 300;
    private static final int SETTING_TIME = 400;
    private static final int SETTING_ABOUT = 500;

    private Toolbar toolbar;
    private TextView mTitle;
    private TextView mAccount;
    private TextView mRingtone;
    private TextView mTimezone;
    private TextView mLanguage;
    private TextView mSave;

    private RelativeLayout mSettingContainer;
    private RelativeLayout mAccountContainer;;
    private RelativeLayout mUpdateContainer;
    private RelativeLayout mRingtoneContainer;
    private RelativeLayout mTimezoneContainer;
    private RelativeLayout mLanguageContainer;
    private RelativeLayout mTimeContainer;
    private RelativeLayout mRoamingContainer;
    private RelativeLayout mPowerModeContainer;

    private ImageView mTimeOnOff;
    private ImageView mRoamingOnOff;

    private ImageView divider1;
    private ImageView divider3;
    private ImageView divider4;
    private ImageView divider5;
    private ImageView divider6;
    private ImageView divider7;
    private ImageView divider8;

    /**
     * 0 is the root menu and an exact SETTING_* value is a submenu opened here; other values are
     * treated as deeper levels by onBackPressed. The field is public, so code outside this class
     * can change it.
     */
    public int level = 0;

    /**
     * Singleton whose shared cached WatchConfig the handlers below read and change in place.
     */
    WatchSettingManager watchSetting = WatchSettingManager.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //set background to null
        getWindow().setBackgroundDrawable(null);

        //initialize Toolbar
        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        //get root container
        mSettingContainer = (RelativeLayout) findViewById(R.id.setting_container);

        //initialize Account Container
        mAccountContainer = (RelativeLayout) findViewById(R.id.account_container);

        //initialize Update Container
        mUpdateContainer = (RelativeLayout) findViewById(R.id.update_container);
        mUpdateContainer.setOnClickListener(this);

        //initialize Ringtone Selection Container
        mRingtoneContainer = (RelativeLayout) findViewById(R.id.ringtone_container);
        mRingtoneContainer.setOnClickListener(this);
        // Disabled until getConfig succeeds, so a row can't read or edit a config that hasn't
        // loaded yet; the same holds for the other rows disabled below.
        mRingtoneContainer.setEnabled(false);

        //initialize Ringtone TextView
        mRingtone = (TextView) findViewById(R.id.settings_ringtone_value);

        //initialize Timezone Container
        mTimezoneContainer = (RelativeLayout) findViewById(R.id.timezone_container);
        mTimezoneContainer.setOnClickListener(this);
        mTimezoneContainer.setEnabled(false);

        //initialize Timezone TextView
        mTimezone = (TextView) findViewById(R.id.settings_timezone_value);

        //initialize language Container
        mLanguageContainer = (RelativeLayout) findViewById(R.id.language_container);
        mLanguageContainer.setOnClickListener(this);
        mLanguageContainer.setEnabled(false);

        //initialize language TextView
        mLanguage = (TextView) findViewById(R.id.settings_language_value);

        //initialize time Container
        mTimeContainer = (RelativeLayout) findViewById(R.id.time_container);

        //initialize Hour Clock ImageView
        mTimeOnOff= (ImageView) findViewById(R.id.hour_format_on_off);
        mTimeOnOff.setOnClickListener(this);
        mTimeOnOff.setEnabled(false);

        //initialize roaming Container
        mRoamingContainer = (RelativeLayout) findViewById(R.id.roaming_container);

        //initialize Roaming ImageView
        mRoamingOnOff = (ImageView) findViewById(R.id.roaming_on_off);
        mRoamingOnOff.setOnClickListener(this);
        mRoamingOnOff.setEnabled(false);

        //initialize power mode Container
        mPowerModeContainer = (RelativeLayout) findViewById(R.id.power_mode_container);
        mPowerModeContainer.setOnClickListener(this);
        mPowerModeContainer.setEnabled(false);



        //initialize title TextView
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.settings);

        //initialize save TextView
        mSave = (TextView) toolbar.findViewById(R.id.toolbar_text);
        mSave.setText(R.string.save);
        // Save is visible only on the language screen, the one level where onSave acts.
        mSave.setVisibility(View.GONE);
        mSave.setOnClickListener(this);

        //initialize divider imageviews
        divider1 = (ImageView) findViewById(R.id.divider1);
        divider3 = (ImageView) findViewById(R.id.divider3);
        divider4 = (ImageView) findViewById(R.id.divider4);
        divider5 = (ImageView) findViewById(R.id.divider5);
        divider6 = (ImageView) findViewById(R.id.divider6);
        divider7 = (ImageView) findViewById(R.id.divider7);
        divider8 = (ImageView) findViewById(R.id.divider8);

        mAccountContainer.setOnClickListener(this);

        //initialize Back ImageView
        backButton = (ImageView) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(this);

        //initialize Account
        mAccount = (TextView) findViewById(R.id.settings_account_value);

        // A "Contact Us" extra opens the about fragment directly and returns before any network
        // request is made.
        String strComeFrom = getIntent().getStringExtra("INTENT_ToFragment");
        if( strComeFrom != null && strComeFrom.equals("Contact Us") ) {
            mblContactUs = true;
            showContactUs();

            return;
        }

        // The user name request runs apart from the config request; a failure leaves the account
        // text unchanged.
        HttpClient.get().getUserInfo(KidsWatchApp.getInstance().getCurrentUserID(), null, KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetUserInfoResponse>(this, SettingsActivity.class.getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetUserInfoResponse getUserInfoResponse) {
                        mAccount.setText(getUserInfoResponse.username);
                    }

                    @Override
                    public void DoAfterFailure() {

                    }
                });

        // Shows the root rows at once from the cached config; getConfig's success handler applies
        // them again once the kid's config has arrived.
        if(!mblContactUs) {
            getConfig();
            setRootMenuVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one visibility to the root rows and their dividers, but rows that edit watch
     * settings are forced GONE for non-admin users. Passing GONE hides every row, while VISIBLE
     * reveals only what the user may use.
     */
    private void setRootMenuVisibility(int visibility) {

        mAccountContainer.setVisibility(visibility);
        mUpdateContainer.setVisibility(visibility);
        divider1.setVisibility(visibility);

        boolean isAdmin = CommonUtil.isAdmin(SettingsActivity.this);
        int settingsVisible = isAdmin ? visibility : View.GONE;

        mRingtoneContainer.setVisibility(settingsVisible);
        divider3.setVisibility(settingsVisible);

        mTimezoneContainer.setVisibility(settingsVisible);
        divider4.setVisibility(settingsVisible);

        mLanguageContainer.setVisibility(settingsVisible);
        divider5.setVisibility(settingsVisible);

        mTimeContainer.setVisibility(settingsVisible);
        divider6.setVisibility(settingsVisible);

        mRoamingContainer.setVisibility(settingsVisible);
        divider7.setVisibility(settingsVisible);

        // Power mode needs both admin rights and the watch config's customization flag; an admin
        // whose config has that flag false still gets GONE.
        settingsVisible =
                isAdmin && watchSetting.getWatchConfig().isOrangeCustomized() ?
                        visibility : View.GONE;
        mPowerModeContainer.setVisibility(settingsVisible);
        divider8.setVisibility(settingsVisible);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the time zone or ringtone page: show what it saved in the cached config.
        WatchConfig data = watchSetting.getWatchConfig();
        // Skipped in contact-us mode and while the cached config is invalid, so nothing is shown
        // from an unloaded config.
        if (!mblContactUs && data.isValid()) {
            mTimezoneValue = data.getTimezone();
            mTimezone.setText(SetTimeZoneActivity.secondToHour(mTimezoneValue));
            // A timezone of exactly -43200 hides the value text; any other value is shown as
            // formatted by secondToHour.
            mTimezone.setVisibility(mTimezoneValue == -43200 ? View.GONE : View.VISIBLE);
            mRingtone.setText(getRingtone(data.getRing()));
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A transaction is begun for every click, but only the language and account branches
        // commit it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Intent intent = null;

        switch (id) {
            case R.id.update_container: {
                intent = new Intent(this, UpdateActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.timezone_container: {
                intent = new Intent(this, SetTimeZoneActivity.class);
                // The timezone screen gets the current value and the DST flag as its starting
                // state.
                intent.putExtra("timezone", mTimezoneValue);
                intent.putExtra("summertime", watchSetting.getWatchConfig().getDst());
                startActivity(intent);
                break;
            }

            case R.id.ringtone_container: {
                intent = new Intent(this, RingtoneSelectionActivity.class);

                startActivity(intent);
                break;
            }

            case R.id.language_container: {
                // Root rows are hidden while the language fragment is shown; onBackPressed shows
                // them again when level returns to the root.
                setRootMenuVisibility(View.GONE);

                // The fragment is kept and reused, so later visits only refresh its selected
                // language.
                if (mLanguageFragment == null) {
                    mLanguageFragment = new LanguageFragment();
                }
                mLanguageFragment.setLanguage(watchSetting.getWatchConfig().getLanguage());
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.setting_container, mLanguageFragment, null);
                // Added to the back stack so super.onBackPressed pops it; level is set to match so
                // onBackPressed then restores the root.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                level = SETTING_LANGUAGE;
                mTitle.setText(getString(R.string.language));
                // Save becomes visible here, since onSave reads the fragment's choice only at this
                // level.
                mSave.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.account_container: {
                setRootMenuVisibility(View.GONE);

                AccountFragment accountFragment = new AccountFragment();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.setting_container, accountFragment, null);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                level = SETTING_ACCOUNT;
                mTitle.setText(getString(R.string.account));
                break;
            }

            case R.id.clear_cache_container:
                clearCache();
                break;

            case R.id.hour_format_on_off:
                // The value is flipped in the cached config and the toggle id recorded first, so a
                // failed save can flip it back through revertToggle.
                boolean bHour24 = !watchSetting.getWatchConfig().getHour24();
                updateHourClock(bHour24);
                watchSetting.getWatchConfig().setHour24(bHour24);
                mToggleId = id;
                saveConfig();
                break;

            case R.id.roaming_on_off:
                // Turning roaming off needs confirmation in the tip dialog; turning it on saves at
                // once.
                if(watchSetting.getWatchConfig().getRoaming()) {
                    showTipDialog();
                } else {
                    updateRoamingStatus(true);
                    watchSetting.getWatchConfig().setRoaming(true);
                    mToggleId = id;
                    saveConfig();
                }
                break;

            case R.id.power_mode_container:
                intent = new Intent(this, WatchPowerModeActivity.class);
                intent.putExtra("Setting Fragment", getString(R.string.save_power));
                startActivity(intent);
                break;

            case R.id.toolbar_back:
                // The toolbar back arrow goes through the same level logic as the system back key.
                onBackPressed();
                break;

            case R.id.toolbar_text:
                onSave();
                break;

            default: {
                break;
            }
        }
    }

    /**
     * Only the confirm button applies the change; closing the dialog any other way leaves roaming
     * on.
     */
    private void showTipDialog(){
        final Dialog warningDialog = new Dialog(this);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warningDialog.setContentView(R.layout.dialog_roaming_tip);
        TextView tipConfirm = (TextView) warningDialog.findViewById(R.id.warning_confirm);
        tipConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateRoamingStatus(false);
                watchSetting.getWatchConfig().setRoaming(false);
                mToggleId = R.id.roaming_on_off;
                saveConfig();
                warningDialog.dismiss();
            }
        });


        warningDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Contact-us mode holds only the about fragment, so back finishes the activity instead of
        // popping to a root menu whose data was never loaded.
        if(mblContactUs) {
            supportFinishAfterTransition();
            return;
        }

        // super pops the fragment back stack first; then the level and title are adjusted.
        super.onBackPressed();

        // An exact SETTING_* level returns to the root menu, whose rows are shown again. Any other
        // level steps down by one, e.g. 101 becomes 100 and the title stays "account".
        if(isSettingLevel() ) {
            setRootMenuVisibility(View.VISIBLE);
            mTitle.setText(R.string.settings);
            level = 0;
        } else {
            level--;
            if(level >= SETTING_ACCOUNT && level < SETTING_CLEAR)
                mTitle.setText(R.string.account);
        }

        // Save is hidden after any back step, since only the language level shows it.
        mSave.setVisibility(View.GONE);

    }
    /**
     * Fetches the current kid's config behind a progress dialog. On success it fills every value
     * row and enables the rows disabled in onCreate, and it reapplies root visibility only at
     * level 0 so a submenu opened before the reply isn't covered. On failure those rows stay
     * disabled.
     */
    private void getConfig() {
        showProgressDlg();
        watchSetting.getWatchConfig(DataManager.getInstance().getCurrentKidId(), this, SettingsActivity.class.getSimpleName(),
                new WatchSettingManager.WatchSettingCallback() {
            @Override
            public void doSuccess(WatchConfig data) {
                hideProgressDlg();
                // The activity may have been closed while the request ran; its views are then left
                // untouched.
                if(SettingsActivity.this.isFinishing())
                    return;

                mTimezoneValue = data.getTimezone();
                Log.v(TAG, "mTimezoneValue = " + mTimezoneValue);
                mTimezone.setText(SetTimeZoneActivity.secondToHour(mTimezoneValue));
                mTimezone.setVisibility(mTimezoneValue == -43200 ? View.GONE : View.VISIBLE);
                mRingtone.setText(getRingtone(data.getRing()));
                setLanguage(data.getLanguage());
                updateHourClock(data.getHour24());
                updateRoamingStatus(data.getRoaming());
                // The power mode row depends on this watch's features.
                if (level == 0)
                    setRootMenuVisibility(View.VISIBLE);

                // Rows become usable only now that a config has loaded.
                mRoamingOnOff.setEnabled(true);
                mTimeOnOff.setEnabled(true);
                mRingtoneContainer.setEnabled(true);
                mTimezoneContainer.setEnabled(true);
                mLanguageContainer.setEnabled(true);
                mRoamingContainer.setEnabled(true);
                mPowerModeContainer.setEnabled(true);

            }
            @Override
            public boolean doFail() {
                hideProgressDlg();
                return false;
            }
        });
    }

    /**
     * Sends the whole cached config for the current kid. On success it clears mToggleId, redraws
     * timezone, ringtone and language from the cached config, and leaves the language screen if it
     * is open. On failure, revertToggle undoes only the toggle recorded in mToggleId.
     */
    private void saveConfig() {
        showProgressDlg();
        watchSetting.setWatchConfig(DataManager.getInstance().getCurrentKidId(), this, SettingsActivity.class.getSimpleName(),
                new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        hideProgressDlg();
                        mToggleId = 0;
                        WatchConfig data = watchSetting.getWatchConfig();
                        mTimezoneValue = data.getTimezone();
                        mTimezone.setText(SetTimeZoneActivity.secondToHour(mTimezoneValue));
                        mTimezone.setVisibility(mTimezoneValue == -43200 ? View.GONE : View.VISIBLE);
                        mRingtone.setText(getRingtone(data.getRing()));
                        setLanguage(data.getLanguage());

                        CommonUtil.showMessage(SettingsActivity.this, getString(R.string.setwatchconfig_succeed));
                        // Back from level 300 passes isSettingLevel, so the root menu and title
                        // are restored.
                        if (level == SETTING_LANGUAGE)
                            onBackPressed();
                    }

                    @Override
                    public boolean doFail() {
                        hideProgressDlg();
                        revertToggle();
                        return false;
                    }
                });
    }

    /**
     * Lets other code replace the toolbar title text.
     */
    public void setSettingTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * True only for the five exact SETTING_* values; e.g. 101 gives false, so onBackPressed
     * decrements instead of returning to the root.
     */
    private boolean isSettingLevel() {
        if(level == SETTING_ACCOUNT || level == SETTING_CLEAR || level == SETTING_LANGUAGE ||
                level == SETTING_TIME || level == SETTING_ABOUT) {
            return true;
        }

        return false;
    }

    /**
     * Deletes the kidswatch folder on external storage, and a missing folder counts as already
     * cleared. Otherwise deletion runs on a new thread, and the dialog dismissal and message are
     * posted back to the main looper, where views may be touched.
     */
    private void clearCache() {
        showProgressDlg();

        final String fileFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kidswatch";
        final File file = new File(fileFolder);
        if (!(file.exists() && file.isDirectory())) {
            CommonUtil.showMessage(this, getString(R.string.clear_cache_success));
            hideProgressDlg();
            return;
        }

        final Handler handler = new Handler(SettingsActivity.this.getMainLooper());
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                deleteDirectory(file);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDlg();
                        CommonUtil.showMessage(SettingsActivity.this, getString(R.string.clear_cache_success));
                    }
                });

            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Works depth first: files are deleted and subfolders recursed before the folder itself, since
     * File.delete fails on a non-empty directory.
     */
    private void deleteDirectory(final File rootFile) {
        File[] files = rootFile.listFiles();

        for (int i = 0; i < files.length; i++) {
            if(files[i].exists()) {
                if(files[i].isFile()) {
                    files[i].delete();
                } else if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
            }

        }
        rootFile.delete();
    }

    private void showProgressDlg() {
        if (mRefreshDlg == null) {
            mRefreshDlg = new RefreshDialog(this);
        }

        mRefreshDlg.show();
    }

    private void hideProgressDlg() {
        if (mRefreshDlg != null) {
            // Nulling the field after hide means the next showProgressDlg builds a new dialog
            // rather than reusing this one.
            mRefreshDlg.hide();
            mRefreshDlg = null;
        }
    }

    /**
     * Replaces the container with the about fragment without animations, removes the container
     * padding and sets level to SETTING_ABOUT.
     */
    private void showContactUs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        setRootMenuVisibility(View.GONE);
        AboutFragment about = new AboutFragment();

        fragmentTransaction.replace(R.id.setting_container, about, null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        mSettingContainer.setPadding(0,0,0,0);
        level = SETTING_ABOUT;
        mTitle.setText(getString(R.string.contact_us));


    }

    /**
     * Maps ring codes "1" to "5" to their names; any other code falls back to the first name, e.g.
     * "7" shows the sweet ringtone.
     */
    private String getRingtone(String uri) {
        if(uri.equals("1")) {
            return getString(R.string.ringtone_sweet);
        } else if(uri.equals("2")) {
            return getString(R.string.ringtone_chocolate);
        } else if(uri.equals("3")) {
            return getString(R.string.ringtone_happiness);
        } else if(uri.equals("4")) {
            return getString(R.string.ringtone_rounded);
        } else if(uri.equals("5")) {
            return getString(R.string.ringtone_sojourn);
        }
        Log.e(TAG, "");
        return getString(R.string.ringtone_sweet);
    }

    private void setLanguage(String language) {
        // A null or empty code leaves the shown language unchanged.
        if(language == null || language.isEmpty())
            return;

        String systemLanguage = CommonUtil.getLanguageDisplayName(language);
        mLanguage.setText(systemLanguage);
    }

    /**
     * Acts only on the language screen: it stores the fragment's short language code in the cached
     * config and saves, and the save's success handler then leaves the screen.
     */
    private void onSave() {
        if(level == SETTING_LANGUAGE) {
            String systemLanguage = mLanguageFragment.getLanguageShort();
            watchSetting.getWatchConfig().setLanguage(systemLanguage);
            saveConfig();
        }
    }

    /**
     * switch_on is drawn when the value passed is true; callers pass the config's getHour24 value.
     */
    private void updateHourClock(boolean show_12H) {
        if(show_12H) {
            mTimeOnOff.setImageResource(R.drawable.switch_on);
        } else {
            mTimeOnOff.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * Flips back only the toggle recorded in mToggleId, restoring both the cached value and its
     * icon; with 0, e.g. after a language save, nothing changes.
     */
    private void revertToggle() {
        WatchConfig config = watchSetting.getWatchConfig();
        if (mToggleId == R.id.hour_format_on_off) {
            config.setHour24(!config.getHour24());
            updateHourClock(config.getHour24());
        } else if (mToggleId == R.id.roaming_on_off) {
            config.setRoaming(!config.getRoaming());
            updateRoamingStatus(config.getRoaming());
        }
        mToggleId = 0;
    }

    private void updateRoamingStatus(boolean enable) {
        if(enable) {
            mRoamingOnOff.setImageResource(R.drawable.switch_on);
        } else {
            mRoamingOnOff.setImageResource(R.drawable.switch_off);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides a dialog still open from an unfinished load or save when the activity goes away.
        if(mRefreshDlg != null) {
            mRefreshDlg.hide();
        }
    }
}
