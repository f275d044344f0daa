/*
 * Shows a drop-down popup under an anchor view with three options, reports the tapped option to a
 * SelectedCallback as an int code, and keeps check-mark images inside the popup in step. The
 * constructor builds the whole view tree and the PopupWindow at once, so show, hide and the two
 * setters can be called right after construction. Tapping either of the first two rows flips which
 * of their two marks is visible, as setBroadcast does, so those marks work as a pair. The third
 * row's mark changes only through setTurnOffSpeaker.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyrero.kidswatch.R;

public class VoiceMailMenu {

    /**
     * Codes passed to SelectedCallback.onSelected; they identify the tapped row.
     */
    public static final int JUST_KID = 0;
    public static final int FOR_OTHER = 1;
    public static final int TURN_OFF_SPEAKER = 2;

    private View mAnchorView;
    private View mView;
    private Context mContext;
    private PopupWindow mPopupWindow;
    /**
     * May be null; every click handler checks it before calling.
     */
    private SelectedCallback mCallback;

    private RelativeLayout mJustKidLayout;
    private RelativeLayout mForOtherLayout;
    private RelativeLayout mTurnoffSpeakerLayout;
    private ImageView mJustKidSelected;
    private ImageView mForOtherSelected;
    private ImageView mTurnoffSpeakerSelected;

    public VoiceMailMenu(Context context, View anchor, SelectedCallback callback) {
        mContext = context;
        mAnchorView = anchor;
        mCallback = callback;

        createWindow();
    }

    private void createWindow() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.voicemail_menu_view, null);

        mJustKidLayout = (RelativeLayout) mView.findViewById(R.id.just_kid_layout);
        mJustKidLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(mCallback != null) {
                    mCallback.onSelected(JUST_KID);
                }

                // These handlers use mPopupWindow and mark images that are assigned later in
                // createWindow; that works because a click can only arrive after the constructor
                // has finished.
                mPopupWindow.dismiss();
                mForOtherSelected.setVisibility(View.INVISIBLE);
                mJustKidSelected.setVisibility(View.VISIBLE);
            }
        });

        mForOtherLayout = (RelativeLayout) mView.findViewById(R.id.for_every_layout);
        mForOtherLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(mCallback != null) {
                    mCallback.onSelected(FOR_OTHER);
                }

                mPopupWindow.dismiss();
                mForOtherSelected.setVisibility(View.VISIBLE);
                mJustKidSelected.setVisibility(View.INVISIBLE);
            }
        });

        mJustKidSelected = (ImageView) mView.findViewById(R.id.just_kid_selected);
        mForOtherSelected = (ImageView) mView.findViewById(R.id.for_every_selected);
        // Only the for-other mark is hidden here; the just-kid mark keeps whatever visibility the
        // layout gives it.
        mForOtherSelected.setVisibility(View.INVISIBLE);

        mTurnoffSpeakerLayout = (RelativeLayout) mView.findViewById(R.id.turn_off_speaker_layout);
        mTurnoffSpeakerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(mCallback != null) {
                    mCallback.onSelected(TURN_OFF_SPEAKER);
                }

                // This row leaves its mark alone, so the owner updates it through
                // setTurnOffSpeaker.
                mPopupWindow.dismiss();
            }
        });

        mTurnoffSpeakerSelected = (ImageView) mView.findViewById(R.id.turn_off_speaker_selected);
        mTurnoffSpeakerSelected.setVisibility(View.INVISIBLE);


        // mPopupWindow is always null here, since createWindow runs only from the constructor.
        // Focusable plus outside-touchable lets a tap outside the popup or Back dismiss it.
        if(mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.white)));
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }
    }

    public void show() {
        // A second show call while the popup is open does nothing; offsets 0,0 place the popup
        // directly below the anchor's left edge.
        if(mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.showAsDropDown(mAnchorView, 0, 0);
        }
    }

    public void hide() {
        if(mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * true shows the for-other mark and hides just-kid, false does the reverse, so one of the two
     * is visible; the callback is not called.
     */
    public void setBroadcast(boolean enabled) {
        if(enabled) {
            mForOtherSelected.setVisibility(View.VISIBLE);
            mJustKidSelected.setVisibility(View.INVISIBLE);
        } else {
            mForOtherSelected.setVisibility(View.INVISIBLE);
            mJustKidSelected.setVisibility(View.VISIBLE);
        }
    }

    public void setTurnOffSpeaker(boolean turnOff) {
        if(turnOff) {
            mTurnoffSpeakerSelected.setVisibility(View.VISIBLE);
        } else {
            mTurnoffSpeakerSelected.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives JUST_KID, FOR_OTHER or TURN_OFF_SPEAKER after a row is tapped.
     */
    public interface SelectedCallback {
        void onSelected(int position);
    }
}
