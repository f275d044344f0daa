/*
 * Shows a phone-side list of watch mute periods and keeps each row's edits in step with the shared
 * watch configuration held by WatchSettingManager. Rows are bound from a list of MuteTimeListItem
 * objects; each row's view holder forwards its clicks to onClicked, which toggles the switch,
 * opens a 24-hour TimePickerDialog, or asks for delete confirmation through PromptDialog. A row's
 * list position doubles as its index in the watch config, so the list and config must stay in the
 * same order. Every change ends in saveWatchConfig, which sends the whole config for the current
 * kid and reports success with a toast-style message.
 */
package com.cyrero.kidswatch.ui.map.MuteTime;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.ui.Dialog.PromptDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class MuteTimeListItemAdapter extends RecyclerView.Adapter<MuteTimeListItemViewHolder> implements MuteTimeListItemViewHolder.OnClickedMuteTimeItemListener, PromptDialog.OnBtnClickedCallback{

    private FragmentActivity mRootActivity;
    private Context mRootContext;
    private ArrayList<MuteTimeListItem> mDataset;
    private static final int ITEM_COUNT = 0;
    /**
     * Row waiting for delete confirmation; set before the dialog opens because the answer arrives
     * later in onBtnClicked, and reset to NO_POSITION after either button.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;
    private TimePickerDialog mTimePickerDialog;
    /**
     * Applied to every bound row's controls by setAllItemsEnable, so toggling it needs a rebind.
     */
    private boolean mAllItemsEnabled = true;

    public MuteTimeListItemAdapter(FragmentActivity activity, Context context, ArrayList<MuteTimeListItem> dataset) {
        mRootActivity = activity;
        mRootContext = context;
        mDataset = dataset;
    }

    public MuteTimeListItem getItem(int position) {
        // Returns null rather than throwing for a position at or past the end; a negative position
        // still reaches get.
        return position >= mDataset.size()? null : mDataset.get(position);
    }

    public boolean addItem(int position, MuteTimeListItem item) {

        // Inserting at size appends; anything larger is refused without touching the list.
        if (position > mDataset.size()) {
            return false;
        }

        mDataset.add(position, item);
        // Also refreshes the row before the new one, whose divider may now need showing.
        // Appending at position == size is allowed.
        if (position > 0) {
            notifyItemChanged(position - 1);
        }
        notifyItemInserted(position);

        return true;
    }

    public boolean removeItem(int position) {

        // Only the upper bound is checked; the delete path checks for negatives before calling
        // this.
        if (position >= mDataset.size()) {
            return false;
        }

        mDataset.remove(position);
        notifyItemRemoved(position);

        return true;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setAllEnabled(boolean enabled) {
        mAllItemsEnabled = enabled;
        // Rebinds every row so onBindViewHolder re-runs setAllItemsEnable with the new flag.
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public MuteTimeListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mute_time_item, parent, false);
        MuteTimeListItemViewHolder viewHolder = new MuteTimeListItemViewHolder(v);
        // The adapter receives every click from the row and dispatches on the clicked view's id.
        viewHolder.setmListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MuteTimeListItemViewHolder holder, final int position) {

        if(position < mDataset.size() && position >= 0) {
            // The label number is 1-based, so position 0 shows the label text followed by " 1".
            String strNo = Integer.toString(position + 1);
            String strLabel = mRootContext.getString(R.string.mute_time_item_lable_str);
            holder.mMuteTimeLable.setText(strLabel + " " + strNo);
            MuteTimeListItem item = mDataset.get(position);
            if (item.getMuteTimeEnable()) {
                holder.mMuteTimeStatus.setImageResource(R.drawable.switch_on);
            } else {
                holder.mMuteTimeStatus.setImageResource(R.drawable.switch_off);
            }
            holder.mMuteTimeStarttime.setText(item.getTimeStart());
            holder.mMuteTimeEndtime.setText(item.getTimeEnd());
            // Listeners are attached on each bind; the holder only relays clicks, and onClicked
            // reads the current adapter position itself.
            holder.setMuteTimeItemListener();

            // Only the last row hides its divider, which is why insertions and deletions refresh
            // neighbouring rows.
            if (position == mDataset.size() - 1) {
                holder.mMuteTimeDivider.setVisibility(View.GONE);
            } else {
                holder.mMuteTimeDivider.setVisibility(View.VISIBLE);
            }

        } else {
            holder.mMuteTimeDelete.setText(mRootContext.getString(R.string.invalid_mute_time));
        }

        setAllItemsEnable(holder);
    }

    private void setAllItemsEnable(final MuteTimeListItemViewHolder holder) {
        holder.mMuteTimeStatus.setEnabled(mAllItemsEnabled);
        holder.mMuteTimeStarttime.setEnabled(mAllItemsEnabled);
        holder.mMuteTimeEndtime.setEnabled(mAllItemsEnabled);
        holder.mMuteTimeDelete.setEnabled(mAllItemsEnabled);
    }

    @Override
    public void onClicked(final MuteTimeListItemViewHolder holder, View v) {

        // The adapter position is read at click time, not captured at bind time, so it stays
        // correct after rows move.
        final int position = holder.getAdapterPosition();
        if (position >= mDataset.size()) {
            return;
        }

        switch (v.getId()) {
            case R.id.mute_time_item_on_off:
                final MuteTimeListItem onoff_item = mDataset.get(position);
                Long muteStatus;
                if (onoff_item.getMuteTimeEnable()) {
                    holder.mMuteTimeStatus.setImageResource(R.drawable.switch_off);
                    onoff_item.setMuteTimeEnable(false);
                    // The config stores the switch as 1 for on and 0 for off, at the same index as
                    // the row.
                    muteStatus = 0L;
                } else {
                    holder.mMuteTimeStatus.setImageResource(R.drawable.switch_on);
                    onoff_item.setMuteTimeEnable(true);
                    muteStatus = 1L;
                }

                mDataset.set(position, onoff_item);
                WatchSettingManager.getInstance().getWatchConfig().setMuteTimeStatus(position, muteStatus);
                saveWatchConfig(false);

                break;

            case R.id.mute_time_item_starttime:

                final MuteTimeListItem item_start = mDataset.get(position);
                // Expects "HH:MM" with a two-digit hour: "07:30" gives hour 7 and minute 30, and
                // these seed the picker.
                int hour = Integer.valueOf(item_start.getTimeStart().substring(0, 2));
                int min = Integer.valueOf(item_start.getTimeStart().substring(3));
                mTimePickerDialog = new TimePickerDialog(mRootContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The row text is updated even when the picked time equals the stored one.
                        String starthour = FormatString(hourOfDay);
                        String startmin = FormatString(minute);
                        holder.mMuteTimeStarttime.setText(starthour + ":" + startmin);

                        // Both sides are reduced to seconds since midnight before comparing, so
                        // only a real hour or minute change is saved; 08:15 gives 29700.
                        Long orgltime = toHourMini(WatchSettingManager.getInstance().getWatchConfig().getMuteStartTime(position));
                        Long chgltime = Long.valueOf(hourOfDay * 60 * 60 + minute * 60);
                        if (!orgltime.equals(chgltime)) {
                            item_start.setTimeStart(starthour + ":" + startmin);
                            mDataset.set(position, item_start);
                            // The config stores an epoch-seconds value, so the time of day is
                            // placed onto today's date before being stored.
                            Long lSendTime = toSecondsSince1970(chgltime);
                            WatchSettingManager.getInstance().getWatchConfig().setMuteStartTime(position, lSendTime);
                            saveWatchConfig(false);

                        }

                    }
                }, hour, min, true);//Yes 24 hour time
                mTimePickerDialog.show();
                break;

            case R.id.mute_time_item_endtime:

                // Same flow as the start time, but against the end time fields of the item and the
                // config.
                final MuteTimeListItem item_end = mDataset.get(position);
                int endhour = Integer.valueOf(item_end.getTimeEnd().substring(0, 2));
                int endmin = Integer.valueOf(item_end.getTimeEnd().substring(3));
                mTimePickerDialog = new TimePickerDialog(mRootContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String endhour = FormatString(hourOfDay);
                        String endmin = FormatString(minute);
                        holder.mMuteTimeEndtime.setText(endhour + ":" + endmin);

                        Long orgltime = toHourMini(WatchSettingManager.getInstance().getWatchConfig().getMuteEndTime(position));
                        Long chgltime = Long.valueOf(hourOfDay * 60 * 60 + minute * 60);
                        if (!orgltime.equals(chgltime)) {
                            item_end.setTimeEnd(endhour + ":" + endmin);
                            mDataset.set(position, item_end);
                            Long lSendTime = toSecondsSince1970(chgltime);
                            WatchSettingManager.getInstance().getWatchConfig().setMuteEndTime(position, lSendTime);
                            saveWatchConfig(false);
                        }

                    }
                }, endhour, endmin, true);//Yes 24 hour time
                mTimePickerDialog.show();
                break;

            case R.id.mute_time_item_delete_tv:

                mSelectedPosition = position;
                PromptDialog.getInstance(mRootContext).showDeleteDialog(mRootContext.getString(R.string.mute_time_delete_title),
                        mRootContext.getString(R.string.mute_time_delete_description), this);

                break;

            default:
        }

    }

    @Override
    public void onLongClicked(RecyclerView.ViewHolder holder) {

    }

    /**
     * Left-pads single-digit values with a zero: 7 gives "07", 12 stays "12".
     */
    public static String FormatString(int target) {
        String tmpstring = Integer.toString(target);
        if(tmpstring.length() == 1) {
            tmpstring = "0" + tmpstring;
        }
        return tmpstring;
    }

    @Override
    public void onBtnClicked(int index) {
        // Index 0 confirms the delete and 1 cancels it; any other index leaves the pending
        // position set.
        if (0 == index) {
            if (mSelectedPosition >= 0 && mSelectedPosition < mDataset.size()) {
                removeItem(mSelectedPosition);
                // Full refresh so the new last row hides its divider and all row numbers shift
                // down by one.
                notifyDataSetChanged();
                // Removed from the config at the same index as the list, keeping both in the same
                // order.
                WatchSettingManager.getInstance().getWatchConfig().deleteMuteTime(mSelectedPosition);
                saveWatchConfig(true);
                mSelectedPosition = RecyclerView.NO_POSITION;
            }
        }
        else if (1 == index) {
            mSelectedPosition = RecyclerView.NO_POSITION;
        }
    }

    /**
     * Takes the current epoch seconds, subtracts the elapsed UTC hours and minutes, then adds the
     * given seconds-of-day, e.g. 3600 lands one hour after that base.
     */
    public static long toSecondsSince1970(long second) {
        long current = System.currentTimeMillis();

        Calendar curCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        curCal.setTimeInMillis(current);
        int curhour = curCal.get(Calendar.HOUR_OF_DAY);
        int curmin = curCal.get(Calendar.MINUTE);

        long today12a = current / 1000 - (curhour * 60 * 60) - (curmin * 60);
        return today12a + second;
    }
    /**
     * Inverse of the above in UTC: epoch seconds are cut down to the hour and minute of their day
     * and returned as seconds, e.g. 3723 gives 01:02 and 3720.
     */
    public static long toHourMini(Long second) {
        Calendar curCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        curCal.setTimeInMillis(second * 1000);
        int hour = curCal.get(Calendar.HOUR_OF_DAY);
        int min = curCal.get(Calendar.MINUTE);

        return hour*60*60 + min*60;
    }

    /**
     * Unlike the helpers above this uses the device's default time zone, and returns minutes
     * rather than seconds: 14:05 gives 845.
     */
    public static long getCurrentHourandMin() {

        long current = System.currentTimeMillis();

        Calendar curCal = Calendar.getInstance();
        curCal.setTimeInMillis(current);
        int hour = curCal.get(Calendar.HOUR_OF_DAY);
        int min = curCal.get(Calendar.MINUTE);

        return hour*60 + min;
    }

    public void saveWatchConfig(final boolean blDelete) {
        // Sends the whole shared config for the kid currently selected in DataManager, tagged with
        // MuteTimeFragment's simple name.
        WatchSettingManager.getInstance().setWatchConfig(DataManager.getInstance().getCurrentKidId(), mRootContext,
                MuteTimeFragment.class.getSimpleName(),new DataManagerCallback() {
                    @Override
                    public void doSuccess() {

                        // The flag only picks which success message is shown; a delete and a plain
                        // save are sent the same way.
                        if(blDelete){
                            CommonUtil.showMessage(mRootContext, mRootContext.getString(R.string.delete_mute_time_succeed));
                        }
                        else{
                            CommonUtil.showMessage(mRootContext, mRootContext.getString(R.string.setwatchconfig_succeed));
                        }

                    }

                    @Override
                    public boolean doFail() {

                        // Failure shows nothing here and reports the failure as not handled.
                        return false;
                    }
                });
    }


}
