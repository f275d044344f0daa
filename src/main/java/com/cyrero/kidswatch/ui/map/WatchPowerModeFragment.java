/*
 * Lets the user edit a watch's power settings: how often it uploads its location, the location
 * mode, the sleep switch, and the sleep start and end times. onCreateView inflates the layout and
 * wires the listeners, then loadConfig copies the current WatchConfig from WatchSettingManager
 * into the fields and views. Later clicks and radio changes update only the fields. When saveOrNot
 * is called, it compares those fields with the config, writes back the values that differ, and if
 * any did, submits the config through WatchSettingManager.
 */
package com.cyrero.kidswatch.ui.map;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.map.MuteTime.MuteTimeListItemAdapter;

public class WatchPowerModeFragment extends Fragment implements View.OnClickListener {
	
	private View mView;
	/**
	 * Upload interval in minutes; loadConfig and setInterText keep it to 3, 5, 15 or 30.
	 */
	private int mInterTime=5;//default time is 5 minutes
	private RadioGroup mMinutes;
	private ImageView mAccurate;
	private ImageView mNormal;
	private ImageView mSavePower;
	/**
	 * onClick sets it to "accurate", "normal" or "savepower"; loadConfig copies the stored mode as
	 * it is.
	 */
	private String mLocMode="normal";
	private ImageView mHibernation;
	private boolean mHibernationState = false;
	private EditText mSavePowerStartTimeET;
	private EditText mSavePowerEndTimeET;
	private String mSavePowerStartTime;
	private String mSavePowerEndTime;
	/**
	 * Sleep start as seconds within the day (hour*3600 + minute*60) once picked or loaded, or -1
	 * when loadConfig found no stored time; the 0 initial value is overwritten by loadConfig.
	 */
	private Long mStartTimeLong= 0l;
	private Long mEndTimeLong = 0l;
	/**
	 * Set by saveOrNot when any setting differs from the config, and cleared after the config is
	 * submitted.
	 */
	private boolean mIsUpdated = false;
	/**
	 * Holds the most recent picker; each tap on a time field replaces it.
	 */
	private TimePickerDialog mTimePickerDialog;
	private TextView mMinutesDesc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment's view is added to the container by the
		// fragment machinery, not here.
		mView = inflater.inflate(R.layout.fragment_save_power,container,false);
		
