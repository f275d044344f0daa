/*
 * Drives the map screen against the hosted backend. Each test adds a kid whose watch report is a
 * JSON string, makes that kid current, opens the map and waits for the screen to show the report.
 * A later report only changes the server's copy. It reaches the screen when the test clicks
 * locate, lets 30 seconds pass on the main looper, or goes back to the main page, so each report
 * must come before the step that fetches it. The tests cover live location and battery, a day's
 * history, navigation and calling, buttons after a sub-page, and alerts with the voice badge.
 */
package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.drawerEntry;
import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.openMap;
import static com.cyrero.kidswatch.ui.map.MapKit.pass;
import static com.cyrero.kidswatch.ui.map.MapKit.report;
import static com.cyrero.kidswatch.ui.map.MapKit.row;
import static com.cyrero.kidswatch.ui.map.MapKit.started;
import static com.cyrero.kidswatch.ui.map.MapKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.common.DataUti;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.ui.KidInfo.AddNewKidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSync.class)
public class MapActivityTest {

    /**
     * One watch report at a fixed time. The description embeds the latitude, so 51.5 gives "Desc
     * 51.5", which lets the tests tell reports apart by their text.
     */
    private static String at(double lat, double lng, int power) {
        return "{\"time\":1700000000,\"location\":[" + lat + "," + lng + "],\"location_desc\":\"Desc " + lat
                + "\",\"power\":" + power + ",\"online\":true}";
    }

    @Test
    public void theLastLocationIsShownLocatedNowAndKeptCurrent() {
        Store.Kid dora = kid("Dora", "860000000000101", at(51.5, -0.12, 55));
        HostedKidsWatchApp.makeCurrent(dora);
        ActivityController<MapActivity> controller = openMap();
        MapActivity map = controller.get();
        // The first data arrives after the map has been drawn, so the test waits on the battery
        // text before checking anything else.
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("55%"));
        assertEquals("Desc 51.5", text(map, R.id.kid_location_desc));
        assertEquals(51.5, map.mMap.getCameraPosition().target.latitude, 1e-9);
        // The camera is expected at zoom 16 on the kid's position.
        assertEquals(16f, map.mMap.getCameraPosition().zoom, 0);

        // The new report is on the server only; clicking locate must fetch it without waiting for
        // the periodic refresh.
        report(dora, at(51.6, -0.1, 55));
        map.findViewById(R.id.single_locate).performClick();
        Robo.waitFor(() -> text(map, R.id.kid_location_desc).equals("Desc 51.6"));
        assertEquals(51.6, map.mMap.getCameraPosition().target.latitude, 1e-9);

