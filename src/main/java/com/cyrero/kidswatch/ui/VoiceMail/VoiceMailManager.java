/*
 * Drives hold-to-talk recording on a button. A long press sets mReady and asks
 * AudioRecorderManager to prepare. Its wellPrepared callback posts a message that shows the
 * recording dialog and starts a thread that counts time in 0.1 s steps and requests level updates.
 * Touch moves switch between the recording and want-to-cancel states by distance from the button.
 * Release or a 15 s timeout calls endRecorder, which discards too-short or cancelled takes or
 * passes the length and file path to the listener, and then always resets the state.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.view.ImageTextButton;

/**
 * Description:
 * 1. Capture voice mail user's speaking
 * 2. Record into an audio file and delivery the file path to the finish listener
 */
public class VoiceMailManager implements AudioRecorderManager.AudioStageListener {
    private Context mRootContext;
    /**
     * Appended to the external storage root by getAudioDir.
     */
    private static final String AUDIO_DIR = "/kidswatch/voicemail";

    private ImageTextButton mSpeakBtn;
    private AudioDialogManager mDialogManager;
    private AudioRecorderManager mAudioRecorderManager;

    private final static int STATE_NORMAL = 1;
    private final static int STATE_RECORDING = 2;
    private final static int STATE_WANT_TO_CANCEL = 3;

    private int mCurrentState = STATE_NORMAL;
    private boolean isRecording = false;
    /**
     * Set only by the long press and cleared by reset. Without it, a release just resets, and a
     * late "prepared" message is ignored.
     */
    private boolean mReady;  //whether the press timer is established.

    /**
     * Pixels beyond the button's top or bottom edge that a finger may drift before the take counts
     * as cancelled.
     */
    private final static int DISTANCE_Y_CANCEL = 50;

    private final static int MAX_RECORDER_TIME = 15;//seconds

    private static final int MSG_AUDIO_PREPARED = 0x110;// a signal for dialog showing
    private static final int MSG_VOICE_CHANGE = 0x111;// a signal for update dialog microphone image
    private static final int MSG_DIALOG_DIMISS = 0x112;// a signal for dialog image
    private static final int MSG_RECORDER_TIMEOUT = 0x113;

    /**
     * Elapsed seconds counted by the level thread, which adds 0.1 after each 100 ms sleep; it is
     * not read from a clock.
     */
    private float mTime = 0;

    public static final String getAudioDir() {
        String root = Environment.getExternalStorageDirectory() + AUDIO_DIR;
        return root;
    }


