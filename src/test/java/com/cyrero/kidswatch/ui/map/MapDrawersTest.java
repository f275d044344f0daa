/*
 * Checks the map's two drawers against the hosted backend. The kids list switches the current kid,
 * shows all kids at once, or opens the add-kid screen. The navigation menu shows the watch's
 * battery or shutdown state, opens the other screens and logs out. Entries are found by their
 * label text, so the tests depend on string resources and not on the order of the menu. A kid that
 * the parent only follows as a contact must lose the mute time entry and the battery shortcut.
 */
package com.cyrero.kidswatch.ui.map;

import static com.cyrero.kidswatch.ui.map.MapKit.drawerEntry;
import static com.cyrero.kidswatch.ui.map.MapKit.kid;
import static com.cyrero.kidswatch.ui.map.MapKit.openMap;
import static com.cyrero.kidswatch.ui.map.MapKit.parent;
import static com.cyrero.kidswatch.ui.map.MapKit.report;
import static com.cyrero.kidswatch.ui.map.MapKit.row;
import static com.cyrero.kidswatch.ui.map.MapKit.started;
import static com.cyrero.kidswatch.ui.map.MapKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.ui.FamilyNumbers.FamilyActivity;
import com.cyrero.kidswatch.ui.Information.InformationActivity;
import com.cyrero.kidswatch.ui.KidInfo.AddNewKidActivity;
import com.cyrero.kidswatch.ui.Settings.SettingsActivity;
import com.cyrero.kidswatch.ui.User.LoginActivity;
import com.cyrero.kidswatch.ui.help.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSync.class)
public class MapDrawersTest {

    /**
     * One watch report; the online flag decides whether the menu shows the battery or the shutdown
     * text.
     */
    private static String at(double lat, double lng, int power, boolean online) {
        return "{\"time\":1700000000,\"location\":[" + lat + "," + lng + "],\"location_desc\":\"Desc\",\"power\":"
                + power + ",\"online\":" + online + "}";
    }

