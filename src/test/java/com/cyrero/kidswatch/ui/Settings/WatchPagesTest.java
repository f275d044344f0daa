/*
 * Robolectric tests of the watch pages reached from the settings menu: the language list shown
 * inside SettingsActivity, SetTimeZoneActivity and RingtoneSelectionActivity. They reuse
 * SettingsJobsTest's static helpers and add three of their own: saved polls the backend store for
 * a config value, row lays out a RecyclerView by hand and finds the row showing a given text, and
 * marked tells whether a radio image shows the selected drawable. Pages that run as separate
 * activities are built from the intent the menu started, so they get exactly the extras the menu
 * sent.
 */
package com.cyrero.kidswatch.ui.Settings;

import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.app;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.click;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.json;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.makeCurrent;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.openSettings;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.started;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.text;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.toast;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.type.WatchConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The watch's pages of the settings menu: language, time zone and ringtone. */
@RunWith(RobolectricTestRunner.class)
public class WatchPagesTest {

    Store.User user;
    Store.Kid kid;

    @Before
    public void signInWithAKid() {
        user = HostedKidsWatchApp.signIn("anna");
        kid = HostedKidsWatchApp.addKid(user, "Dora", "860000000000001");
    }

    /** Waits until the server holds this value of the kid's config. */
    static void saved(Store.Kid kid, String key, String value) {
        Robo.waitFor(() -> {
            // Holds the store's monitor because the backend may write the config while this polls.
            // getAsString lets numbers and booleans be compared as text, so a stored timezone of
            // 32400 matches "32400" and a dst of true matches "true".
            synchronized (HostedKidsWatchApp.backend.store) {
                return kid.config.has(key) && kid.config.get(key).getAsString().equals(value);
            }
        });
    }

