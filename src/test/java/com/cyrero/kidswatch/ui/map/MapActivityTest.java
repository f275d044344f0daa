package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.current;
import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.openMap;
import static com.cyrero.kidswatch.ui.map.MapKit.pass;
import static com.cyrero.kidswatch.ui.map.MapKit.report;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSync.class)
public class MapActivityTest {

    private static String at(double lat, double lng, int power) {
        return "{\"time\":1700000000,\"location\":[" + lat + "," + lng + "],\"location_desc\":\"Desc " + lat
                + "\",\"power\":" + power + ",\"online\":true}";
    }

    private static String text(MapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void theLastLocationIsShownLocatedNowAndKeptCurrent() {
        Store.Kid dora = kid("Dora", "860000000000101", at(51.5, -0.12, 55));
        current(dora);
        ActivityController<MapActivity> controller = openMap();
        MapActivity map = controller.get();
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("55%"));
        assertEquals("Desc 51.5", text(map, R.id.kid_location_desc));
        assertEquals(51.5, map.mMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.mMap.getCameraPosition().zoom, 0);

        report(dora, at(51.6, -0.1, 55));
        map.findViewById(R.id.single_locate).performClick();
        Robo.waitFor(() -> text(map, R.id.kid_location_desc).equals("Desc 51.6"));
        assertEquals(51.6, map.mMap.getCameraPosition().target.latitude, 1e-9);

        report(dora, at(51.7, -0.1, 20));
        pass(30);
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("20%"));
        assertEquals(51.7, map.mMap.getCameraPosition().target.latitude, 1e-9);

        controller.pause().resume();
        report(dora, at(51.8, -0.1, 90));
        pass(30);
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("90%"));
    }
}
