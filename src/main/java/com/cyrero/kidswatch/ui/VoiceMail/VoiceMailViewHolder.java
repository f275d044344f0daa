/*
 * Holds the views of one voice-mail list row, which contains both a received-message block and a
 * sent-message block plus a shared time label. setType shows one block and hides the other, so one
 * row layout serves both directions. setTime hides the time label when its text is empty. Most
 * child views are public so the adapter can fill them directly, while the two block containers and
 * the time label are reached only through these methods.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class VoiceMailViewHolder extends RecyclerView.ViewHolder {

    public ImageView mReceiveImage;
    public TextView mReceiveName;
    public TextView mReceiveDuration;
    public CheckBox mReceiveCheck;
    private RelativeLayout mReceiveLayout;
    public LinearLayout mReceiveVoiceLayout;
    public ImageView mReceiveVoiceImage;
    public ImageView mUnreadStatus;

    public ImageView mOutImage;
    public TextView mOutName;
    public TextView mOutDuration;
    public CheckBox mOutCheck;
    private RelativeLayout mOutLayout;
    public LinearLayout mOutVoiceLayout;
    public ImageView mOutVoiceImage;
    public ImageView mSendFailed;

    private TextView mTime;

    private int mType;

    /**
     * Looks up every child once per holder so binding a row does not repeat findViewById; an id
     * missing from the row layout leaves its field null.
     */
    public VoiceMailViewHolder(View view) {
        super(view);

        // Receive
        mReceiveImage = (ImageView) view
                .findViewById(R.id.voice_mail_receive_item_image);
        mReceiveName = (TextView) view
                .findViewById(R.id.voice_mail_receive_item_name);
        mReceiveDuration = (TextView) view
                .findViewById(R.id.voice_mail_receive_item_duration);
        mReceiveLayout = (RelativeLayout) view
                .findViewById(R.id.voice_mail_receive_item);

        mReceiveVoiceLayout = (LinearLayout) view
                .findViewById(R.id.voice_mail_receive_item_voice_layout);
        mReceiveVoiceImage = (ImageView) view
                .findViewById(R.id.voice_mail_receive_item_voice_image);
        mUnreadStatus = (ImageView) view
                .findViewById(R.id.voice_mail_read_status);
        mReceiveCheck = (CheckBox) view
                .findViewById(R.id.voice_mail_receive_item_check);

        // Send
        mOutImage = (ImageView) view.findViewById(R.id.voice_mail_out_item_image);
        mOutName = (TextView) view.findViewById(R.id.voice_mail_out_item_name);
        mOutDuration = (TextView) view.findViewById(R.id.voice_mail_out_item_duration);
        mOutLayout = (RelativeLayout) view.findViewById(R.id.voice_mail_out_item);

        mOutVoiceLayout = (LinearLayout) view.findViewById(R.id.voice_mail_out_item_voice_layout);
        mOutVoiceImage = (ImageView) view.findViewById(R.id.voice_mail_out_item_voice_image);
        mSendFailed = (ImageView) view.findViewById(R.id.voice_mail_send_failed);
        mOutCheck = (CheckBox) view.findViewById(R.id.voice_mail_out_item_check);

        mTime = (TextView) view.findViewById(R.id.voice_mail_item_time);
    }

    public void setType(int type) {
        mType = type;

        // Type 1 is a received message
        if (mType == 1) {
            mOutLayout.setVisibility(View.GONE);
            mReceiveLayout.setVisibility(View.VISIBLE);
        } else {
            mOutLayout.setVisibility(View.VISIBLE);
            mReceiveLayout.setVisibility(View.GONE);
        }
    }

    public void setTime(String time) {
        mTime.setText(time);

        // time must not be null, as its length is read; an empty string sets blank text and hides
        // the label with GONE, so a row with no timestamp collapses that space.
        if(time.length() > 0) {
            mTime.setVisibility(View.VISIBLE);
        } else {
            mTime.setVisibility(View.GONE);
        }
    }
}