		// Minutes
		mMinutes = (RadioGroup)mView.findViewById(R.id.save_power_inter_rg);
		mMinutesDesc = (TextView) mView.findViewById(R.id.save_power_inter_hint_tv);
		// Runs on every selection change, including the one loadConfig makes, so the hint text and
		// mInterTime follow the checked button.
		mMinutes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				setInterText();
			}
		});
		
		// Location Mode
		mAccurate = (ImageView)mView.findViewById(R.id.save_power_accurate_iv);
		// Each mode has an icon, a title and a description, and all three route to onClick, so
		// tapping any of them selects that mode.
		mAccurate.setOnClickListener(this);
		TextView tv = (TextView)mView.findViewById(R.id.save_power_accurate_tv);
		tv.setOnClickListener(this);
		tv = (TextView)mView.findViewById(R.id.save_power_accurate_desc_tv);
		tv.setOnClickListener(this);
		
		mNormal= (ImageView)mView.findViewById(R.id.save_power_normal_iv);
		mNormal.setOnClickListener(this);
		tv = (TextView)mView.findViewById(R.id.save_power_normal_tv);
		tv.setOnClickListener(this);
		tv = (TextView)mView.findViewById(R.id.save_power_normal_desc_tv);
		tv.setOnClickListener(this);
		
		mSavePower = (ImageView)mView.findViewById(R.id.save_power_save_iv);
		mSavePower.setOnClickListener(this);
		tv = (TextView)mView.findViewById(R.id.save_power_save_tv);
		tv.setOnClickListener(this);
		tv = (TextView)mView.findViewById(R.id.save_power_save_desc_tv);
		tv.setOnClickListener(this);
		
		//sleep mode
		mHibernation = (ImageView)mView.findViewById(R.id.save_power_hibernation_switch_tv);
		mHibernation.setOnClickListener(this);
		
		mSavePowerStartTimeET = (EditText) mView.findViewById(R.id.save_power_start_time_et);
		mSavePowerStartTimeET.setOnClickListener(this);
		mSavePowerEndTimeET = (EditText) mView.findViewById(R.id.save_power_end_time_et);
		mSavePowerEndTimeET.setOnClickListener(this);
		// TYPE_NULL keeps the soft keyboard from opening, so the time fields change only through
		// the picker opened in onClick.
		mSavePowerStartTimeET.setInputType(InputType.TYPE_NULL);
		mSavePowerEndTimeET.setInputType(InputType.TYPE_NULL);
		
		// Runs last because it sets images and text on every view found above.
		loadConfig();
		
		return mView;
	}
	
	private void loadConfig(){
		
		// The period is stored in seconds; for example, 900 becomes 15. A period that isn't a
		// whole listed number of minutes, such as 100 (giving 1), takes the default branch.
		mInterTime = WatchSettingManager.getInstance().getWatchConfig().getPeriod()/60;
		
		RadioButton rb = null;
		
		switch (mInterTime) {
		case 3:
			rb = (RadioButton) mView.findViewById(R.id.save_power_three_minutes_rb);
			break;
		case 5:
			rb = (RadioButton) mView.findViewById(R.id.save_power_five_minutes_rb);
			break;
		case 15:
			rb = (RadioButton) mView.findViewById(R.id.save_power_fifteen_minutes_rb);
			break;
		case 30:
			rb = (RadioButton) mView.findViewById(R.id.save_power_thirty_minutes_rb);
			break;
		// Any other interval falls back to five minutes, so one radio button is always checked.
		default:
			rb = (RadioButton) mView.findViewById(R.id.save_power_five_minutes_rb);
			mInterTime = 5;
			break;
		}
		
		rb.setChecked(true);
		// The call to setChecked may already have fired the listener; this direct call makes sure
		// the hint is set either way.
		setInterText();
		
		mLocMode = WatchSettingManager.getInstance().getWatchConfig().getLoc_mode();
		
		// A mode other than these three leaves the icons as the layout drew them.
		if(mLocMode.equals("accurate")){
			mAccurate.setImageResource(R.drawable.radio_btn_selected);
			mNormal.setImageResource(R.drawable.radio_btn_normal);
			mSavePower.setImageResource(R.drawable.radio_btn_normal);
		}else if(mLocMode.equals("normal")){
			mAccurate.setImageResource(R.drawable.radio_btn_normal);
			mNormal.setImageResource(R.drawable.radio_btn_selected);
			mSavePower.setImageResource(R.drawable.radio_btn_normal);
		}else if(mLocMode.equals("savepower")){
			mAccurate.setImageResource(R.drawable.radio_btn_normal);
			mNormal.setImageResource(R.drawable.radio_btn_normal);
			mSavePower.setImageResource(R.drawable.radio_btn_selected);
		}
		
		mHibernationState = WatchSettingManager.getInstance().getWatchConfig().getSleep();
		if(mHibernationState){
			mHibernation.setImageResource(R.drawable.switch_on);
		}else{
			mHibernation.setImageResource(R.drawable.switch_off);
		}
		
		mStartTimeLong = WatchSettingManager.getInstance().getWatchConfig().getSleepStartTime();
		// -1 marks "no time stored"; the field then keeps -1, which saveOrNot reads as "none
		// picked".
		if (!mStartTimeLong.equals(-1L)){
			mStartTimeLong = MuteTimeListItemAdapter.toHourMini(mStartTimeLong);
			// The value is treated as seconds within the day; for example, 27000 gives hour 7 and
			// minute 30.
			long hour = mStartTimeLong / 3600;
			long min = mStartTimeLong % 3600 / 60;
			
			String hourStr = MuteTimeListItemAdapter.FormatString((int)hour);
			String minStr = MuteTimeListItemAdapter.FormatString((int)min);
			mSavePowerStartTimeET.setText(hourStr + ":" + minStr);
		}
		
		mEndTimeLong = WatchSettingManager.getInstance().getWatchConfig().getSleepEndTime();
		if (!mEndTimeLong.equals(-1L)){
			mEndTimeLong = MuteTimeListItemAdapter.toHourMini(mEndTimeLong); 
			long hour = mEndTimeLong / 3600;
			long min = mEndTimeLong % 3600 / 60;
			
			String hourStr = MuteTimeListItemAdapter.FormatString((int)hour);
			String minStr = MuteTimeListItemAdapter.FormatString((int)min);
			mSavePowerEndTimeET.setText(hourStr + ":" + minStr);
		}
	}
	
	private void setInterText() {
		int checkedRgId = mMinutes.getCheckedRadioButtonId();
		// Only when the template holds the "%1$s" placeholder is the hint rebuilt: the checked
		// button's label replaces the placeholder and is colored blue_two, and the text around it
		// is grey. The trailing grey span starts one character after the label.
		if (this.getString(R.string.upload_inter_time).contains("%1$s")) {
			RadioButton rbb = (RadioButton) mView.findViewById(checkedRgId);
			String interStr = rbb.getText().toString();
			String displaySt = this.getString(R.string.upload_inter_time);
			displaySt = displaySt.replace("%1$s", interStr);
			int startIndex = displaySt.indexOf(interStr);
			SpannableStringBuilder spanStr = new SpannableStringBuilder(displaySt);
			ForegroundColorSpan displaySpan =  new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.grey));  
			ForegroundColorSpan intertimeSpan =  new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.blue_two));
			spanStr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.grey)), 0, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			spanStr.setSpan(intertimeSpan, startIndex, startIndex+interStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			spanStr.setSpan(displaySpan, startIndex+interStr.length() + 1, displaySt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			mMinutesDesc.setText(spanStr);
		}
		
		// Maps the checked button back to minutes; with none checked (id -1), the default gives 5.
		switch (checkedRgId) {
		case R.id.save_power_three_minutes_rb:
			mInterTime = 3;
			break;
		case R.id.save_power_five_minutes_rb:
			mInterTime = 5;
			break;
		case R.id.save_power_fifteen_minutes_rb:
			mInterTime = 15;
			break;
		case R.id.save_power_thirty_minutes_rb:
			mInterTime = 30;
			break;
		default:
			mInterTime = 5;
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The mode cases only change the icons and mLocMode; nothing is stored until saveOrNot
		// runs.
		switch(id){
		case R.id.save_power_accurate_iv:
		case R.id.save_power_accurate_tv:
		case R.id.save_power_accurate_desc_tv:
			mAccurate.setImageResource(R.drawable.radio_btn_selected);
			mNormal.setImageResource(R.drawable.radio_btn_normal);
			mSavePower.setImageResource(R.drawable.radio_btn_normal);
			mLocMode = "accurate";
			break;
		case R.id.save_power_normal_iv:
		case R.id.save_power_normal_tv:
		case R.id.save_power_normal_desc_tv:
			mAccurate.setImageResource(R.drawable.radio_btn_normal);
			mNormal.setImageResource(R.drawable.radio_btn_selected);
			mSavePower.setImageResource(R.drawable.radio_btn_normal);
			mLocMode = "normal";
			break;
		case R.id.save_power_save_iv:
		case R.id.save_power_save_tv:
		case R.id.save_power_save_desc_tv:
			mAccurate.setImageResource(R.drawable.radio_btn_normal);
			mNormal.setImageResource(R.drawable.radio_btn_normal);
			mSavePower.setImageResource(R.drawable.radio_btn_selected);
			mLocMode = "savepower";
			break;
		case R.id.save_power_hibernation_switch_tv:
			// Flips the pending sleep state and its switch image.
			if(mHibernationState){
				mHibernationState = false;
				mHibernation.setImageResource(R.drawable.switch_off);
			}else{
				mHibernationState = true;
				mHibernation.setImageResource(R.drawable.switch_on);
			}
			break;
		case R.id.save_power_start_time_et:
			// The picker opens at the current time, not the stored one. getCurrentHourandMin gives
			// minutes in the day, so 615 opens at 10:15.
			long startTiming = MuteTimeListItemAdapter.getCurrentHourandMin();
			int startHour = (int) (startTiming/60);
			int startMinuter = (int)(startTiming%60);
			mTimePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener(){
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute){
					String hourStr = MuteTimeListItemAdapter.FormatString(hourOfDay);
					String minuterStr = MuteTimeListItemAdapter.FormatString(minute);
					// Kept in the same seconds-within-the-day form as loadConfig; for example,
					// 22:30 gives 81000.
					mStartTimeLong = (long) (hourOfDay*3600+minute*60);
					mSavePowerStartTime = hourStr+":"+minuterStr;
					mSavePowerStartTimeET.setText(mSavePowerStartTime);
				}
			}, startHour, startMinuter, true);//24 hour
			mTimePickerDialog.show();
			break;
		case R.id.save_power_end_time_et:
			// Same as the start field, but for the end time.
			long endTiming = MuteTimeListItemAdapter.getCurrentHourandMin();
			int endHour = (int) (endTiming/60);
			int endMinter = (int) (endTiming%60);
			mTimePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener(){
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute){
					String hourStr = MuteTimeListItemAdapter.FormatString(hourOfDay);
					String minuterStr = MuteTimeListItemAdapter.FormatString(minute);
					mEndTimeLong = (long) (hourOfDay*3600+minute*60);
					mSavePowerEndTime = hourStr+":"+minuterStr;
					mSavePowerEndTimeET.setText(mSavePowerEndTime);
				}
			}, endHour, endMinter, true);//24 hour
			mTimePickerDialog.show();
			break;
		}
	}
	
	
	
	/**
	 * Public so the host can decide when to save. It writes differences straight into the
	 * WatchConfig object that WatchSettingManager returns.
	 */
	public void saveOrNot(){
		WatchConfig config = WatchSettingManager.getInstance().getWatchConfig();
		// period is stored in seconds, mInterTime is in minutes
		if(config.getPeriod() != mInterTime*60){
			// Converts minutes back to seconds; for example, 15 gives 900.
			mIsUpdated = true;
			config.setPeriod(mInterTime*60);
		}
		
		if(!config.getLoc_mode().equals(mLocMode)){
			mIsUpdated = true;
			config.setLoc_mode(mLocMode);
		}
		
		if(config.getSleep() != mHibernationState){
			mIsUpdated = true;
			config.setSleep(mHibernationState);
		}
		
		Long StartTime = config.getSleepStartTime();
		// With no stored start time, a picked time is written and counts as a change; with none
		// picked either (-1 from loadConfig) nothing is written.
		if (StartTime.equals(-1L)){
			if (!mStartTimeLong.equals(-1L)) {
				mIsUpdated = true;
				config.setSleepStartTime(MuteTimeListItemAdapter.toSecondsSince1970(mStartTimeLong));
			}
		}else{
			// A stored time is reduced to seconds within the day before comparing. The field is
			// converted back with toSecondsSince1970 before it is written.
			if(!Long.valueOf(MuteTimeListItemAdapter.toHourMini(StartTime)).equals(mStartTimeLong)){
				mIsUpdated = true;
				config.setSleepStartTime(MuteTimeListItemAdapter.toSecondsSince1970(mStartTimeLong));
			}
		}
		
		Long EndTime = config.getSleepEndTime();
		// The end time follows the same rules as the start time above.
		if(EndTime.equals(-1L)){
			if (!mEndTimeLong.equals(-1L)) {
				mIsUpdated = true;
				config.setSleepEndTime(MuteTimeListItemAdapter.toSecondsSince1970(mEndTimeLong));
			}
		}else{
			if(!Long.valueOf(MuteTimeListItemAdapter.toHourMini(EndTime)).equals(mEndTimeLong)){
				mIsUpdated = true;
				config.setSleepEndTime(MuteTimeListItemAdapter.toSecondsSince1970(mEndTimeLong));	
			}
		}
		
		// One submission covers all changed settings. On success, doSuccess shows a confirmation;
		// doFail returns false.
		if (mIsUpdated) {
			WatchSettingManager.getInstance().setWatchConfig(DataManager.getInstance().getCurrentKidId(), getContext(), WatchPowerModeFragment.class.getSimpleName(), new DataManagerCallback() {

	            @Override
	            public void doSuccess() {
	                CommonUtil.showMessage(getContext(), getString(R.string.setwatchconfig_succeed));
	            }

	            @Override
	            public boolean doFail() {
	                return false;
	            }

	        });
			// Cleared right after the call rather than in the callback, so the next saveOrNot
			// starts from no pending change.
			mIsUpdated = false;
		}	
	}
}
