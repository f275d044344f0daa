package com.cyrero.kidswatch.ui.VoiceMail;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;
import com.cyrero.kidswatch.ui.Dialog.RefreshDialog;
import com.cyrero.kidswatch.ui.FamilyNumbers.FamilyNumbersManager;
import com.cyrero.kidswatch.view.ImageTextButton;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Screen for the current kid's voice mails. It records new messages through VoiceMailManager and
 * lists the existing ones. While resumed it polls the list every 30 seconds, and an edit mode lets
 * the user delete messages. Swipe-to-refresh, toolbar clicks, the recorder-finish callback and
 * sensor events all arrive through the interfaces it implements.
 */
public class VoiceMailActivity extends AppCompatActivity implements VoiceMailManager.AudioFinishRecorderListener, SwipeRefreshLayout.OnRefreshListener, SensorEventListener, View.OnClickListener {

    private static final String TAG = "VoiceMailActivity";

    private Toolbar mToolbar;

    private View mLayout;
    private RecyclerView mVoiceMailList;
    private ImageTextButton mSpeakBtn;
    private LinearLayoutManager mLayoutManager;

    private VoiceMailListAdapter mAdapter;
    private VoiceMailManager mVoiceMan;

    private SwipeRefreshLayout mSwipeRefresh;

    private ImageView mToolbarBack;
    private ImageView mToolbarSettings;
    private TextView mToolbarCancel;

    private RelativeLayout mDeleteLayout;
    private ImageTextButton mDeleteAll;
    private ImageView mDelete;

    private RefreshDialog mRefreshDlg;