        report(dora, at(51.7, -0.1, 20));
        // Thirty seconds on the main looper must trigger the periodic refresh, which brings
        // battery 20 and moves the camera to 51.7.
        pass(30);
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("20%"));
        assertEquals(51.7, map.mMap.getCameraPosition().target.latitude, 1e-9);

        // Pausing and resuming checks that the 30-second refresh is running again after resume.
        controller.pause().resume();
        report(dora, at(51.8, -0.1, 90));
        pass(30);
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("90%"));
    }

    /**
     * One history point; loc_type is passed through as given and the radius is always 30.
     */
    private static String point(long time, String location, String desc, int type) {
        return "{\"time\":" + time + ",\"location\":" + location + ",\"location_desc\":\"" + desc
                + "\",\"loc_type\":" + type + ",\"radius\":30}";
    }

    @Test
    public void theHistoryOfADayStepsThroughItsPointsOrSaysThereIsNone() {
        // Start of today in seconds, computed with the app's own date helpers so that the day
        // boundary matches the one the app uses.
        long today = DataUti.getTodayBeginTime(DataUti.convertUnitTimeToDate(System.currentTimeMillis())) / 1000;
        // Goes back two days plus two hours, then rounds down to that day's start; the extra two
        // hours keep the instant away from a day boundary before it is turned into a date.
        long twoDaysAgo = DataUti.getTodayBeginTime(DataUti.convertUnitTimeToDate((today - 2 * 86400 + 7200) * 1000)) / 1000;
        // Adds a locations array by replacing the report's closing brace. Today has three points,
        // one second apart. Two days back has one point whose location is empty.
        Store.Kid dora = kid("Dora", "860000000000101", at(51.5, -0.12, 55).replace("}", ",\"locations\":["
                + point(today + 1, "[51.1,-0.1]", "First", 0x1001) + ","
                + point(today + 2, "[51.2,-0.1]", "Alarm", 0x8001) + ","
                + point(today + 3, "[51.3,-0.1]", "Last", 0x1010) + ","
                + point(twoDaysAgo + 60, "[]", "Nowhere", 0x1010) + "]}"));
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity map = openMap().get();
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("55%"));
        drawerEntry(map, R.string.history_location);
        Robo.waitFor(() -> map.findViewById(R.id.bottom_info_panel).getVisibility() == View.VISIBLE);
        // History opens on today's latest point, Last, at 51.3.
        assertTrue(text(map, R.id.bottom_panel_location_desc).endsWith("Last"));
        assertEquals(51.3, map.mMap.getCameraPosition().target.latitude, 1e-9);
        // Stepping wraps around both ends of the day. Later from Last goes to First; earlier from
        // First goes back to Last, and one more earlier step reaches Alarm.
        map.findViewById(R.id.bottom_info_panel_later_date).performClick();
        assertTrue(text(map, R.id.bottom_panel_location_desc).endsWith("First"));
        map.findViewById(R.id.bottom_info_panel_earlier_date).performClick();
        map.findViewById(R.id.bottom_info_panel_earlier_date).performClick();
        assertTrue(text(map, R.id.bottom_panel_location_desc).endsWith("Alarm"));

        pass(30);
        map.findViewById(R.id.show_date).performClick();
        RecyclerView dates = (RecyclerView) map.findViewById(R.id.loc_history_dates_list);
        // Row 1 is expected to be yesterday, which has no points, so a no-location toast naming
        // that date must appear.
        row(dates, 1).itemView.performClick();
        // Noon of yesterday, halfway into the day, so the formatted date is yesterday's whatever
        // the offset.
        String yesterday = DataUti.convertUnitTimeToDate((today - 43200) * 1000);
        Robo.waitFor(() -> map.getString(R.string.no_location, yesterday).equals(ShadowToast.getTextOfLatestToast()));
        map.findViewById(R.id.show_date).performClick();
        // Row 2 is two days back. Its only point has an empty location array, which must also give
        // the no-location toast.
        row(dates, 2).itemView.performClick();
        String day = DataUti.convertUnitTimeToDate(twoDaysAgo * 1000);
        Robo.waitFor(() -> map.getString(R.string.no_location, day).equals(ShadowToast.getTextOfLatestToast()));
        // No progress bar may be left showing after the empty days.
        assertEquals(View.GONE, map.findViewById(R.id.mapProgressBar).getVisibility());

        // Back on the main page the 30-second refresh still runs.
        report(dora, at(51.5, -0.12, 30));
        // Going back must show the pending report at once; the next report then arrives through
        // the periodic refresh.
        map.findViewById(R.id.back_button).performClick();
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("30%"));
        report(dora, at(51.5, -0.12, 40));
        pass(30);
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("40%"));
    }

    @Test
    public void navigateDoesNothingWhileTheKidHasNoLocationYet() {
        // The report has no location field at all.
        HostedKidsWatchApp.makeCurrent(kid("Dora", "860000000000101", "{\"power\":55,\"online\":true}"));
        MapActivity map = openMap().get();
        Robo.waitFor(() -> text(map, R.id.kid_name).equals("Dora"));
        map.findViewById(R.id.navigate).performClick();
        // Navigate must start no activity and must leave the map open.
        assertNull(shadowOf(map).peekNextStartedActivity());
        assertFalse(map.isFinishing());
    }

    @Test
    public void theVoiceAndCallButtonsComeBackFromASubPageWithTheMenuCollapsed() {
        HostedKidsWatchApp.makeCurrent(kid("Dora", "860000000000101", at(51.5, -0.12, 55)));
        MapActivity map = openMap().get();
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("55%"));
        // Collapses the menu and lets a second pass before a sub-page is opened.
        map.findViewById(R.id.hide_show_menu_button).performClick();
        pass(1);
        drawerEntry(map, R.string.history_location);
        // History hides the voice button. Going back must show voice, call and menu again, even
        // though the menu was collapsed before.
        assertEquals(View.GONE, map.findViewById(R.id.record_voice).getVisibility());
        map.findViewById(R.id.back_button).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.record_voice).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.phone_call).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.hide_show_menu_button).getVisibility());
    }

    /**
     * Opens the call dialog with a real touch on the call button, then clicks a button in the
     * newest dialog.
     */
    private static void callDialog(MapActivity map, int button) {
        MapKit.tap(map, R.id.phone_call);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }

    @Test
    public void theCallButtonDialsTheWatchAndNavigateHandsOnThePosition() {
        Store.Kid dora = kid("Dora", "860000000000101", at(51.5, -0.12, 55));
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity map = openMap().get();
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("55%"));
        map.findViewById(R.id.navigate).performClick();
        // The navigation intent carries the kid's latitude and longitude as the destination.
        assertEquals("http://maps.google.com/maps?daddr=51.5,-0.12", started(map).getDataString());
        View callButton = map.findViewById(R.id.phone_call);
        // 52 dp in pixels at the device's density; the call button must be laid out at exactly
        // that size.
        int size = Math.round(52 * map.getResources().getDisplayMetrics().density);
        assertEquals(size, callButton.getWidth());
        assertEquals(size, callButton.getHeight());

        // No number yet: the kid's details open to add one.
        callDialog(map, R.id.begin_button);
        // With no watch number, the call opens AddNewKidActivity with request "check".
        Intent details = started(map);
        assertEquals(AddNewKidActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("check", details.getStringExtra("request"));

        // The number is set both in the backend store and in the app's cached current kid, so the
        // dialog sees it without a refresh.
        dora.watch_number = "5550123";
        DataManager.getInstance().getCurrentKidInfo().watch_number = "5550123";
        callDialog(map, R.id.begin_button);
        // Without phone permissions the app asks for them, and Robolectric records the request as
        // a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(map).getAction());
        String[] asked = shadowOf(map).getLastRequestedPermission().requestedPermissions;
        // Answers request code 102 with the first permission denied; the map must toast
        // permission_not_granted and start no call.
        map.onRequestPermissionsResult(102, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertEquals(map.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).peekNextStartedActivity());

        // Once both permissions are granted, the same tap must dial tel: followed by the watch
        // number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        callDialog(map, R.id.begin_button);
        Intent call = started(map);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550123", call.getDataString());
    }

    /**
     * One fence notice as JSON; its text is "Text " followed by the id.
     */
    private static String inform(String id, String title) {
        return "{\"inform_id\":\"" + id + "\",\"type\":\"fence\",\"title\":\"" + title
                + "\",\"text\":\"Text " + id + "\",\"time\":1700000000}";
    }

    /**
     * Waits for the latest dialog to show, reads its title, confirms it and returns the title, so
     * the next call sees the next dialog.
     */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Robo.waitFor(() -> dialog != null && dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.fence_warning_title)).getText().toString();
        dialog.findViewById(R.id.warning_confirm).performClick();
        return title;
    }

    @Test
    public void unreadAlertsPopUpOneAfterAnotherAndVoiceMessagesShowOnTheBadge() {
        // Two voice messages and two notices; the second notice has an empty title.
        String watch = at(51.5, -0.12, 55).replace("}", ",\"voices\":[{\"voice_id\":\"v1\",\"time\":1700000000,"
                + "\"duration\":3,\"file\":\"\"},{\"voice_id\":\"v2\",\"time\":1700000100,\"duration\":2,\"file\":\"\"}],"
                + "\"informs\":[" + inform("n1", "Left the zone") + "," + inform("n2", "") + "]}");
        Store.Kid dora = kid("Dora", "860000000000101", watch);
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity map = openMap().get();
        // The two alerts may come in either order, so their titles are compared as a set. The
        // notice with the empty title must show the offline warning as its title.
        Set<String> titles = new HashSet<>(Arrays.asList(alert(), alert()));
        assertEquals(new HashSet<>(Arrays.asList("Left the zone", map.getString(R.string.offline_warning))), titles);
        // After both confirmations no dialog is left showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // The badge counts the two voice messages.
        Robo.waitFor(() -> text(map, R.id.tv_unread_msg).equals("2"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.tv_unread_msg).getVisibility());

        // Confirmed alerts are gone from the server: the next poll brings only a new one.
        Robo.waitFor(() -> HostedKidsWatchApp.unreadOnServer(dora) == 0);
        // The new report puts n3 before n1 and n2; only one alert, Low battery, must follow, and
        // then no dialog.
        report(dora, watch.replace("\"informs\":[", "\"informs\":[" + inform("n3", "Low battery") + ","));
        pass(30);
        assertEquals("Low battery", alert());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // Confirming that alert must bring the server's unread count back to zero.
        Robo.waitFor(() -> HostedKidsWatchApp.unreadOnServer(dora) == 0);
    }
}
