package com.cyrero.kidswatch.ui.VoiceMail;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

/**
 * The popup shown while a voice mail is recorded. It has three states: recording (microphone and
 * a level bar of 1..MAX_LEVEL), want to cancel, and too short. A new dialog is built for every
 * recording; the state changes act only while it is showing.
 */
public class AudioDialogManager {
    /**
     * Highest level passed to updateVoiceLevel, the same as VoiceMailManager asks of the recorder.
     */
    private static final int MAX_LEVEL = 7;

    private Context mContext;
    private Dialog mDialog = null;
    private ImageView mIcon;
    private ImageView mLevel;
    private TextView mLabel;

    public AudioDialogManager(Context context) {
        mContext = context;
    }

    public void showRecordingDialog() {
        dimissDialog();
        View view = LayoutInflater.from(mContext).inflate(R.layout.msg_audio_dialog, null);
        mDialog = new Dialog(mContext, R.style.dialog);
        //Force a non-fullscreen window
        Window window = mDialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        // Only the recorder closes it, through dimissDialog.
        mDialog.setCancelable(false);

        mIcon = (ImageView) view.findViewById(R.id.msg_dialog_icon);
        mLevel = (ImageView) view.findViewById(R.id.msg_dialog_level);
        mLabel = (TextView) view.findViewById(R.id.msg_dialog_label);

        setState(R.drawable.msg_recorder_mic, true, R.string.msg_recording_hint);
        updateVoiceLevel(1);
        mDialog.show();
    }

    public void recording() {
        if (isShowing()) {
            setState(R.drawable.msg_recorder_mic, true, R.string.msg_recording_hint);
        }
    }

    public void wantToCancel() {
        if (isShowing()) {
            setState(R.drawable.msg_recorder_cancel, false, R.string.release_cancel_send);
        }
    }

    public void tooShort() {
        if (isShowing()) {
            setState(R.drawable.msg_recorder_too_short, false, R.string.msg_too_short);
        }
    }

    public void dimissDialog() {
        if (isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * level runs 1..MAX_LEVEL; the bar shows that share of its height (drawable level 0..10000).
     */
    public void updateVoiceLevel(int level) {
        if (mDialog != null) {
            mLevel.setImageLevel(level * 10000 / MAX_LEVEL);
        }
    }

    private boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    private void setState(int iconRes, boolean showLevel, int labelRes) {
        mIcon.setImageResource(iconRes);
        mLevel.setVisibility(showLevel ? View.VISIBLE : View.GONE);
        mLabel.setText(labelRes);
    }
}
