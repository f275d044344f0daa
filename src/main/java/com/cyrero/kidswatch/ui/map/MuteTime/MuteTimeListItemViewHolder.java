/*
 * Holds the views of one mute period row and relays their clicks to a listener, which the adapter
 * sets to itself when creating the holder. The start and end time fields are edit boxes that take
 * no typed input, so a tap only raises a click and the time is chosen in a picker opened by the
 * listener. Clicks are dropped while no listener is set.
 */
package com.cyrero.kidswatch.ui.map.MuteTime;

import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class MuteTimeListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public TextView mMuteTimeLable;
    public ImageView mMuteTimeStatus;
    public EditText mMuteTimeStarttime;
    public EditText mMuteTimeEndtime;
    public TextView mMuteTimeDelete;
    public ImageView mMuteTimeDivider;
    private OnClickedMuteTimeItemListener mListener;

    /**
     * Callback receiving the holder and the clicked child view, so one listener can serve every
     * row and tell the controls apart by id.
     */
    public interface OnClickedMuteTimeItemListener {
        void onClicked(MuteTimeListItemViewHolder holder, View v);
        void onLongClicked(RecyclerView.ViewHolder holder);
    }


    public MuteTimeListItemViewHolder(View itemView) {
        super(itemView);

        mMuteTimeLable = (TextView) itemView.findViewById(R.id.mute_time_item_label);
        mMuteTimeStatus = (ImageView) itemView.findViewById(R.id.mute_time_item_on_off);
        mMuteTimeStarttime = (EditText) itemView.findViewById(R.id.mute_time_item_starttime);
        mMuteTimeEndtime = (EditText) itemView.findViewById(R.id.mute_time_item_endtime);
        mMuteTimeDelete = (TextView) itemView.findViewById(R.id.mute_time_item_delete_tv);
        mMuteTimeDivider = (ImageView) itemView.findViewById(R.id.mute_time_item_divider);

        // TYPE_NULL keeps the soft keyboard from opening, leaving these fields to be changed only
        // through the click path.
        mMuteTimeStarttime.setInputType(InputType.TYPE_NULL);
        mMuteTimeEndtime.setInputType(InputType.TYPE_NULL);

    }

    /**
     * The same holder is the click listener for all four controls; onClick passes the view along
     * to identify which one was tapped.
     */
    public void setMuteTimeItemListener() {

        mMuteTimeStatus.setOnClickListener(this);
        mMuteTimeDelete.setOnClickListener(this);
        mMuteTimeStarttime.setOnClickListener(this);
        mMuteTimeEndtime.setOnClickListener(this);

    }

    public void setmListener(OnClickedMuteTimeItemListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClicked(this, v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mListener != null) {
            mListener.onLongClicked(this);
        }

        // Returning false leaves the long press unconsumed, so normal click handling can still
        // follow.
        return false;
    }
}
