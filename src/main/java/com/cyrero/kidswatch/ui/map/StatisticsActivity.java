/*
 * Shows the current kid's activity as two scrollable bar charts, one bar per day of the current
 * month and one per month of the past year, switched by a radio group. Each onResume labels both
 * charts and sends one status-list request per chart. Each success callback matches server entries
 * to calendar slots, fills gaps with zero items, and hands the series and a selected index to its
 * chart. The charts report selection back through onSelectedChange, which fills the text fields of
 * the visible tab based on the item type (0 for day, 1 for month). The refresh button stays
 * disabled while a request runs, and every callback path enables it again.
 */
package com.cyrero.kidswatch.ui.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetStatusListResponse;
import com.cyrero.kidswatch.ui.BaseActivity;
import com.cyrero.kidswatch.view.BarChartView;
import com.cyrero.kidswatch.view.OnSelectedChangeCallback;
import com.cyrero.kidswatch.view.StatisticsItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import retrofit.client.Response;

public class StatisticsActivity extends BaseActivity implements OnSelectedChangeCallback {

    private static final String TAG = "StatisticsActivity";

    /**
     * Set true by onResume and cleared by the first switch to the month tab after it, so only that
     * first switch runs the delayed scroll and animation of the month chart.
     */
    private boolean mBlResume;

    private android.support.v7.widget.Toolbar mStatisticsToolbar;

    private ImageView mToolbarBack;

    private ImageView mToolbarRefresh;

    /**
     * Day chart with one slot per day of the current local month; the month chart below has one
     * slot per entry of month_abbreviation.
     */
    private BarChartView mDateView;

    private TextView mDate;

    private TextView mMileage;

    private TextView mStep;

    private BarChartView mMonthView;

    private TextView mMonth;

    private TextView mTotalMileage;

    private TextView mTotalStep;

    private HorizontalScrollView mDateScrollView;

    private HorizontalScrollView mMonthScrollView;

    private LinearLayout mDistanceLinearLayout;

