/*
 * Hosts two update pages declared in the layout, one for the watch and one for the app, and
 * chooses which one is shown based on whether the user is an admin. Non-admins see only the app
 * page, with the watch tab hidden. Admins start on the watch page and switch pages with the radio
 * group, which toggles the two fragment views. Switching to the app tab also asks
 * AppUpdateFragment to show any pending new-version dialog. An intent extra can make the watch
 * page start a firmware download at once.
 */
package com.cyrero.kidswatch.ui.update;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;

public class UpdateActivity extends AppCompatActivity{

    private Toolbar mUpdateToolbar;
    private UpdateActivityFragment mWatchFragment;
    private AppUpdateFragment mAppFragment;
    private UpdateDeviceBean updateDeviceBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_update);

        mUpdateToolbar = (Toolbar) findViewById(R.id.update_toolbar);
        setSupportActionBar(mUpdateToolbar);

        if(getSupportActionBar()!=null)
        {
            // The up arrow and title are hidden; the layout's own back image handles navigation.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Read as a Parcelable; it is null when the caller did not pass the extra.
        updateDeviceBean = getIntent().getParcelableExtra("NEED_FORCE_UPDATE");
        /* Back button */
        mToolbarBack = (ImageView) findViewById(R.id.toolbar_back_button);
        mToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The getView calls below assume that both layout fragments already have their views.
        mAppFragment = (AppUpdateFragment) getSupportFragmentManager().findFragmentById(R.id.update_app_fragment);
        // The watch update view
        mWatchFragment = (UpdateActivityFragment) getSupportFragmentManager().findFragmentById(R.id.update_watch_fragment);
        final RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.update_rb_group);
        final RadioButton mWatchRb = (RadioButton) findViewById(R.id.update_watch_rb);
        final RadioButton mAppRb = (RadioButton) findViewById(R.id.update_app_rb);
        if(!CommonUtil.isAdmin(getBaseContext()))
        {
            mWatchFragment.getView().setVisibility(View.GONE);
            if (mWatchRb != null) mWatchRb.setVisibility(View.GONE);
            if (mAppRb != null) mAppRb.getLayoutParams();
            // No change listener is set on this path, so checking the app button only marks the
            // tab; the watch view is hidden directly above.
            if (mAppRb != null) mAppRb.setChecked(true);
        }
        else
        {
            // Admins start on the watch page; the app page stays hidden until its tab is checked.
            mAppFragment.getView().setVisibility(View.GONE);

            UpdateDeviceBean forceUpdateKidsWatch = updateDeviceBean;
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int selectId = group.getCheckedRadioButtonId();
                    if( selectId == R.id.update_watch_rb)
                    {
                        mWatchFragment.getView().setVisibility(View.VISIBLE);
                        mAppFragment.getView().setVisibility(View.GONE);
                    }
                    else
                    if( selectId == R.id.update_app_rb)
                    {
                        mWatchFragment.getView().setVisibility(View.GONE);
                        mAppFragment.getView().setVisibility(View.VISIBLE);
                        // Shows a dialog that a finished check left pending because the app view
                        // was hidden at the time.
                        mAppFragment.showNewVersionDlg();
                    }
                }
            });

            Intent intent = getIntent();
            if(intent != null)
            {
                // This extra is read only on the admin path, since non-admins never see the watch
                // page.
                boolean startWatchDowload = intent.getBooleanExtra("WatchDownloadFirmware", false);
                if( startWatchDowload)
                {
                    mWatchFragment.setStartDownload(startWatchDowload);
                }
            }
        }
    }

    private ImageView mToolbarBack;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without inflating anything leaves the toolbar with no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
}