    /**
     * Request code for the permission dialog; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_RECORD_VOICE = 103;
    /**
     * All three permissions are requested together in one dialog, and a denial of any one of them
     * closes the screen.
     */
    private static String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The what-code of a poll tick; removeMessages and hasMessages use it to cancel or detect the
     * pending tick.
     */
    private final int REFRESH_MSG = 1;
    /**
     * 30000 ms, i.e. 30 s. The next tick is queued only after a poll's callback returns, so the
     * real period is 30 s plus the request time.
     */
    private final int REFRESH_INTERVAL = 30000;
    /**
     * Set when a tick starts a poll and cleared in the poll callbacks, so a tick that fires while
     * a request is still out does not start a second one.
     */
    private boolean mblRefreshing = false;
    /**
     * True between onPause and onResume. Poll callbacks that arrive then do not schedule a tick.
     */
    private boolean mblPaused = false;
    /**
     * Each REFRESH_MSG tick stops if the activity is finishing, waits another 30 s if a poll is in
     * flight, or otherwise starts a poll. The poll's callbacks queue the next tick, so tick and
     * callback form a loop that keeps running until onPause.
     */
    private Handler mRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A finishing activity drops any queued tick and queues no new one, which ends the
            // loop.
            if (isFinishing()) {
                mRefreshHandler.removeMessages(REFRESH_MSG);
                return;
            }
            // Overlapping requests are avoided by retrying one interval later rather than polling
            // now.
            if (mblRefreshing) {
                mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(REFRESH_MSG), REFRESH_INTERVAL);
                return;
            }
            mblRefreshing = true;
            // With no family numbers known for the kid, contacts are fetched first and the list
            // afterwards. true marks the request as a poll, so its callbacks will queue the next
            // tick.
            if (FamilyNumbersManager.getInstance().getFamilyNumberCount(DataManager.getInstance().getCurrentKidId()) <= 0) {
                getContactList(true);
            } else {
                getVoiceMailList(true);
            }
        }
    };

    /**
     * Proximity sensor; it stays null when the sensor manager or the sensor is unavailable.
     */
    private Sensor mSensor;
    private SensorManager mSensorManager;

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_mail);

        mToolbar = (Toolbar) findViewById(R.id.voice_mail_toolbar);
        setSupportActionBar(mToolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mLayout = findViewById(R.id.voice_main_container);
        mVoiceMailList = (RecyclerView) findViewById(R.id.voice_mail_list);
        mSpeakBtn = (ImageTextButton) findViewById(R.id.voice_mail_speak_btn);
        mSpeakBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
        // The size is read in pixels from the dimension resource and passed to the button as is.
        mSpeakBtn.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
        mSpeakBtn.setText(R.string.press_to_speak);
        mSpeakBtn.setImageResource(R.drawable.voice);

        mLayoutManager = new LinearLayoutManager(this);
        mVoiceMailList.setLayoutManager(mLayoutManager);
        mAdapter = new VoiceMailListAdapter(this);
        mVoiceMailList.setAdapter(mAdapter);

        // The manager drives recording from the speak button and calls onFinished on this activity
        // once a recording completes.
        mVoiceMan = new VoiceMailManager(this, mSpeakBtn);
        mVoiceMan.setAudioFinishRecorderListener(this);

        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.voice_mail_swipe_layout);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.red, R.color.grey, R.color.btn_background_blue);
        // The refresh spinner ends 24 dp down, converted to pixels for the screen; at density 3.0
        // that is 72 px.
        mSwipeRefresh.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        mToolbarBack = (ImageView) findViewById(R.id.toolbar_back_button);
        mToolbarBack.setOnClickListener(this);

        mToolbarSettings = (ImageView) findViewById(R.id.toolbar_setting);
        mToolbarSettings.setOnClickListener(this);

        mToolbarCancel = (TextView) findViewById(R.id.toolbar_cancel);
        mToolbarCancel.setOnClickListener(this);

        // The delete bar is made visible by receiveEvent when edit mode starts and hidden again by
        // onBackPressed.
        mDeleteLayout = (RelativeLayout) findViewById(R.id.voice_mail_delete_layout);

        mDeleteAll = (ImageTextButton) findViewById(R.id.voice_mail_delete_all);
        mDeleteAll.setImageResource(R.drawable.delete_all);
        mDeleteAll.setText(R.string.delete_all);
        mDeleteAll.setTextColor(ContextCompat.getColor(this, R.color.white));
        mDeleteAll.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));

        mDeleteAll.setOnClickListener(this);

        mDelete = (ImageView) findViewById(R.id.voice_mail_delete);
        mDelete.setOnClickListener(this);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (null != mSensorManager) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing permission triggers a request, while polling below starts regardless of the
        // outcome.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        }

        // The spinner stays visible until the first poll callback clears it.
        mSwipeRefresh.setRefreshing(true);
        mblPaused = false;
        // A zero delay queues the first tick right away on the main thread, so it runs after
        // onResume returns.
        mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(REFRESH_MSG), 0);

        if (null != mSensorManager) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The stored earpiece or speaker choice is reapplied here because onPause puts the audio
        // mode back to normal.
        setVoiceSink(mAdapter.getDataManager().getTurnoffSpeaker());
        // Bus events reach receiveEvent only between this call and the unregister in onPause.
        KidsWatchApp.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any playback in progress is stopped when the screen leaves the foreground.
        AudioPlayerManager.stop();
        // The phone leaves the earpiece (in-call) mode with the screen.
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

        mSwipeRefresh.setRefreshing(false);
        // Setting this flag before clearing the queue means a poll that completes after onPause
        // queues no new tick; onResume restarts the loop.
        mblPaused = true;
        mRefreshHandler.removeMessages(REFRESH_MSG);
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(this);
        }

        KidsWatchApp.getInstance().getEventBus().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinished(float second, String filePath) {
        Date currentTime = new Date();
        final VoiceMailItem item = new VoiceMailItem(filePath, "", (int) second, currentTime.getTime(), 0);
        String userId = KidsWatchApp.getInstance().getCurrentUserID();
        String currentKidId = DataManager.getInstance().getCurrentKidId();
        item.setUserId(userId);
        String identity = FamilyNumbersManager.getInstance().getIdentity(currentKidId, userId);
        item.setIdentity(identity);

        mAdapter.addVoiceMailItem(item);
        mAdapter.notifyItemChanged(mAdapter.getItemCount() - 1);
        mVoiceMailList.scrollToPosition(mAdapter.getItemCount() - 1);
        mAdapter.getDataManager().uploadVoiceMail(item, VoiceMailActivity.class.getSimpleName(), new DataManagerCallback() {

            @Override
            public void doSuccess() {
                sendVoiceEmail(item);
            }

            @Override
            public boolean doFail() {
                // On a failed upload the item stays in the adapter and the list is just redrawn.
                mAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    // send voice mail after the upload succeeds.
    public void sendVoiceEmail(VoiceMailItem item) {
        item.setBroadcast(mAdapter.getDataManager().getSendBroadcast());
        mAdapter.getDataManager().sendVoiceMail(item, VoiceMailActivity.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean doFail() {
                mAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    @Override
    public void onRefresh() {
        if (FamilyNumbersManager.getInstance().getFamilyNumberCount(DataManager.getInstance().getCurrentKidId()) <= 0) {
            getContactList(false);
        } else {
            getVoiceMailList(false);
        }
    }

    /**
     * Fetches the kid's family numbers. On success it hands blGetPre on to getVoiceMailList, which
     * then clears the refresh state. On failure the state is cleared here, a message is shown, and
     * for a poll the next tick is queued.
     */
    private void getContactList(final boolean blGetPre) {
        FamilyNumbersManager.getInstance().refreshFamilyNumberList(DataManager.getInstance().getCurrentKidId(), VoiceMailActivity.class.getSimpleName(),
                false, new DataManagerCallback() {

                    @Override
                    public void doSuccess() {
                        if (!isFinishing()) {
                            getVoiceMailList(blGetPre);
                        }
                    }

                    @Override
                    public boolean doFail() {
                        if (!isFinishing()) {
                            mblRefreshing = false;
                            mSwipeRefresh.setRefreshing(false);
                            CommonUtil.showMessage(VoiceMailActivity.this, getString(R.string.failed_get_contacts));
                            // A tick is queued only for a poll, only while resumed, and only if
                            // none is already waiting, so at most one tick is ever pending.
                            if (blGetPre && !mblPaused && !mRefreshHandler.hasMessages(REFRESH_MSG)) {
                                mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(REFRESH_MSG), REFRESH_INTERVAL);
                            }
                        }
                        return false;
                    }
                });
    }

    private void getVoiceMailList(final boolean blGetPre) {
        // Whether to follow new messages is decided before the fetch. With 10 items and position 9
        // visible the list jumps to the new end; if the user has scrolled up to position 5 it
        // stays put.
        final boolean blScroll = blGetPre && mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1;
        // The same blGetPre flag is forwarded to the data layer, which owns the list the adapter
        // shows.
        mAdapter.getDataManager().getVoiceEmailList(blGetPre, VoiceMailActivity.class.getSimpleName(), new DataManagerCallback() {
            @Override
            public void doSuccess() {
                if (!isFinishing()) {
                    mblRefreshing = false;
                    mAdapter.notifyDataSetChanged();
                    if (blScroll) {
                        mVoiceMailList.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                    mSwipeRefresh.setRefreshing(false);
                    if (blGetPre && !mblPaused && !mRefreshHandler.hasMessages(REFRESH_MSG)) {
                        mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(REFRESH_MSG), REFRESH_INTERVAL);
                    }
                }
            }

            @Override
            public boolean doFail() {
                if (!isFinishing()) {
                    mblRefreshing = false;
                    mSwipeRefresh.setRefreshing(false);
                    if (blGetPre && !mblPaused && !mRefreshHandler.hasMessages(REFRESH_MSG)) {
                        mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(REFRESH_MSG), REFRESH_INTERVAL);
                    }
                }
                return false;
            }
        });
    }

    @Subscribe
    public void receiveEvent(VoiceMailEvent event) {
        // 0: the list entered edit mode
        if (event.mMsgType == 0) {
            mToolbarCancel.setVisibility(View.VISIBLE);
            mDeleteLayout.setVisibility(View.VISIBLE);
            mToolbarBack.setVisibility(View.GONE);
            mSpeakBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back leaves edit mode and clears the checked marks for the current kid
        // instead of closing the screen.
        if (mAdapter.isEdit()) {
            mAdapter.setEdit(false);
            mAdapter.getDataManager().clearChecked(DataManager.getInstance().getCurrentKidId());
            mToolbarCancel.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.GONE);
            mToolbarBack.setVisibility(View.VISIBLE);
            mSpeakBtn.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    private void requestPermission() {
        // The rationale check is true when the user has already refused a permission once; the
        // indefinite Snackbar then waits for OK before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(mLayout, R.string.permission_record, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(VoiceMailActivity.this, AUDIO_PERMISSIONS, REQUEST_RECORD_VOICE);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this, AUDIO_PERMISSIONS, REQUEST_RECORD_VOICE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_VOICE) {
            boolean blHasPermissionDenied = false;
            // An empty results array, which Android delivers when the request is interrupted,
            // finds no denial and leaves the screen open.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    blHasPermissionDenied = true;
                    CommonUtil.showMessage(getApplicationContext(), getString(R.string.permission_not_granted));
                    // The break means only one message is shown, however many permissions were
                    // refused.
                    break;
                }
            }
            if (blHasPermissionDenied) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back_button:
                onBackPressed();
                break;
            // Cancel and the back button both go through onBackPressed, so edit mode is left by a
            // single path.
            case R.id.toolbar_cancel:
                onBackPressed();
                break;
            case R.id.toolbar_setting:
                onClickSetting();
                break;
            case R.id.voice_mail_delete:
                deleteVoiceMail(false);
                break;
            case R.id.voice_mail_delete_all:
                deleteVoiceMail(true);
                break;
            default:
                break;
        }
    }

    private void onClickSetting() {
        // Option 0 turns broadcast off, option 1 turns it on, and option 2 flips between earpiece
        // and speaker; any other value does nothing.
        VoiceMailMenu voiceMailMenu = new VoiceMailMenu(this, mToolbarSettings, new VoiceMailMenu.SelectedCallback() {
            @Override
            public void onSelected(int option) {
                if (option == 0) {
                    mAdapter.getDataManager().setSendBroadcast(false);
                } else if (option == 1) {
                    mAdapter.getDataManager().setSendBroadcast(true);
                } else if (option == 2) {
                    boolean turnoffSpeaker = !mAdapter.getDataManager().getTurnoffSpeaker();
                    // The new routing is applied to the audio system first and then stored, and
                    // the stored value is what onResume reapplies.
                    setVoiceSink(turnoffSpeaker);
                    mAdapter.getDataManager().setTurnoffSpeaker(turnoffSpeaker);
                }
            }
        });
        // The menu is given the current settings before it is shown.
        voiceMailMenu.setBroadcast(mAdapter.getDataManager().getSendBroadcast());
        voiceMailMenu.setTurnOffSpeaker(mAdapter.getDataManager().getTurnoffSpeaker());
        voiceMailMenu.show();
    }

    /**
     * true routes playback to the earpiece: the speaker goes off, in-call mode is set and the
     * volume keys control the call stream. false sets the same three things back the other way, in
     * reverse order.
     */
    private void setVoiceSink(boolean blTurnOffSpeaker) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.e(TAG, "speaker on is " + audioManager.isSpeakerphoneOn() + ", and app request to " + (!blTurnOffSpeaker ));
        if (blTurnOffSpeaker) {
            audioManager.setSpeakerphoneOn(false);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setVolumeControlStream(AudioManager.STREAM_SYSTEM);
            audioManager.setSpeakerphoneOn(true);
        }
        Log.e(TAG, "speaker on now is " + audioManager.isSpeakerphoneOn());
    }

    private void deleteVoiceMail(final boolean blAll) {
        // blAll picks both the prompt text and the kind of delete request sent to the data layer.
        String content = blAll ? getString(R.string.delete_all_voice) : getString(R.string.delete_voice_message);
        PromptDialog.getInstance(this).showDeleteDialog(getString(R.string.delete_voice_title), content, new PromptDialog.OnBtnClickedCallback() {
            @Override
            public void onBtnClicked(int type) {
                // 0: the confirm button
                if (type == 0) {
                    // The progress dialog covers the request, and both callbacks hide it again.
                    showRefreshDlg();
                    mAdapter.getDataManager().deleteVoiceMail(blAll, VoiceMailActivity.class.getSimpleName(), new DataManagerCallback() {
                        @Override
                        public void doSuccess() {
                            hideRefreshDlg();
                            // A successful delete redraws the list but keeps edit mode on; the
                            // user leaves it with Back or Cancel.
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public boolean doFail() {
                            hideRefreshDlg();
                            // On failure only a message is shown, and the list is left as it was.
                            CommonUtil.showMessage(VoiceMailActivity.this, getString(R.string.failed_to_delete_voice));
                            return false;
                        }
                    });
                }
            }
        });

    }

    private void showRefreshDlg() {
        // The dialog is created on first use and reused after that; hide keeps the instance for
        // the next delete.
        if (null == mRefreshDlg) {
            mRefreshDlg = new RefreshDialog(this);
        }
        mRefreshDlg.show();
    }

    private void hideRefreshDlg() {
        if (null != mRefreshDlg) {
            mRefreshDlg.hide();
        }
    }
}
