package com.cyrero.kidswatch.ui.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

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

    /** The row at a position of a list, laid out as if the list were tall enough for all. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the entry of the map's navigation drawer with this label. */
    static void drawerEntry(MapActivity map, int label) {
        RecyclerView menu = (RecyclerView) map.findViewById(R.id.map_nav_menu);
        Robo.waitFor(() -> menu.getAdapter() != null);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            MapNavigationMenuListItemViewHolder entry = (MapNavigationMenuListItemViewHolder) row(menu, i);
            if (entry.menuDesc.getText().toString().equals(map.getString(label))) {
                entry.menuItem.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + map.getString(label));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The next screen the given one starts, once it has started one. */
    static Intent started(Activity screen) {
        Robo.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps the middle of a view as a finger does: the touch goes to whatever the screen shows there. */
    static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button that opens a drawer and lets the drawer settle. */
    static void openDrawer(MapActivity map, int button) {
        map.findViewById(button).performClick();
        settle(map);
    }

    /** Lets the drawers end their slide (the host draws no frames, which would move them). */
    static void settle(MapActivity map) {
        pass(1);
        map.findViewById(R.id.map_drawer_layout).computeScroll();
        pass(1);
    }

    /** Runs an action and waits for the message that tells it was saved. */
    static void saved(int message, Runnable action) {
        ShadowToast.reset();
        action.run();
        String text = KidsWatchApp.getInstance().getString(message);
        Robo.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The map a screen's map fragment hands out. */
    static GoogleMap map(FragmentActivity screen, int fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragment)).getMapAsync(map::set);
        Robo.waitFor(() -> map.get() != null);
        return map.get();
    }
}
