/*
 * Hosts one watch-settings screen, chosen by the "Setting Fragment" intent extra, with a toolbar
 * whose title and text button depend on that choice. onCreate shows the chosen fragment at once
 * and also requests the current kid's watch config. If that request succeeds while the activity is
 * not finishing, the same choice is built and swapped in again. Back finishes the activity instead
 * of popping the fragment back stack.
 */
package com.cyrero.kidswatch.ui.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.ui.Settings.AboutFragment;
import com.cyrero.kidswatch.ui.map.MuteTime.MuteTimeFragment;

public class WatchPowerModeActivity extends BaseActivity {

    private android.support.v7.widget.Toolbar mSettingsToolbar;

    private TextView mTitle;

    private ImageView backImageView;

    private TextView saveTextView;

    /**
     * Holds the fragment most recently shown; the save listener reads this field at click time,
     * not when the listener was set.
     */
    Fragment newFragment;

    private String newFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // gotoNewFragment calls equals on this value, so the extra must be present.
        newFragmentTag = getIntent().getStringExtra("Setting Fragment");
        setContentView(R.layout.activity_watch_settings);
        // Sent before the toolbar views are bound; its success callback rebuilds the fragment from
        // the same tag.
        getWatchconfig();
        mSettingsToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.watch_settings_toolbar);
        mSettingsToolbar.hideOverflowMenu();
        setSupportActionBar(mSettingsToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
        }
        backImageView = (ImageView) findViewById(R.id.toolbar_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTitle = (TextView) findViewById(R.id.toolbar_title);
        saveTextView = (TextView) findViewById(R.id.toolbar_text);
        // Hidden until gotoNewFragment makes both visible.
        mTitle.setVisibility(View.INVISIBLE);
        saveTextView.setVisibility(View.INVISIBLE);

        gotoNewFragment(newFragmentTag);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // The settings item is hidden, and onOptionsItemSelected consumes it if it is ever
        // selected.
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the whole activity, with any shared-element transition, instead of popping the
        // transactions that gotoNewFragment adds to the back stack.
        supportFinishAfterTransition();
    }

    /**
     * Picks the fragment by comparing the tag with localized strings, so the caller must pass the
     * same resource text.
     */
    private void gotoNewFragment(String title) {

        mTitle.setVisibility(View.VISIBLE);
        saveTextView.setVisibility(View.VISIBLE);
        if (title.equals(getString(R.string.save_power))) {
            newFragment = new WatchPowerModeFragment();
            saveTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((WatchPowerModeFragment) newFragment).saveOrNot();
                }
            });
            mTitle.setText(getString(R.string.save_power));

        } else if (title.equals(getString(R.string.mute_time)) || title.equals(getString(R.string.school_time))) {
            newFragment = new MuteTimeFragment();
            // Mute and school time share one fragment; the save text is cleared and the tag itself
            // becomes the title.
            saveTextView.setText("");
            mTitle.setText(title);
        } else {
            // Any other tag shows AboutFragment; the title and save text are made visible but not
            // set here.
            newFragment = new AboutFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings_layout_fragment, newFragment, null);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the replace go through even after state is saved, which the
        // asynchronous config callback can trigger.
        transaction.commitAllowingStateLoss();
    }

    public void getWatchconfig() {
        String kidid = DataManager.getInstance().getCurrentKidId();
        WatchSettingManager.getInstance().getWatchConfig(kidid, this,
                WatchPowerModeActivity.class.getSimpleName(), new WatchSettingManager.WatchSettingCallback() {
            @Override
            public void doSuccess(WatchConfig result) {
                // Skips the rebuild once the activity is finishing.
                if (!isFinishing()){
            	    gotoNewFragment(newFragmentTag);
                }
            }

            @Override
            public boolean doFail() {
                return false;
            }
        });
    }
}
