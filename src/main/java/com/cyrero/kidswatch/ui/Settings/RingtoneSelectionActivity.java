/*
 * Lets the user pick one of five watch ringtones for the current kid and save it to the watch
 * configuration. Each resume loads the config through WatchSettingManager, records its ring code
 * as both the loaded tone and the candidate tone, and marks the matching row. Tapping a row marks
 * it, plays a preview clip and changes only the candidate. Save compares the candidate with the
 * loaded tone and, if they differ, writes it into the manager's shared config, pushes that config
 * and closes the screen on success.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.BaseActivity;

public class RingtoneSelectionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The five tappable rows; onClick matches each row's id to a ring code from "1" to "5".
     */
    private RelativeLayout WaveSelection, BirdsSelection, InsectSelection, DogSelection, DropSelection;
    /**
     * Radio indicators, one per row; hideMark resets all five before one is set to selected, so at
     * most one shows as selected.
     */
    private ImageView WaveMark, BirdsMark, InsectMark, DogMark, DropMark;
    /**
     * Ring code chosen on screen but not yet saved; it stays empty until the config loads or a row
     * is tapped.
     */
    private String candidateTone = "";
    /**
     * Ring code from the last successful config fetch; setRingTone compares against it to skip
     * saving an unchanged choice. Example: before the first load both fields are empty, so
     * pressing Save only shows the not-changed message.
     */
    private String prevTone = "";
    private Toolbar Toolbar;
    private TextView mTitle, saveRing;
    private ImageView backButton;
    /**
     * Preview player for the current clip, or null when none is held; playSound and onDestroy stop
     * and release it.
     */
    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_selection);

        Toolbar = (Toolbar) findViewById(R.id.ringtone_toolbar);
        Toolbar.hideOverflowMenu();
        setSupportActionBar(Toolbar);

        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null)
            mActionBar.setDisplayShowTitleEnabled(false);

        backButton = (ImageView) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.ring_tong);

        WaveSelection = (RelativeLayout) findViewById(R.id.wave_selection);
        WaveSelection.setOnClickListener(this);

        BirdsSelection = (RelativeLayout) findViewById(R.id.birds_selection);
        BirdsSelection.setOnClickListener(this);

        InsectSelection = (RelativeLayout) findViewById(R.id.insect_selection);
        InsectSelection.setOnClickListener(this);

        DogSelection = (RelativeLayout) findViewById(R.id.dogs_selection);
        DogSelection.setOnClickListener(this);

        DropSelection = (RelativeLayout) findViewById(R.id.drop_selection);
        DropSelection.setOnClickListener(this);

        saveRing = (TextView) findViewById(R.id.toolbar_text);
        saveRing.setText(R.string.save);
        saveRing.setOnClickListener(this);

        WaveMark = (ImageView) findViewById(R.id.wave_mark);
        BirdsMark = (ImageView) findViewById(R.id.birds_mark);
        InsectMark = (ImageView) findViewById(R.id.insect_mark);
        DogMark = (ImageView) findViewById(R.id.dogs_mark);
        DropMark = (ImageView) findViewById(R.id.drop_mark);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume, so coming back to the screen drops an unsaved candidate and
        // re-reads the ring from the config.
        WatchSettingManager.getInstance().getWatchConfig(DataManager.getInstance().getCurrentKidId(),
                this,
                RingtoneSelectionActivity.class.getSimpleName(),
                new WatchSettingManager.WatchSettingCallback() {
                    @Override
                    public void doSuccess(WatchConfig watchConfig) {
                        // Reads the ring from the manager's shared config rather than from the
                        // callback argument, then sets candidate and loaded tone to the same code
                        // so Save only reports no change until a row is tapped.
                        candidateTone = WatchSettingManager.getInstance().getWatchConfig().getRing();
                        prevTone = candidateTone;
                        showRingtone(candidateTone);
                    }

                    @Override
                    public boolean doFail() {
                        // On failure only a message is shown; candidate and loaded tone keep their
                        // earlier values.
                        CommonUtil.showMessage(getApplicationContext(),getString(R.string.get_ringtone_failed));
                        return false;
                    }
                });

    }

    /**
     * Maps a ring code to its row's mark, and any code outside "1" to "5" marks the first row
     * without changing the stored code. Example: a config ring of "7" marks the wave row,
     * candidate stays "7", and Save reports no change until a row is tapped.
     */
    private void showRingtone(String ring) {
        if (ring.equals("1")) {
            hideMark();
            WaveMark.setImageResource(R.drawable.radio_btn_selected);
        } else if (ring.equals("2")) {
            hideMark();
            BirdsMark.setImageResource(R.drawable.radio_btn_selected);
        } else if (ring.equals("3")) {
            hideMark();
            InsectMark.setImageResource(R.drawable.radio_btn_selected);
        } else if (ring.equals("4")) {
            hideMark();
            DogMark.setImageResource(R.drawable.radio_btn_selected);
        } else if (ring.equals("5")) {
            hideMark();
            DropMark.setImageResource(R.drawable.radio_btn_selected);
        } else {
            hideMark();
            WaveMark.setImageResource(R.drawable.radio_btn_selected);
        }
    }

    private void setRingTone(final String ring) {
        // An unchanged choice is reported and nothing is sent.
        if(prevTone.equals(ring)){
            CommonUtil.showMessage(getApplicationContext(),getString(R.string.ringtone_setting_not_change));
            return;
        }

        // setWatchConfig receives only the kid id, context and tag, so the new ring has to be in
        // the manager's config object before the call.
        WatchSettingManager.getInstance().getWatchConfig().setRing(ring);
        WatchSettingManager.getInstance().setWatchConfig(DataManager.getInstance().getCurrentKidId(),
                this,
                RingtoneSelectionActivity.class.getSimpleName(),
                new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        CommonUtil.showMessage(getApplicationContext(), getString(R.string.set_ring_tong));
                        // On success the mark is redrawn and the activity finishes; prevTone is
                        // not updated because the screen is closing.
                        showRingtone(ring);
                        finish();
                    }

                    @Override
                    public boolean doFail() {
                        return false;
                    }

                });


    }

    @Override
    public void onClick(View v) {
        // Save pushes the candidate; each row click marks its row, starts its preview and sets the
        // candidate code without saving anything.
        switch (v.getId()) {
            case R.id.toolbar_text:
                setRingTone(candidateTone);
                break;
            case R.id.toolbar_back:
                onBackPressed();
                break;
            case R.id.wave_selection:
                hideMark();
                WaveMark.setImageResource(R.drawable.radio_btn_selected);

                playSound(R.raw.sweet);
                candidateTone = "1";
                break;
            case R.id.birds_selection:
                hideMark();
                BirdsMark.setImageResource(R.drawable.radio_btn_selected);

                playSound(R.raw.chocolate);
                candidateTone = "2";
                break;
            case R.id.insect_selection:
                hideMark();
                InsectMark.setImageResource(R.drawable.radio_btn_selected);

                playSound(R.raw.happiness);
                candidateTone = "3";
                break;
            case R.id.dogs_selection:
                hideMark();
                DogMark.setImageResource(R.drawable.radio_btn_selected);

                playSound(R.raw.rounded);
                candidateTone = "4";
                break;
            case R.id.drop_selection:
                hideMark();
                DropMark.setImageResource(R.drawable.radio_btn_selected);

                playSound(R.raw.sojourn);
                candidateTone = "5";
                break;
        }
    }

    private void hideMark() {
        WaveMark.setImageResource(R.drawable.radio_btn_normal);
        BirdsMark.setImageResource(R.drawable.radio_btn_normal);
        InsectMark.setImageResource(R.drawable.radio_btn_normal);
        DogMark.setImageResource(R.drawable.radio_btn_normal);
        DropMark.setImageResource(R.drawable.radio_btn_normal);
    }

    /**
     * Stops and releases any earlier player before creating a new one, so tapping rows in quick
     * succession does not leave two previews playing. An exception while creating or starting,
     * including a null from MediaPlayer.create, is printed, and onClick still sets the candidate
     * code afterwards.
     */
    private void playSound(int soundSrc) {
        try {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            mPlayer = MediaPlayer.create(this, soundSrc);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the preview player so its native resources are freed when the screen is
        // destroyed.
        if(mPlayer != null) {
            if(mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

}