    /**
     * Lays out every row and compares its label with the string; used to wait until an entry has
     * gone.
     */
    private static boolean hasEntry(MapActivity map, int label) {
        RecyclerView menu = (RecyclerView) map.findViewById(R.id.map_nav_menu);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            if (((MapNavigationMenuListItemViewHolder) row(menu, i)).menuDesc.getText().toString().equals(map.getString(label))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class of the next started screen. The call consumes that start, so the next check sees
     * the one after.
     */
    private static String screen(MapActivity map) {
        return started(map).getComponent().getClassName();
    }

    @Test
    public void theKidDrawerShowsAllKidsAndSwitchesTheKid() {
        Store.Kid dora = kid("Dora", "860000000000101", at(51.5, -0.12, 55, true));
        // Finn's report is empty, so he has no location.
        kid("Finn", "860000000000103", "{}");
        // Emil's admin is another parent; this one is only a contact.
        Store.Kid emil = HostedKidsWatchApp.addKid(HostedKidsWatchApp.backend.store.addUser("bert", "p", "", ""), "Emil", "860000000000102");
        // Adding the parent as a contact gives access to Emil without making the parent his admin.
        Store.Contact contact = new Store.Contact();
        contact.user_id = parent().user_id;
        emil.contacts.add(contact);
        report(emil, at(48.85, 2.35, 80, true));
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity map = openMap().get();
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("55%"));
        RecyclerView kids = (RecyclerView) map.findViewById(R.id.map_kids_list);
        // A touch, not a click, so that the drawer layout gets the event; settle then ends the
        // slide.
        MapKit.tap(map, R.id.show_kids_list);
        MapKit.settle(map);
        assertTrue(((DrawerLayout) map.findViewById(R.id.map_drawer_layout)).isDrawerOpen(GravityCompat.START));

        ((MapKidsListItemViewHolder) row(kids, 2)).kidPortraitImage.performClick();
        // Rows as the test expects them: 0 all kids, 1 Dora, 2 Finn, 3 Emil, 4 add. Picking Finn
        // must toast no_kid_location.
        assertEquals(map.getString(R.string.no_kid_location), ShadowToast.getTextOfLatestToast());
        ((MapKidsListItemViewHolder) row(kids, 3)).kidPortraitImage.performClick();
        // Picking Emil loads his report: battery 80, his name, and the camera at latitude 48.85.
        Robo.waitFor(() -> text(map, R.id.battery_tv).equals("80%"));
        assertEquals(48.85, map.mMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Emil", text(map, R.id.kid_name));
        // As a contact only, the parent must lose the mute time entry, and a battery tap must open
        // nothing.
        Robo.waitFor(() -> !hasEntry(map, R.string.mute_time));
        map.findViewById(R.id.battery_tv).performClick();
        assertEquals(null, shadowOf(map).peekNextStartedActivity());

        ((MapKidsListItemViewHolder) row(kids, 0)).kidPortraitImage.performClick();
        // The all-kids view must place the camera strictly between the two kids' positions on both
        // axes.
        assertEquals(map.getString(R.string.all_kids_location), text(map, R.id.map_title));
        double lat = map.mMap.getCameraPosition().target.latitude;
        double lng = map.mMap.getCameraPosition().target.longitude;
        assertTrue(lat > 48.85 && lat < 51.5 && lng > -0.12 && lng < 2.35);
        map.findViewById(R.id.back_button).performClick();
        // Back from the all-kids view returns to the kid picked last, Emil.
        assertEquals(48.85, map.mMap.getCameraPosition().target.latitude, 1e-9);

        ((MapKidsListItemViewHolder) row(kids, 4)).kidPortraitImage.performClick();
        // The last row opens AddNewKidActivity with request "add".
        Intent add = started(map);
        assertEquals(AddNewKidActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("add", add.getStringExtra("request"));
    }

    @Test
    public void aKidPickedOnAMapOpenedWithoutOneShowsItsWatchStateInTheMenu() {
        // No kid is made current. The data manager loads the kid list itself, and the map opens
        // with no kid chosen.
        kid("Dora", "860000000000101", at(51.5, -0.12, 55, true));
        DataManager.getInstance().updateKidData(false);
        Robo.waitFor(DataManager.getInstance()::isInitialized);
        MapActivity map = openMap().get();
        MapKit.tap(map, R.id.show_kids_list);
        MapKit.settle(map);
        ((MapKidsListItemViewHolder) row((RecyclerView) map.findViewById(R.id.map_kids_list), 1)).kidPortraitImage.performClick();
        // Picking Dora from the list must fill the menu status with her battery.
        Robo.waitFor(() -> text(map, R.id.menu_status).equals("55%"));
    }

    @Test
    public void theNavigationDrawerShowsTheWatchStateOpensEachScreenAndLogsOut() {
        Store.Kid dora = kid("Dora", "860000000000101", at(51.5, -0.12, 55, true));
        HostedKidsWatchApp.makeCurrent(dora);
        MapActivity map = openMap().get();
        MapKit.openDrawer(map, R.id.show_map_nav);
        Robo.waitFor(() -> text(map, R.id.menu_status).equals("55%"));

        // Each entry must start its own screen, checked one after another through screen().
        drawerEntry(map, R.string.address_book);
        assertEquals(FamilyActivity.class.getName(), screen(map));
        drawerEntry(map, R.string.information);
        assertEquals(InformationActivity.class.getName(), screen(map));
        drawerEntry(map, R.string.help);
        assertEquals(HelpActivity.class.getName(), screen(map));
        drawerEntry(map, R.string.settings);
        assertEquals(SettingsActivity.class.getName(), screen(map));
        drawerEntry(map, R.string.contact_us);
        // Contact us is told apart only by its extra, not by its class.
        assertEquals("Contact Us", started(map).getStringExtra("INTENT_ToFragment"));
        drawerEntry(map, R.string.mute_time);
        Intent mute = started(map);
        assertEquals(WatchPowerModeActivity.class.getName(), mute.getComponent().getClassName());
        assertEquals(map.getString(R.string.mute_time), mute.getStringExtra("Setting Fragment"));
        // A battery tap opens the power mode screen on its save power page.
        map.findViewById(R.id.battery_tv).performClick();
        assertEquals(map.getString(R.string.save_power), started(map).getStringExtra("Setting Fragment"));

        // The watch now reports offline. Back closes the drawer; reopening it must show
        // watch_shutdown instead of the battery.
        report(dora, at(51.5, -0.12, 55, false));
        map.onBackPressed();
        MapKit.settle(map);
        MapKit.openDrawer(map, R.id.show_map_nav);
        Robo.waitFor(() -> text(map, R.id.menu_status).equals(map.getString(R.string.watch_shutdown)));

        // Logout must open LoginActivity, clear every saved account, and leave the button
        // clickable.
        View logout = map.findViewById(R.id.btn_logout);
        logout.performClick();
        assertEquals(LoginActivity.class.getName(), screen(map));
        assertEquals(0, KidsWatchApp.getInstance().getMoveTimeAccounts().length);
        assertTrue(logout.isClickable());

        drawerEntry(map, R.string.manage_watch);
        // An entry tapped after logout must finish the map.
        assertTrue(map.isFinishing());
        Store store = HostedKidsWatchApp.backend.store;
        // Waits until no server token maps to anna's user id, locking the store while the token
        // map is read.
        Robo.waitFor(() -> {
            synchronized (store) {
                return !store.tokens.containsValue(store.userByName("anna").user_id);
            }
        });
    }
}