    /**
     * Only assigned when the watch config is EE-customized; otherwise it stays null, as does
     * mDistanceLinearLayout.
     */
    private LinearLayout mDistanceLinearLayoutdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        mStatisticsToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.statistics_toolbar);
        // The toolbar's own title and up arrow are hidden because the layout supplies its own back
        // and refresh images.
        setSupportActionBar(mStatisticsToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mToolbarBack = (ImageView) findViewById(R.id.toolbar_back_button);
        mToolbarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mToolbarRefresh = (ImageView) findViewById(R.id.toolbar_refresh);
        mToolbarRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Disabled until DoAfterSuccess, handleErrorResponseMessage or DoAfterFailure
                // enables it again, so repeated taps cannot start overlapping requests. If neither
                // layout is shown, no request is sent and the button stays disabled.
                mToolbarRefresh.setEnabled(false);

                LinearLayout datelyt = (LinearLayout) findViewById(R.id.statistics_date_layout);
                LinearLayout monthlyt = (LinearLayout) findViewById(R.id.statistics_month_layout);

                // isShown also needs every ancestor to be visible, so only the tab currently on
                // screen is reloaded.
                if (datelyt.isShown()) {
                    getHistoryStatusByDay();
                } else if (monthlyt.isShown()) {
                    getHistoryStatusByMonth();
                }
            }
        });

        mDateView = (BarChartView) findViewById(R.id.statistics_date_bar_view);
        mDateView.setChangeCallback(this);

        mDate = (TextView) findViewById(R.id.statistics_date_value_tv);
        mMileage = (TextView) findViewById(R.id.statistics_mileage_value_tv);
        mStep = (TextView) findViewById(R.id.statistics_step_value_tv);

        mMonthView = (BarChartView) findViewById(R.id.statistics_month_bar_view);
        mMonthView.setChangeCallback(this);

        mMonth = (TextView) findViewById(R.id.statistics_month_value_tv);
        mTotalMileage = (TextView) findViewById(R.id.statistics_total_mileage_value_tv);
        mTotalStep = (TextView) findViewById(R.id.statistics_total_step_value_tv);

        // For EE-customized watches both distance rows are hidden; the mileage text is still set
        // in onSelectedChange but is not visible.
        if(WatchSettingManager.getInstance().getWatchConfig().isEECustomized()){
            mDistanceLinearLayoutdate = (LinearLayout)findViewById(R.id.distance_linear_layout_date);
            mDistanceLinearLayoutdate.setVisibility(View.GONE);

            mDistanceLinearLayout = (LinearLayout)findViewById(R.id.distance_linear_layout);
            mDistanceLinearLayout.setVisibility(View.GONE);
        }

        RadioGroup rbGroup = (RadioGroup) findViewById(R.id.statistics_rb_group);
        rbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is read from the group rather than from checkedId, and it picks
                // which of the two layouts is visible.
                int selectedId = group.getCheckedRadioButtonId();

                LinearLayout datelyt = (LinearLayout) findViewById(R.id.statistics_date_layout);
                LinearLayout monthlyt = (LinearLayout) findViewById(R.id.statistics_month_layout);
                if (selectedId == R.id.statistics_date_rb) {
                    datelyt.setVisibility(View.VISIBLE);
                    monthlyt.setVisibility(View.GONE);
                } else if (selectedId == R.id.statistics_month_rb) {
                    datelyt.setVisibility(View.GONE);
                    monthlyt.setVisibility(View.VISIBLE);

                    // Only the first switch to the month tab after a resume replays the month
                    // chart's scroll and animation; clearing the flag stops later switches from
                    // repeating it.
                    if (mBlResume) {
                        mBlResume = false;

                        Handler handler = new Handler();
                        // delay, because when animation started,
                        // layout onDraw hadn't be called
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mMonthView.showSelected(mMonthScrollView);
                                mMonthView.startAnimator(1000);
                            }
                        }, 200);
                    }
                }
            }
        });

        // Starts false; onResume, which always follows onCreate, sets it to true.
        mBlResume = false;

        // The scroll views are read only inside the network callbacks and the delayed runnable,
        // which run after onCreate has returned.
        mDateScrollView = (HorizontalScrollView) findViewById(R.id.statistics_date_scroll_view);
        mMonthScrollView = (HorizontalScrollView) findViewById(R.id.statistics_month_scroll_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the charts are reloaded so that the next switch to the month tab animates the
        // refreshed month chart.
        mBlResume = true;

        // Each init sets placeholder labels and sends its own request, so every resume sends two
        // requests.
        initDateView();
        initMonthView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Labels the day chart 1 to N before any data arrives. N is the last day of the local month:
     * setting day 1 and rolling back one day wraps to the month's end without changing the month,
     * so February 2024 gives 29.
     */
    protected void initDateView() {
        ArrayList<String> labels = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1);
        int day_max = calendar.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < day_max; i++) {
            labels.add(i, String.format("%d", i + 1));
        }

        mDateView.setLabels(labels);
        mDateView.setHorizontalScrollBarEnabled(true);
        getHistoryStatusByDay();
    }

    /**
     * Labels the month chart so that it starts just after the current month and ends on it.
     * month_current is 1-based, so in March (3) with a 12-entry array, slot 0 uses index 3 and
     * slot 11 uses (11 + 3) % 12 = 2, the 0-based index of March.
     */
    protected void initMonthView() {
        Calendar calendar = Calendar.getInstance();
        int month_current = calendar.get(Calendar.MONTH) + 1;

        ArrayList<String> labels = new ArrayList<String>();

        String[] monthArray = getResources().getStringArray(R.array.month_abbreviation);
        int month_total = monthArray.length;
        for (int i = 0; i < month_total; i++) {
            labels.add(monthArray[(i + month_current) % month_total]);
        }

        mMonthView.setLabels(labels);
        mMonthView.setHorizontalScrollBarEnabled(true);

        getHistoryStatusByMonth();
    }

    private void getHistoryStatusByDay() {
        // Server times are read in UTC; the default zone supplies the raw offset used to move
        // matched entries back to local midnight.
        final TimeZone utcTimeZone = new SimpleTimeZone(0, "UTC");
        final TimeZone timeZone = TimeZone.getDefault();

        // Asks for daily data with both longs and the timezone argument set to 0; the callback is
        // tied to this activity and tagged with its simple name.
        HttpClient.get().getStatusList(DataManager.getInstance().getCurrentKidId(), "day", 0l, 0l, 0,
                KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetStatusListResponse>(this, StatisticsActivity.class
                        .getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetStatusListResponse data) {
                        mToolbarRefresh.setEnabled(true);
                        GetStatusListResponse getStatusListResponse = data;

                        // If status is null the chart keeps its current labels and series, and
                        // only the refresh button changes.
                        if (getStatusListResponse.status != null) {
                            StatisticsItem item = null;

                            ArrayList<String> labels = new ArrayList<String>();
                            ArrayList<StatisticsItem> statisticsItems = new ArrayList<StatisticsItem>();
                            Calendar calendar = Calendar.getInstance();
                            // Today's date is read before the calendar is moved to day 1, because
                            // it later picks the selected bar.
                            int currentDay = calendar.get(Calendar.DATE);

                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.roll(Calendar.DAY_OF_MONTH, -1);
                            int day_max = calendar.get(Calendar.DAY_OF_MONTH);
                            // Rolling changes only the day field, so month and year are still
                            // those of the local current month.
                            int month = calendar.get(Calendar.MONTH);
                            int year = calendar.get(Calendar.YEAR);

                            // The local month and year are kept above; server timestamps below are
                            // read in UTC.
                            for (int i = 0; i < day_max; i++) {
                                labels.add(i, String.format("%d", i + 1));
                                Calendar calendar1 = new GregorianCalendar();
                                boolean bFind = false;
                                Iterator<GetStatusListResponse.StatusItem> iter = getStatusListResponse.status
                                        .iterator();
                                while (iter.hasNext()) {
                                    GetStatusListResponse.StatusItem statusItem = iter.next();
                                    // Server time is in seconds and is multiplied by 1000;
                                    // switching the zone to UTC makes get() return UTC fields.
                                    calendar1.setTimeInMillis(statusItem.time * 1000l);
                                    calendar1.setTimeZone(utcTimeZone);
                                    // Every day slot rescans the whole list and matches on UTC
                                    // month and day only; break keeps the first match, so later
                                    // entries for the same day are ignored.
                                    if (calendar1.get(Calendar.MONTH) == month
                                            && calendar1.get(Calendar.DATE) == i + 1) {
                                        // Example: in UTC+8 the raw offset is 28,800,000 ms. An
                                        // entry at 00:00 UTC on the 5th is 08:00 local;
                                        // subtracting 8 hours gives local midnight on the 5th, so
                                        // the bar shows the server's date. Raw offset excludes
                                        // daylight saving.
                                        item = new StatisticsItem(calendar1.getTimeInMillis()
                                                - timeZone.getRawOffset(), statusItem.mileage,
                                                statusItem.step, statusItem.calorie, 0);
                                        statisticsItems.add(item);
                                        bFind = true;
                                        break;
                                    }
                                }
                                // An unmatched day gets a zero item at local midnight of that
                                // date, so the series always has day_max items that line up with
                                // the labels.
                                if (bFind == false) {
                                    Calendar calendar2 = new GregorianCalendar(year,
                                            month, i + 1);
                                    item = new StatisticsItem(calendar2.getTimeInMillis(), 0, 0, 0,
                                            0);
                                    statisticsItems.add(item);
                                }
                            }

                            mDateView.setLabels(labels);
                            mDateView.setSeries(statisticsItems);
                            // Selects today's bar by 0-based index; on the 15th this is index 14.
                            mDateView.setSelected(currentDay - 1);

                            mDateView.startAnimator(1000);
                            mDateView.showSelected(mDateScrollView);
                        }
                    }

                    @Override
                    public void handleErrorResponseMessage(int msgcode, Response responseCallback) {
                        super.handleErrorResponseMessage(msgcode, responseCallback);
                        // The base class handles the error code first, then the button is enabled
                        // again.
                        mToolbarRefresh.setEnabled(true);
                    }

                    @Override
                    public void DoAfterFailure()
                    {
                        // Network failure also enables the button again, so no path leaves refresh
                        // disabled once a request has been sent.
                        mToolbarRefresh.setEnabled(true);                       
                    }
                });
    }

    private void getHistoryStatusByMonth() {
        final TimeZone timeZoneUtc = new SimpleTimeZone(0, "UTC");
        final TimeZone timeZone = TimeZone.getDefault();

        // Unlike the day request, this one passes CommonUtil.getTimezone() as the timezone
        // argument.
        HttpClient.get().getStatusList(DataManager.getInstance().getCurrentKidId(), "month", 0l,
                0l, CommonUtil.getTimezone(), KidsWatchApp.getInstance().getAccessToken(),
                new HttpResponseCallback<GetStatusListResponse>(this, StatisticsActivity.class
                        .getSimpleName()) {
                    @Override
                    public void DoAfterSuccess(GetStatusListResponse data) {
                        mToolbarRefresh.setEnabled(true);
                        GetStatusListResponse getStatusListResponse = data;

                        if (getStatusListResponse.status != null) {
                            ArrayList<StatisticsItem> items = new ArrayList<StatisticsItem>();
                            Calendar calendar = Calendar.getInstance();

                            // Kept 1-based so that the rotation below matches the labels built by
                            // initMonthView.
                            int month_current = calendar.get(Calendar.MONTH) + 1;
                            int year_current = calendar.get(Calendar.YEAR);

                            calendar.setTimeZone(timeZoneUtc);

                            ArrayList<String> labels = new ArrayList<String>();
                            int year = 0;
                            String[] monthArray = getResources().getStringArray(
                                    R.array.month_abbreviation);
                            int count = monthArray.length;
                            for (int i = 0; i < count; i++) {
                                // Same rotation as initMonthView, so slot i gets the same label in
                                // both places, and month is the 0-based month of that slot.
                                int month = (i + month_current) % count;
                                labels.add(monthArray[month]);
                                // month is 0-based and month_current is 1-based. Months after the
                                // current one belong to last year. In March (month_current 3),
                                // indices 3 to 11 (April to December) get the previous year, and 0
                                // to 2 get this year.
                                year = month >= month_current ? (year_current - 1)
                                        : year_current;

                                boolean bFind = false;
                                Iterator<GetStatusListResponse.StatusItem> iter = getStatusListResponse.status
                                        .iterator();
                                while (iter.hasNext()) {
                                    GetStatusListResponse.StatusItem statusItem = iter.next();
                                    // A new calendar per entry, set to UTC so that YEAR and MONTH
                                    // are read in UTC.
                                    Calendar calendar2 = new GregorianCalendar();
                                    calendar2.setTimeInMillis(statusItem.time * 1000l);
                                    calendar2.setTimeZone(timeZoneUtc);
                                    // Matches on UTC year and month, with the first match winning.
                                    // In December month_current is 12, so month never reaches it
                                    // and every slot uses the current year.
                                    if (calendar2.get(Calendar.YEAR) == year
                                            && calendar2.get(Calendar.MONTH) == month) {
                                        // Uses the raw server time minus the local raw offset, as
                                        // the day chart does, and type 1 marks it as a month item.
                                        StatisticsItem item = new StatisticsItem(
                                                statusItem.time * 1000l - timeZone.getRawOffset(),
                                                statusItem.mileage, statusItem.step,
                                                statusItem.calorie, 1);
                                        items.add(item);
                                        bFind = true;
                                        break;
                                    }
                                }

                                // An unmatched month gets a zero item at local midnight on its
                                // 1st, so the series length always equals the label count.
                                if (bFind == false) {
                                    Calendar calendar1 = new GregorianCalendar(year, month, 1);
                                    StatisticsItem item = new StatisticsItem(
                                            calendar1.getTimeInMillis(), 0, 0, 0, 1);
                                    items.add(item);
                                }
                            }

                            mMonthView.setLabels(labels);
                            mMonthView.setSeries(items);
                            // The last slot is always the current month because of the rotation
                            // above.
                            mMonthView.setSelected(items.size() - 1);

                            mMonthView.showSelected(mMonthScrollView);
                            mMonthView.startAnimator(1000);
                        }
                    }

                    @Override
                    public void handleErrorResponseMessage(int msgcode, Response responseCallback) {
                        super.handleErrorResponseMessage(msgcode, responseCallback);
                        mToolbarRefresh.setEnabled(true);
                    }

                    @Override
                    public void DoAfterFailure()
                    {
                        mToolbarRefresh.setEnabled(true);                       
                    }
                });

    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onSelectedChange(StatisticsItem item) {
        // A null selection clears only the fields of the tab that is currently visible.
        if (item == null) {
            LinearLayout datelyt = (LinearLayout) findViewById(R.id.statistics_date_layout);
            LinearLayout monthlyt = (LinearLayout) findViewById(R.id.statistics_month_layout);
            if (datelyt.isShown()) {
                mDate.setText("");

                mMileage.setText("");

                mStep.setText("");
            } else if (monthlyt.isShown()) {
                mMonth.setText("");

                mTotalMileage.setText("");

                mTotalStep.setText("");
            }
            return;
        }

        // Type 0 fills the day fields and type 1 fills the month fields; any other type leaves the
        // text unchanged.
        if (item.getType() == 0) {
            String dateStr = DataUti.convertUnitTimeToDate(item.getDate().getTime());
            mDate.setText(dateStr);

            float mileage = item.getMileage();
            // Mileage is divided by 1000 before formatting; 2500 becomes 2.5 in the mileage_value
            // pattern.
            mileage /= 1000f;
            String mileageStr = String.format(getString(R.string.mileage_value), mileage);
            mMileage.setText(mileageStr);

            String stepStr = String.format(getString(R.string.step_value), item.getStep());
            mStep.setText(stepStr);
        } else if (item.getType() == 1) {
            @SuppressLint("SimpleDateFormat")
            DateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            String monthYearStr = format.format(item.getDate());
            mMonth.setText(monthYearStr);

            float totalMileage = item.getMileage();
            totalMileage /= 1000f;
            String totalMileageStr = String.format(getString(R.string.mileage_value), totalMileage);
            mTotalMileage.setText(totalMileageStr);

            String totalStepStr = String.format(getString(R.string.step_value), item.getStep());
            mTotalStep.setText(totalStepStr);
        }
    }

}
