/*
 * Checks that location links sent by the watch open the app and place the kid on the map. opening
 * asks the package manager which activities accept a tapped browsable link. open drives a link
 * through KidListActivity, follows the explicit intent it starts and builds the resulting
 * SmsMapActivity. Each test must store the kid with kid(...) before calling open, because open
 * waits until the screen shows that kid's nickname. The LBS cases check which stored cell, access
 * point or logged position the screen settles on.
 */
package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.started;
import static com.cyrero.kidswatch.ui.map.MapKit.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsLinkTest {

    /** The position screen a link opens through the entry screen, once it shows the kid. */
    private static SmsMapActivity open(String link) {
        KidListActivity entry = Robolectric.buildActivity(KidListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent next = started(entry);
        // Only an intent naming a component leads on to the position screen, so implicit intents
        // are skipped until an explicit one arrives.
        while (next.getComponent() == null) {
            next = started(entry); // the entry screen also asks for permissions
        }
        SmsMapActivity screen = Robolectric.buildActivity(SmsMapActivity.class, next).setup().get();
        // Waiting for the nickname means that later reads of the map and labels see the screen
        // after the kid was found.
        Robo.waitFor(() -> text(screen, R.id.tv_sos_nickname).equals("Dora"));
        return screen;
    }

    /** The screens of the app a tapped link can open. */
    private static List<String> opening(String link) {
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> screens = new ArrayList<>();
        // Flag 0 returns every matching activity, so an empty list means no screen of the app
        // takes the link.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(tapped, 0)) {
            screens.add(info.activityInfo.name);
        }
        return screens;
    }

    @Test
    public void aLocationLinkFromTheWatchShowsItsPosition() {
        List<String> entry = Collections.singletonList(KidListActivity.class.getName());
        // Both the GPS form (/l/) and the cell form (/LBS/) on this host resolve to the entry
        // screen alone, while another path resolves to none.
        assertEquals(entry, opening("http://sms.example/l/860000000000101/51.5/-0.12/UTC:1700000000/"));
        assertEquals(entry, opening("https://sms.example/LBS/860000000000101/10/234/7001/301/-60/UTC:1700000000/"));
        assertEquals(Collections.emptyList(), opening("https://sms.example/news/today"));

        // The kid's stored data holds one cell matching the serving cell in the links, two access
        // points and one logged position with time 1700001000.
        kid("Dora", "860000000000101", "{\"cells\":[{\"mcc\":234,\"mnc\":10,\"lac\":301,\"cellid\":7001,\"lat\":48.0,\"lng\":2.0,\"radius\":800}],"
                + "\"wifis\":[{\"mac\":\"A1B2C3D4E5F6\",\"lat\":48.2,\"lng\":2.2,\"radius\":40},"
                + "{\"mac\":\"0A:1B:2C:3D:4E:5F\",\"lat\":48.6,\"lng\":2.6,\"radius\":40}],"
                + "\"locations\":[{\"time\":1700001000,\"location\":[48.5,2.5],\"loc_type\":4097,\"radius\":15}]}");

        SmsMapActivity gps = open("http://sms.example/l/860000000000101/51.5/-0.12/UTC:1700000000/");
        GoogleMap map = MapKit.map(gps, R.id.sos_map);
        assertEquals(51.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(gps.getString(R.string.location_type, "GPS"), text(gps, R.id.location_type));
        gps.findViewById(R.id.tv_navigate).performClick();
        // Navigation passes the GPS position from the link to the maps URL as the destination.
        assertEquals("http://maps.google.com/maps?daddr=51.5,-0.12", started(gps).getDataString());

        // Cell and Wi-Fi form: the serving cell, one neighbour, one access point.
        String cells = "http://sms.example/LBS/860000000000101/10/234/7001/301/-60/10/234/7002/302/-80/UTC:";
        SmsMapActivity lbs = open(cells + "1700000000/SSID:home/MAC:A1B2C3D4E5F6/RSSI:-50/");
        // The expected accuracy is 800, the matched cell's radius, rather than the access point's
        // 40. The neighbour cell 7002 is not in the stored data.
        Robo.waitFor(() -> text(lbs, R.id.location_accuracy).equals(lbs.getString(R.string.location_accuracy, 800)));
        assertEquals(lbs.getString(R.string.location_type, "BTS Wi-Fi"), text(lbs, R.id.location_type));
        // 48.1 lies halfway between the cell at 48.0 and the access point A1B2C3D4E5F6 at 48.2.
        assertEquals(48.1, MapKit.map(lbs, R.id.sos_map).getCameraPosition().target.latitude, 1e-9);

        // An access point written with colons in its address is found whole.
        SmsMapActivity colons = open(cells + "1700000000/SSID:cafe/MAC:0A:1B:2C:3D:4E:5F/RSSI:-50/");
        Robo.waitFor(() -> text(colons, R.id.location_accuracy).equals(colons.getString(R.string.location_accuracy, 800)));
        // 48.3 lies halfway between the cell at 48.0 and this access point at 48.6. An address cut
        // at its first colon would not match the stored one.
        assertEquals(48.3, MapKit.map(colons, R.id.sos_map).getCameraPosition().target.latitude, 1e-9);

        // A position the watch logged within five minutes of the message is preferred.
        SmsMapActivity logged = open(cells + "1700000900/SSID:home/MAC:A1B2C3D4E5F6/RSSI:-50/");
        // The message time 1700000900 is 100 seconds from the logged 1700001000, so the logged
        // point at 48.5 with radius 15 is expected. In the earlier cases, 1700000000 is 1000
        // seconds away and the logged point is passed over.
        Robo.waitFor(() -> text(logged, R.id.location_accuracy).equals(logged.getString(R.string.location_accuracy, 15)));
        assertEquals(48.5, MapKit.map(logged, R.id.sos_map).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void aLocationLinkWithoutItsTimeStillShowsTheKidAtTheGpsPosition() {
        kid("Dora", "860000000000101", "{}");
        // This link ends after the time with no closing slash, and the kid has no stored data.
        SmsMapActivity gps = open("http://sms.example/l/860000000000101/51.5/-0.12/UTC:1700000000");
        GoogleMap map = MapKit.map(gps, R.id.sos_map);
        assertEquals(51.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-0.12, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(gps.getString(R.string.location_type, "GPS"), text(gps, R.id.location_type));
    }
}
