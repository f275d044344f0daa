/*
 * Shows and edits a kid watch's mute settings: a mute switch, a vibrate switch and a list of mute
 * periods. When the view is created, loadConfig reads the shared WatchConfig from the
 * WatchSettingManager singleton, sets both switch images and fills the RecyclerView adapter. Each
 * switch click flips a local flag, writes it into that same config object and calls
 * saveWatchConfig to send the config for the current kid. A new period is entered in a dialog with
 * two time pickers and an on/off toggle. Pressing OK appends the period to the adapter and writes
 * it into the config at the same index, so list rows and config slots stay aligned.
 */
package com.cyrero.kidswatch.ui.map.MuteTime;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;

import java.util.ArrayList;

public class MuteTimeFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View mView;
    private Dialog mAddMuteTimeSelector;

    private ImageView mSetMute;
    private ImageView mSetVibrate;
    private TextView mTVAddMuteTime;
    private RecyclerView mMuteTimeList;
    /**
     * Period times as hour:minute text, set by the picker callbacks, shown in the dialog fields
     * and copied into the new list item on OK.
     */
    private String mStartTime;
    private String mEndTime;
    /**
     * Seconds since midnight as picked (08:30 gives 30600). OK then overwrites them in place with
     * the toSecondsSince1970 result before they are stored.
     */
    private Long mStartTimeLong;
    private Long mEndTimeLong;
    /**
     * Replaced with a new picker on every click of either time field.
     */
    private TimePickerDialog mTimePickerDialog;
    /**
     * Mirrors the config's mute flag and decides whether the blank image over the list is shown.
     */
    private boolean mMuteStatus = false;
    private boolean mVibrateStatus = false;
    private boolean mIsUpdated = false;
    /**
     * The dialog toggle, kept at 0 or 1. It is passed unchanged to setMuteTimeItem as the new
     * period's status.
     */
    private long mAddMuteTimeStatus = 0;
    MuteTimeListItemAdapter mMutetimeAdapter;

    public static MuteTimeFragment newInstance(String param1, String param2) {
        MuteTimeFragment fragment = new MuteTimeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MuteTimeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_mute_time, container, false);

        mSetMute = (ImageView) mView.findViewById(R.id.set_watch_mute_on_off);
        mSetMute.setOnClickListener(this);

        mSetVibrate = (ImageView) mView.findViewById(R.id.set_watch_vibrate_on_off);
        mSetVibrate.setOnClickListener(this);

        mTVAddMuteTime = (TextView) mView.findViewById(R.id.add_mute_time);
        mTVAddMuteTime.setOnClickListener(this);

        mMuteTimeList = (RecyclerView) mView.findViewById(R.id.mute_time_list);
        mMuteTimeList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Must run after the views above are found, because it sets images on the switches and
        // attaches the adapter to mMuteTimeList.
        loadConfig();

        return mView;
    }

    private void loadConfig()
    {
        WatchConfig watchConfig = WatchSettingManager.getInstance().getWatchConfig();

        mMuteStatus = watchConfig.getMuteStatus();
        if(mMuteStatus)//on
            mSetMute.setImageResource(R.drawable.switch_on);
        else
            mSetMute.setImageResource(R.drawable.switch_off);

        mVibrateStatus = watchConfig.getVibrate();
        if(mVibrateStatus)
            mSetVibrate.setImageResource(R.drawable.switch_on);
        else
            mSetVibrate.setImageResource(R.drawable.switch_off);

        // Rebuilt from the config on every call, so the adapter never holds rows that are not in
        // the config.
        ArrayList<MuteTimeListItem> mutetimeItem = new ArrayList<>();;


        int arraySize = watchConfig.getMuteTimeArraySize();
        for(int i = 0;i < arraySize;i++)
        {
            MuteTimeListItem muteTimeListItem = new MuteTimeListItem();
            // A status of 0 means disabled, and any other value counts as enabled.
            if (watchConfig.getMuteTimeStatus(i) == 0)
            {
                muteTimeListItem.setMuteTimeEnable(false);
            }
            else
            {
                muteTimeListItem.setMuteTimeEnable(true);
            }
            // The toHourMini result is split as seconds within a day. For example, 30600 gives
            // hour 30600/3600 = 8 and minutes (30600%3600)/60 = 30, and leftover seconds are
            // dropped.
            Long startTime = MuteTimeListItemAdapter.toHourMini(watchConfig.getMuteStartTime(i));
            long hour = startTime / 3600;
            long minutes = ((startTime % 3600)/60);
            muteTimeListItem.setTimeStart(MuteTimeListItemAdapter.FormatString((int)hour) + ":" + MuteTimeListItemAdapter.FormatString((int)minutes));


            Long endTime = MuteTimeListItemAdapter.toHourMini(watchConfig.getMuteEndTime(i));
            hour = endTime / 3600;
            minutes = ((endTime % 3600)/60);
            muteTimeListItem.setTimeEnd(MuteTimeListItemAdapter.FormatString((int)hour) + ":" + MuteTimeListItemAdapter.FormatString((int)minutes));

            mutetimeItem.add(muteTimeListItem);
        }

        // onClick reads mMutetimeAdapter for the item count, so it must be set here before any
        // click is handled.
        mMutetimeAdapter = new MuteTimeListItemAdapter(getActivity(), getContext(), mutetimeItem);
        mMuteTimeList.setAdapter(mMutetimeAdapter);

        // The blank image is visible while mute is off and gone while mute is on.
        if(mMuteStatus)
        {
            EnableView();
        }
        else
        {
            DisableView();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_mute_time:
                // Adding is refused once the adapter holds four rows, and the same 4 fills the
                // message's format argument.
                if(mMutetimeAdapter.getItemCount() >= 4)
                {
                    CommonUtil.showMessage(getContext(), String.format(getString(R.string.max_mute_time), 4));
                }else {
                    showAddMuteTimeSelection();
                }
                break;

            case R.id.set_watch_mute_on_off:
                // Flips the flag and updates the switch image and blank image together so they
                // always match.
                if(mMuteStatus)
                {
                    mMuteStatus = false;
                    mSetMute.setImageResource(R.drawable.switch_off);
                    DisableView();
                }
                else
                {
                    mMuteStatus = true;
                    mSetMute.setImageResource(R.drawable.switch_on);
                    EnableView();
                }
                // The change is written into the shared config object first, because
                // saveWatchConfig sends that object.
                WatchSettingManager.getInstance().getWatchConfig().setMuteStatus(mMuteStatus);
                saveWatchConfig();
                break;

            case R.id.set_watch_vibrate_on_off:
                if(mVibrateStatus)
                {
                    mVibrateStatus = false;
                    mSetVibrate.setImageResource(R.drawable.switch_off);
                }
                else
                {
                    mVibrateStatus = true;
                    mSetVibrate.setImageResource(R.drawable.switch_on);
                }

                // Unlike the mute switch, this only changes the image and the config and leaves
                // the list view alone.
                WatchSettingManager.getInstance().getWatchConfig().setVibrate(mVibrateStatus);
                saveWatchConfig();
                break;
        }
    }

    /**
     * Only toggles the visibility of the blank image: VISIBLE in DisableView, GONE in EnableView.
     */
    private void DisableView(){
        mView.findViewById(R.id.mute_time_blank_image).setVisibility(View.VISIBLE);
    }
    private void EnableView(){
        mView.findViewById(R.id.mute_time_blank_image).setVisibility(View.GONE);
    }

    /**
     * Builds a fresh dialog each time, so its fields start empty and its toggle starts at
     * mAddMuteTimeStatus, which is reset to 0 here.
     */
    private void showAddMuteTimeSelection() {
        mAddMuteTimeStatus = 0;
        mAddMuteTimeSelector = new Dialog(getActivity());
        mAddMuteTimeSelector.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAddMuteTimeSelector.setContentView(R.layout.dialog_add_mute_time);
        final EditText startTimeET = (EditText) mAddMuteTimeSelector.findViewById(R.id.add_mute_time_item_starttime);
        final EditText endTimeET = (EditText) mAddMuteTimeSelector.findViewById(R.id.add_mute_time_item_endtime);
        // TYPE_NULL stops keyboard entry, so the fields only get text from the picker callbacks. A
        // non-empty field therefore means a time was picked in this dialog.
        startTimeET.setInputType(InputType.TYPE_NULL);
        endTimeET.setInputType(InputType.TYPE_NULL);
        TextView okButton = (TextView) mAddMuteTimeSelector.findViewById(R.id.add_mute_time_ok);
        TextView cancelbutton = (TextView) mAddMuteTimeSelector.findViewById(R.id.add_mute_time_cancel);
        final ImageView addMuteTimeOnOff = (ImageView) mAddMuteTimeSelector.findViewById(R.id.add_mute_time_item_on_off);

        startTimeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read as minutes since midnight. For example, 615 opens the picker
                // at 10:15, and the true argument selects 24-hour mode.
                long time_minute = MuteTimeListItemAdapter.getCurrentHourandMin();
                int hour = (int)(time_minute / 60);
                int minute = (int)(time_minute % 60);

                mTimePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String H = MuteTimeListItemAdapter.FormatString(selectedHour);
                        String M = MuteTimeListItemAdapter.FormatString(selectedMinute);
                        // For example, 8:30 gives 3600*8 + 60*30 = 30600 seconds.
                        mStartTimeLong = 3600L * selectedHour + 60L * selectedMinute;
                        mStartTime = H + ":" + M;
                        startTimeET.setText(mStartTime);
                    }
                }, hour, minute, true);

                mTimePickerDialog.show();
            }
        });

        endTimeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time_minute = MuteTimeListItemAdapter.getCurrentHourandMin();
                int hour = (int)(time_minute / 60);
                int minute = (int)(time_minute % 60);

                mTimePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String H = MuteTimeListItemAdapter.FormatString(selectedHour);
                        String M = MuteTimeListItemAdapter.FormatString(selectedMinute);
                        mEndTimeLong = 3600L * selectedHour + 60L * selectedMinute;
                        mEndTime = H + ":" + M;
                        endTimeET.setText(mEndTime);
                    }
                }, hour, minute, true);

                mTimePickerDialog.show();
            }
        });

        addMuteTimeOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alternates between 0 and 1 and swaps the switch image to match.
                if (mAddMuteTimeStatus == 1)
                {
                    mAddMuteTimeStatus = 0;
                    addMuteTimeOnOff.setImageResource(R.drawable.switch_off);
                }
                else
                {
                    mAddMuteTimeStatus = 1;
                    addMuteTimeOnOff.setImageResource(R.drawable.switch_on);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both times are required. If either is missing, a message is shown instead, and
                // the dialog still closes below, so the user has to open it again.
                if(startTimeET.getText().length() > 0 && endTimeET.getText().length() > 0)
                {
                    boolean enable;
                    if(mAddMuteTimeStatus == 1)
                        enable = true;
                    else
                        enable = false;
                    // The new row goes at the end, and the same index is used for the config slot,
                    // so row i and config item i describe the same period.
                    long position = mMutetimeAdapter.getItemCount();
                    MuteTimeListItem muteTimeListItem = new MuteTimeListItem();
                    muteTimeListItem.setMuteTimeEnable(enable);
                    muteTimeListItem.setTimeStart(mStartTime);
                    muteTimeListItem.setTimeEnd(mEndTime);
                    mMutetimeAdapter.addItem((int)position, muteTimeListItem);

                    // Converts the picked seconds in place into the stored form. loadConfig reads
                    // stored values back through toHourMini.
                    mStartTimeLong = MuteTimeListItemAdapter.toSecondsSince1970(mStartTimeLong);
                    mEndTimeLong = MuteTimeListItemAdapter.toSecondsSince1970(mEndTimeLong);

                    WatchSettingManager.getInstance().getWatchConfig().setMuteTimeItem((int)position, mAddMuteTimeStatus,
                            mStartTimeLong, mEndTimeLong);

                    saveWatchConfig();
                }
                else
                {
                    CommonUtil.showMessage(getContext(), getContext().getString(R.string.add_mute_time_null_time));
                }

                // Runs on both the success and missing-time paths. Resetting the status here and
                // on cancel keeps a stale toggle from carrying into the next dialog.
                mAddMuteTimeSelector.dismiss();
                mAddMuteTimeStatus = 0;
            }
        });

        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddMuteTimeSelector.dismiss();
                mAddMuteTimeStatus = 0;
            }
        });

        mAddMuteTimeSelector.show();
    }

    /**
     * Sends the shared config for the current kid id, tagged with this class's simple name. It is
     * called after every switch change and every added period. On success it shows a confirmation,
     * and on failure it returns false without a message.
     */
    public void saveWatchConfig() {
        WatchSettingManager.getInstance().setWatchConfig(DataManager.getInstance().getCurrentKidId()
                ,getContext(),
                MuteTimeFragment.class.getSimpleName(), new DataManagerCallback() {
                    @Override
                    public void doSuccess() {
                        CommonUtil.showMessage(getContext(),getString(R.string.setwatchconfig_succeed));
                    }

                    @Override
                    public boolean doFail() {
                        return false;
                    }

                });
    }
}