    /**
     * Created without a looper argument, so it runs on the constructing thread's looper; the
     * worker thread posts here so that dialog updates stay on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_PREPARED:
                    // The press may already have been released while the recorder was preparing.
                    if (!mReady) {
                        break;
                    }
                    // Removes a dismissal still pending from an earlier too-short take, so it does
                    // not close the new dialog.
                    removeMessages(MSG_DIALOG_DIMISS);
                    mDialogManager.showRecordingDialog();
                    isRecording = true;
                    new Thread(mGetVoiceLevelRunnable).start();
                    break;
                case MSG_VOICE_CHANGE:
                    mDialogManager.updateVoiceLevel(mAudioRecorderManager.getVoiceLevel(7));
                    break;
                case MSG_DIALOG_DIMISS:
                    mDialogManager.dimissDialog();
                    break;
                case MSG_RECORDER_TIMEOUT:
                    // The time is past 0.6 s by now, so the take is delivered unless the finger is
                    // in the cancel area. reset then clears mReady, so the later ACTION_UP only
                    // resets.
                    endRecorder();

                    String toast = String.format(mRootContext.getString(R.string.recorder_timeout), MAX_RECORDER_TIME);
                    CommonUtil.showMessage(mRootContext, toast);
                    break;
            }
        }
    };

    public VoiceMailManager(Context context, ImageTextButton button) {
        mSpeakBtn = button;
        mRootContext = context;
        mDialogManager = new AudioDialogManager(mRootContext);
        mAudioRecorderManager = AudioRecorderManager.getInstance(VoiceMailManager.getAudioDir());
        mAudioRecorderManager.setOnAudioStageListener(this);

        mSpeakBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mReady = true;
                mAudioRecorderManager.prepareAudio();
                return false;
            }
        });

        // Returns false so the button still handles the events itself, which is what lets its long
        // click fire.
        mSpeakBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Only changes the button text here; isRecording is still false, so no
                        // dialog call is made.
                        changeState(STATE_RECORDING);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isRecording) {
                            if (wantToCancel(x, y)) {
                                changeState(STATE_WANT_TO_CANCEL);
                            } else {
                                changeState(STATE_RECORDING);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        endRecorder();
                        break;
                }
                return false;
            }
        });
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.mListener = listener;
    }

    public interface AudioFinishRecorderListener {
        void onFinished(float second, String filePath);
    }

    private AudioFinishRecorderListener mListener;

    private Runnable mGetVoiceLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // Loops until reset clears isRecording, or until the count passes 15, which takes
            // about 150 ticks.
            while (isRecording) {
                try {
                    Thread.sleep(100);
                    mTime += 0.1f;
                    mHandler.sendEmptyMessage(MSG_VOICE_CHANGE);
                    if (mTime > MAX_RECORDER_TIME) {
                        mHandler.sendEmptyMessage(MSG_RECORDER_TIMEOUT);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    // prepared
    @Override
    public void wellPrepared() {
        mHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
    }

    private void reset() {
        // Cleared first so that the level thread's loop ends.
        isRecording = false; //consider the fast click case.
        changeState(STATE_NORMAL);
        mReady = false;
        mTime = 0;
    }

    // if the moving y is exceed cancel range [-DISTANCE_Y_CANCEL, button.height + DISTANCE_Y_CANCEL]
    private boolean wantToCancel(int x, int y) {
        if (x < 0 || x > mSpeakBtn.getWidth()) {
            return true;
        }

        if (y < -DISTANCE_Y_CANCEL || y > mSpeakBtn.getHeight() + DISTANCE_Y_CANCEL) {
            return true;
        }

        return false;
    }

    private void changeState(int state) {
        // Acts only on a real change, so a stream of MOVE events does not keep calling the dialog.
        if (mCurrentState != state) {
            mCurrentState = state;
            switch (mCurrentState) {
                case STATE_RECORDING:
                    mSpeakBtn.setText(R.string.release_send);
                    if (isRecording) {
                        mDialogManager.recording();
                    }
                    break;
                case STATE_NORMAL:
                    mSpeakBtn.setText(R.string.press_to_speak);
                    break;
                case STATE_WANT_TO_CANCEL:
                    mSpeakBtn.setText(R.string.release_cancel_send);
                    mDialogManager.wantToCancel();
                    break;
            }
        }
    }

    /**
     * Without a long press there is nothing to stop. A take that never started or lasted under 0.6
     * s is cancelled, and the "too short" dialog closes after 1300 ms. In the recording state the
     * file is released and reported; in the cancel state it is discarded.
     */
    private void endRecorder() {
        if (!mReady) {
            reset();
            return;
        }
        if (!isRecording || mTime < 0.6f) {
            mDialogManager.tooShort();
            mAudioRecorderManager.cancel();
            mHandler.sendEmptyMessageDelayed(MSG_DIALOG_DIMISS, 1300);
        } else if (mCurrentState == STATE_RECORDING) {
            mDialogManager.dimissDialog();
            mAudioRecorderManager.release();
            if (mListener != null) {
                mListener.onFinished(mTime, mAudioRecorderManager.getCurrentFilePath());
            }
        } else if (mCurrentState == STATE_WANT_TO_CANCEL) {
            mAudioRecorderManager.cancel();
            mDialogManager.dimissDialog();
        }
        reset();
    }
}