    /** The row of a list that shows this text in the view `textId`, once it shows. */
    static View row(Activity activity, int listId, int textId, String text) {
        // A one-element array lets the lambda hand the match out; if several rows match, the last
        // one wins.
        View[] found = new View[1];
        Robo.waitFor(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(listId);
            if (list == null) {
                return false;
            }
            // Measured and laid out at 480 by 2000 pixels on every poll, so child views exist for
            // the adapter's current data; a list that has never been laid out has no children to
            // search. A row whose textId view is missing or is not a TextView throws.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shown = (TextView) list.getChildAt(i).findViewById(textId);
                if (shown.getText().toString().equals(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean marked(Activity activity, int id) {
        // Robolectric's drawable shadow records the resource a drawable was created from; true
        // only for radio_btn_selected.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.radio_btn_selected;
    }

    @Test
    public void theWatchLanguageIsPickedFromTheWatchsOwnAndSaved() {
        // The watch reports its own language list, and the page is expected to offer exactly these
        // three.
        HostedKidsWatchApp.backend.store.setWatch(kid.watch_imei, json("{languages:['en','de','fr']}"));
        SettingsActivity settings = openSettings(kid).get();
        click(settings, R.id.language_container);
        String french = CommonUtil.getLanguageDisplayName("fr");
        row(settings, R.id.language_list, R.id.language_name, french).findViewById(R.id.language_item).performClick();
        assertEquals(3, ((RecyclerView) settings.findViewById(R.id.language_list)).getAdapter().getItemCount());

        // The toolbar's text button saves the choice. Only then does the store change and the page
        // go back to the menu, whose title reads settings again.
        click(settings, R.id.toolbar_text);
        saved(kid, "language", "fr");
        Robo.waitFor(() -> settings.findViewById(R.id.language_container).getVisibility() == View.VISIBLE);
        assertEquals(french, text(settings, R.id.settings_language_value));
        assertEquals(settings.getString(R.string.settings), text(settings, R.id.toolbar_title));
    }

    @Test
    public void theTimeZoneIsAutomaticOrAChosenZoneWithSummerTimeAndTheMenuShowsIt() {
        HostedKidsWatchApp.backend.store.setWatch(kid.watch_imei, json("{features:['summer_time']}"));
        kid.config = json("{timezone:3600}");
        ActivityController<SettingsActivity> settings = openSettings(kid);
        click(settings.get(), R.id.timezone_container);
        // Building the page from the intent the menu started passes on the menu's extras, such as
        // the current zone shown as UTC+1.
        SetTimeZoneActivity zone = Robolectric.buildActivity(SetTimeZoneActivity.class, started(SetTimeZoneActivity.class)).setup().get();
        assertEquals("UTC+1", text(zone, R.id.timezone_value));

        // The automatic-zone toggle: turned on, it stores -43200 and hides the zone value; turned
        // off again, it stores the earlier 3600 and shows UTC+1.
        click(zone, R.id.timezone_setting_layout);
        saved(kid, "timezone", "-43200");
        Robo.waitFor(() -> zone.findViewById(R.id.timezone_value).getVisibility() == View.GONE);
        click(zone, R.id.timezone_setting_layout);
        saved(kid, "timezone", "3600");
        Robo.waitFor(() -> text(zone, R.id.timezone_value).equals("UTC+1"));

        click(zone, R.id.set_time_zone);
        Robo.waitFor(() -> zone.findViewById(R.id.search_timezone) != null);
        type(zone, R.id.search_timezone, "tokyo");
        View tokyo = row(zone, R.id.time_zone_list, R.id.timezone_id, "Asia/Tokyo");
        // Tapped while the list is rebuilt for the next filter, the row still picks the zone it shows.
        type(zone, R.id.search_timezone, "kolkata");
        tokyo.findViewById(R.id.timezone_name).performClick();
        saved(kid, "timezone", "32400");
        Robo.waitFor(() -> text(zone, R.id.timezone_value).equals("UTC+9"));

        // Summer time is offered because the watch lists the summer_time feature; switching it on
        // stores dst as true.
        click(zone, R.id.set_summer_time_on_off);
        saved(kid, "dst", "true");
        // After a pause and resume, the menu is expected to show the zone saved from the other
        // activity.
        settings.pause().resume();
        assertEquals("UTC+9", text(settings.get(), R.id.settings_timezone_value));
    }

    @Test
    public void summerTimeIsHiddenWhereTheWatchDoesNotAllowIt() {
        // No features are set on this watch, so the summer-time row must be gone.
        SettingsActivity settings = openSettings(kid).get();
        click(settings, R.id.timezone_container);
        SetTimeZoneActivity zone = Robolectric.buildActivity(SetTimeZoneActivity.class, started(SetTimeZoneActivity.class)).setup().get();
        assertEquals(View.GONE, zone.findViewById(R.id.set_summer_time).getVisibility());
    }

    @Test
    public void theKidProfilesTimeZonePageSavesForItsOwnKid() {
        Store.Kid other = HostedKidsWatchApp.addKid(user, "Emil", "860000000000002");
        makeCurrent(kid);
        boolean[] fetched = new boolean[1];
        // Fetches the second kid's config into WatchSettingManager while the first kid stays
        // current. The page is then opened with that kid's id and zone 0 as extras, so a save must
        // go to that kid and not to the current one.
        WatchSettingManager.getInstance().getWatchConfig(other.kid_id, app(), "test", new WatchSettingManager.WatchSettingCallback() {
            @Override
            public boolean doFail() {
                return false;
            }

            @Override
            public void doSuccess(WatchConfig config) {
                fetched[0] = true;
            }
        });
        Robo.waitFor(() -> fetched[0]);
        Intent profile = new Intent(app(), SetTimeZoneActivity.class).putExtra("kid_id", other.kid_id).putExtra("timezone", 0);
        SetTimeZoneActivity zone = Robolectric.buildActivity(SetTimeZoneActivity.class, profile).setup().get();

        click(zone, R.id.timezone_setting_layout);
        saved(other, "timezone", "-43200");
        // The current kid's config must not gain a timezone key.
        assertFalse(kid.config.has("timezone"));
    }

    @Test
    public void aRingtoneIsPreviewedAndSavedAndTheMenuShowsIt() {
        kid.config = json("{ring:'1'}");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer shadow as it is created, so the last one belongs to the most
        // recently tapped tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<SettingsActivity> settings = openSettings(kid);
        click(settings.get(), R.id.ringtone_container);
        RingtoneSelectionActivity ring = Robolectric.buildActivity(RingtoneSelectionActivity.class, started(RingtoneSelectionActivity.class)).setup().get();
        // With ring '1' stored, the wave tone must be preselected, and saving without a change
        // only shows ringtone_setting_not_change.
        Robo.waitFor(() -> marked(ring, R.id.wave_mark));
        click(ring, R.id.toolbar_text);
        toast(R.string.ringtone_setting_not_change);

        // Tapping another tone moves the mark and plays a preview; the test expects the birds row
        // to preview the chocolate sound.
        click(ring, R.id.birds_selection);
        assertTrue(marked(ring, R.id.birds_mark));
        assertFalse(marked(ring, R.id.wave_mark));
        // The preview player is made for the tapped tone (Robolectric's create() goes no further).
        assertEquals(R.raw.chocolate, players.get(players.size() - 1).getSourceResId());
        click(ring, R.id.toolbar_text);
        // Saving stores ring '2' and finishes the page; after the menu resumes it shows the
        // chocolate name.
        saved(kid, "ring", "2");
        Robo.waitFor(ring::isFinishing);
        settings.pause().resume();
        assertEquals(app().getString(R.string.ringtone_chocolate), text(settings.get(), R.id.settings_ringtone_value));
    }
}
