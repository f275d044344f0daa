/*
 * Checks that the statistics screen, opened from the map's steps button, totals the watch's step
 * and distance records per day and per month. The kid's status list holds two records from a few
 * seconds ago and one from eleven months back. That lets the test tell today's totals apart from
 * the month bar of the older record.
 */
package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.openMap;
import static com.cyrero.kidswatch.ui.map.MapKit.started;
import static com.cyrero.kidswatch.ui.map.MapKit.text;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.common.DataUti;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSync.class)
public class StatisticsTest {

    /** Taps halfway up the bar at this position of a chart (the tallest bar reaches higher). */
    private static void tap(View chart, int bar) {
        MapKit.pass(1);
        // Bars are taken to be 150 pixels apart from an offset of 20, so bar 0 is tapped at x =
        // 20.
        float x = 150 * bar + 20, y = chart.getMeasuredHeight() / 2;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.performClick();
    }

    @Test
    public void stepsAndDistanceShowPerDayOfThisMonthAndPerMonthOfTheYear() {
        long now = System.currentTimeMillis() / 1000;
        Calendar old = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        old.add(Calendar.MONTH, -11);
        // Day 15 exists in every month, so setting it keeps the date inside the month eleven
        // months back.
        old.set(Calendar.DAY_OF_MONTH, 15);
        // Eleven months ago is last year's in every month but December.
        Store.Kid dora = kid("Dora", "860000000000101", "{\"time\":" + now + ",\"location\":[51.5,-0.12],\"status_list\":["
                + "{\"time\":" + (now - 2) + ",\"step\":1000,\"mileage\":800},{\"time\":" + (now - 1) + ",\"step\":500,\"mileage\":700},"
                + "{\"time\":" + old.getTimeInMillis() / 1000 + ",\"step\":7000,\"mileage\":5000}]}");
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity map = openMap().get();
        map.findViewById(R.id.steps).performClick();
        StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class, started(map)).setup().get();

        // The two recent records give 1000 + 500 = 1500 steps.
        Robo.waitFor(() -> text(screen, R.id.statistics_step_value_tv).equals(screen.getString(R.string.step_value, 1500)));
        // Mileage 800 + 700 = 1500 is shown as 1.5.
        assertEquals(String.format(screen.getString(R.string.mileage_value), 1.5f), text(screen, R.id.statistics_mileage_value_tv));
        assertEquals(DataUti.convertUnitTimeToDate(now * 1000), text(screen, R.id.statistics_date_value_tv));

        screen.findViewById(R.id.statistics_month_rb).performClick();
        Robo.waitFor(() -> text(screen, R.id.statistics_total_step_value_tv).equals(screen.getString(R.string.step_value, 1500)));
        tap(screen.findViewById(R.id.statistics_month_bar_view), 0);
        // Bar 0 holds the record from eleven months back, with 7000 steps, and its month becomes
        // the label.
        assertEquals(screen.getString(R.string.step_value, 7000), text(screen, R.id.statistics_total_step_value_tv));
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(old.getTime()), text(screen, R.id.statistics_month_value_tv));
    }
}
