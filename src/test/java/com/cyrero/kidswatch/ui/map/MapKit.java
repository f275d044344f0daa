package com.cyrero.kidswatch.ui.map;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.Store;

/** The map's tests: a signed-in parent, kids whose watches report, the kid made current. */
class MapKit {

    /** The parent signed in on this device (on the first call). */
    static Store.User parent() {
        Store.User user = HostedKidsWatchApp.backend.store.userByName("anna");
        return user != null ? user : HostedKidsWatchApp.signIn("anna");
    }

    /** A kid of the parent whose watch reports this JSON. */
    static Store.Kid kid(String nickname, String imei, String report) {
        Store.Kid kid = HostedKidsWatchApp.addKid(parent(), nickname, imei);
        report(kid, report);
        return kid;
    }

    static void report(Store.Kid kid, String json) {
        HostedKidsWatchApp.backend.store.setWatch(kid.watch_imei, (JsonObject) JsonParser.parseString(json));
    }

    /** Loads the kids as the kid list does and makes this one current. */
    static void current(Store.Kid kid) {
        DataManager.getInstance().updateKidData(false);
        Robo.waitFor(DataManager.getInstance()::isInitialized);
        DataManager.getInstance().setCurrentKid(KidsWatchApp.getInstance(), kid.kid_id);
    }

    /** Opens the map of the current kid and waits for its first draw. */
    static ActivityController<MapActivity> openMap() {
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        Robo.waitFor(() -> map.get().mMap != null);
        return map;
    }

    /** Lets the given seconds pass on the main looper. */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
