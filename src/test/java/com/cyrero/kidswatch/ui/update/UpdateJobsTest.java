/*
 * Checks the update screen for the watch firmware and for the app, plus the automatic firmware
 * check. currentKid makes current a kid whose backend watch data offers new firmware. The admin
 * then passes an offer dialog and the DataPrivacyActivity consent screen, which consent answers
 * with a result code, and a download starts whose progress the fragment polls. Tests raise the
 * progress in the shared watch object, advance the main looper with nextPoll, and count queued
 * polls with pendingPolls to see when polling stops. The app tests point the store URL at the
 * in-process backend.
 */
package com.cyrero.kidswatch.ui.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.map.MapNavigationMenu;
import com.example.commondataprivacy.dataPrivacy.DataPrivacyActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.BackendServer;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    private static final String IMEI = "860000000000011";
    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();
    /**
     * The watch data last handed to the backend. Tests raise its progress afterwards and expect
     * the screen to show the new value on the next poll.
     */
    private JsonObject watch;

    @Before
    public void freshManager() {
        // The manager is held in a static field. Clearing it before each test keeps a status or
        // download from one test out of the next.
        WatchUpdateManager.sWatchUpdate = null;
    }

    /** A kid whose watch runs sw 3 and is offered sw 4, current on this device for the signed-in user. */
    private Store.Kid currentKid(Store.User admin, String user, String extra) {
        Store.Kid kid = HostedKidsWatchApp.addKid(admin, "Mia", IMEI);
        // The literal is lenient JSON with bare keys and single quotes. extra is spliced in before
        // the closing brace, so it must be empty or start with a comma, as in ",force:true".
        watch = JsonParser.parseString("{version:{hw:1,sw:3,desc:'Fixes'},new_version:{hw:1,sw:4},progress:30" + extra + "}").getAsJsonObject();
        HostedKidsWatchApp.backend.store.setWatch(IMEI, watch);
        // When a user is given, that user signs in after the admin and is added as a contact, so
        // the signed-in user is not the kid's admin. With null, the admin stays signed in.
        if (user != null) {
            Store.User other = HostedKidsWatchApp.signIn(user);
            Store.Contact contact = new Store.Contact();
            contact.user_id = other.user_id;
            kid.contacts.add(contact);
        }
        HostedKidsWatchApp.makeCurrent(kid);
        return kid;
    }

    private Store.User admin() {
        return HostedKidsWatchApp.signIn("anna");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForText(Activity activity, int id, String expected) {
        Robo.waitFor(() -> expected.equals(text(activity, id)));
    }

    private static void ok(Dialog dialog) {
        dialog.findViewById(R.id.delete_dlg_ok_btn).performClick();
    }

    /** The consent screen was opened for a result; the user's answer comes back as its result code. */
    private static void consent(Activity activity, int resultCode) {
        // The consent screen may start only after a delay, so this waits for it before taking it
        // off the queue.
        Robo.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DataPrivacyActivity.class.getName(), started.intent.getComponent().getClassName());
        // The answer comes back as the code alone, with no data intent.
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
    }

    private static void nextPoll() {
        // Advances the main looper's clock by eight seconds and runs the messages that fall due,
        // which the tests rely on to fire the fragment's next status poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    /** The fragment's status polls waiting in the main queue. */
    private static int pendingPolls() {
        StringBuilder queue = new StringBuilder();
        // Each queued message is dumped as one line, and messages posted from the fragment's inner
        // classes carry UpdateActivityFragment$ in their class name.
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        // The -1 limit keeps empty trailing pieces, so the result equals the number of matches.
        // For example, one poll splits into two pieces and gives 1.
        return queue.toString().split("UpdateActivityFragment\\$", -1).length - 1;
    }

    @Test
    public void theAdminDownloadsNewWatchSoftwareAfterConsentPausesAndResumes() {
        currentKid(admin(), null, "");
        UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
        waitForText(activity, R.id.watch_update_desc, "What is new:\nFixes");
        assertEquals("Current version: 3", text(activity, R.id.watch_update_status));

        // Opening the screen shows the offer at once. Cancelling it leaves the download to the
        // button.
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.delete_dlg_cancel_btn).performClick();
        View button = activity.findViewById(R.id.watch_update_progress_btn);
        button.performClick();
        // Waits for the dialog the button opens, which is distinct from the cancelled offer.
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != offer);
        ok(ShadowDialog.getLatestDialog());
        consent(activity, 101);
        // After consent, the status shows the progress of 30 set in currentKid.
        waitForText(activity, R.id.watch_update_status, "Downloaded 30%");

        // A click while downloading pauses the download, and the description turns to
        // download_blocked.
        button.performClick();
        waitForText(activity, R.id.watch_update_desc, activity.getString(R.string.download_blocked));

        watch.addProperty("progress", 60);
        // Another click resumes the download, which now reads the raised progress of 60.
        button.performClick();
        waitForText(activity, R.id.watch_update_status, "Downloaded 60%");
        // Exactly one poll is queued after resuming, so pausing and resuming did not leave a
        // second polling loop.
        assertEquals(1, pendingPolls());

        watch.addProperty("progress", 100);
        nextPoll();
        waitForText(activity, R.id.watch_update_status, activity.getString(R.string.download_complete));
        // At 100 the screen shows download_complete and queues no further poll.
        assertEquals(0, pendingPolls());
    }

    @Test
    public void backingOutOfConsentLetsTheButtonOfferTheUpdateAgain() {
        currentKid(admin(), null, "");
        UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
        waitForText(activity, R.id.watch_update_desc, "What is new:\nFixes");
        Dialog offer = ShadowDialog.getLatestDialog();
        ok(offer);
        // Code 103 does not start the download. The button then offers the update again, and code
        // 101 starts it at 30.
        consent(activity, 103);

        activity.findViewById(R.id.watch_update_progress_btn).performClick();
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != offer);
        ok(ShadowDialog.getLatestDialog());
        consent(activity, 101);
        waitForText(activity, R.id.watch_update_status, "Downloaded 30%");
    }

    @Test
    public void aContactWhoIsNotTheAdminSeesOnlyTheAppTab() {
        // The admin is added without signing in, so the current user is bert, signed in by
        // currentKid and only a contact.
        currentKid(HostedKidsWatchApp.backend.store.addUser("admin", "password1", null, null), "bert", "");
        UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.update_watch_fragment).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.update_watch_rb).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_app_fragment).getVisibility());
    }

    @Test
    public void aForcedUpdateDownloadsAfterOneOkAndItsPollingEndsWithTheScreen() {
        Store.Kid kid = currentKid(admin(), null, ",force:true");
        Intent intent = new Intent(app, UpdateActivity.class)
                .putExtra("NEED_FORCE_UPDATE", new UpdateDeviceBean(kid.kid_id, ""));
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        UpdateActivity activity = controller.get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.watch_force_update_prompt_red_hit),
                ((TextView) prompt.findViewById(R.id.delete_dialog_view_hit_red)).getText().toString());

        ok(prompt);
        consent(activity, 101);
        waitForText(activity, R.id.watch_update_status, "Downloaded 30%");

        watch.addProperty("progress", 40);
        nextPoll();
        // Destroying the screen must drop its queued poll. The manager still ends with status 40
        // from the poll fired just before.
        controller.pause().stop().destroy();
        Robo.waitFor(() -> "40".equals(WatchUpdateManager.getInstance().getStatusResponse().status));
        assertEquals(0, pendingPolls());
    }

    @Test
    public void theMenuChecksTheWatchAndItsOfferOpensTheDownload() {
        currentKid(admin(), null, "");
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        // The menu is hosted in a bare AppCompatActivity. Adding it runs its watch check, which
        // shows an offer dialog.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapNavigationMenu()).commitNow();
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ok(ShadowDialog.getLatestDialog());

        Intent opened = shadowOf(host).getNextStartedActivity();
        // Confirming the offer opens UpdateActivity with WATCH_DOWNLOAD_FW set. A screen built
        // from that intent reaches consent with no further dialog confirmed.
        assertTrue(opened.getBooleanExtra(WatchUpdateManager.WATCH_DOWNLOAD_FW, false));
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, opened).setup().get();
        consent(activity, 101);
        waitForText(activity, R.id.watch_update_status, "Downloaded 30%");
    }

    @Test
    public void theAutomaticCheckRunsAtMostHourlyAndOnlyWithAutoCheckOn() {
        Store.Kid kid = currentKid(admin(), null, "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Activity host = Robolectric.setupActivity(AppCompatActivity.class);

        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        // With auto check switched off by this click, AutoCheckVersion returns without recording a
        // check time.
        screen.get().findViewById(R.id.watch_update_auto_check).performClick();
        screen.pause().stop().destroy();
        WatchUpdateManager.AutoCheckVersion(host, null);
        assertFalse(prefs.contains("CheckVersionTime"));

        screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        // After the click on the auto-check description, a check ten minutes after the last one is
        // skipped and leaves the stored time unchanged.
        screen.get().findViewById(R.id.watch_update_auto_desc).performClick();
        screen.pause().stop().destroy();
        Dialog before = ShadowDialog.getLatestDialog();
        long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000;
        prefs.edit().putLong("CheckVersionTime", tenMinutesAgo).commit();
        WatchUpdateManager.AutoCheckVersion(host, null);
        assertEquals(tenMinutesAgo, prefs.getLong("CheckVersionTime", 0));

        // Moving the last check back another 51 minutes makes it 61 minutes old, past an hour. The
        // check then runs, shows a new dialog and stores the current time.
        prefs.edit().putLong("CheckVersionTime", tenMinutesAgo - 51 * 60 * 1000).commit();
        WatchUpdateManager.AutoCheckVersion(host, null);
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(prefs.getLong("CheckVersionTime", 0) > tenMinutesAgo);
    }

    @Test
    public void theAppUpdateCheckOffersTheStoreForANewerVersion() {
        currentKid(admin(), null, "");
        // The backend reports 1.2.0 for the package, and the test expects this to read as newer
        // than the installed version.
        storeVersion("1.2.0");
        UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
        activity.findViewById(R.id.update_app_rb).performClick();
        activity.findViewById(R.id.app_update_btn).performClick();
        String offer = activity.getString(R.string.new_app_version);
        Dialog[] shown = new Dialog[1];
        // Several dialogs may be open, so this searches the shown ones for a showing dialog titled
        // new_app_version. The one-element array lets the lambda hand that dialog out.
        Robo.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View title = dialog.findViewById(R.id.delete_dialog_view_title);
                if (dialog.isShowing() && title != null && offer.equals(((TextView) title).getText().toString())) {
                    shown[0] = dialog;
                }
            }
            return shown[0] != null;
        });
        ok(shown[0]);
        // Confirming opens the package's store page through a market URI.
        assertEquals("market://details?id=com.cyrero.kidswatch", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void appVersionsCompareAsNumbersNotAsText() {
        currentKid(HostedKidsWatchApp.backend.store.addUser("admin", "password1", null, null), "bert", "");
        // The installed 1.10.0 is compared against 1.9.0. As text, 1.9.0 sorts later because '9'
        // follows '1', but as numbers 10 is above 9, so the app is up to date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        storeVersion("1.9.0");
        UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
        // The app tab shows without switching tabs, since bert is not the admin.
        assertEquals("Current version: 1.10.0", text(activity, R.id.app_update_status));
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.app_update_btn).performClick();
        waitForText(activity, R.id.app_update_desc, activity.getString(R.string.app_is_up_to_date));
        // The latest dialog is still the earlier one, so no update was offered.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStorePageWithTheMarkerButNoVersionElementReadsAsUpToDate() {
        currentKid(admin(), null, "");
        storeVersion("2.0");
        // Replaces the store page with one whose text holds softwareVersion: 2.0 outside any
        // version element. route stores handlers in a map keyed by method and path, so this
        // overwrites any earlier handler for that path.
        HostedKidsWatchApp.backend.route("GET", "/store/apps/details", request -> new BackendServer.Raw(
                "text/html", "<html><body>softwareVersion: 2.0</body></html>".getBytes(StandardCharsets.UTF_8)));
        UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
        activity.findViewById(R.id.update_app_rb).performClick();
        activity.findViewById(R.id.app_update_btn).performClick();
        waitForText(activity, R.id.app_update_desc, activity.getString(R.string.app_is_up_to_date));
    }

    private void storeVersion(String version) {
        JsonObject store = new JsonObject();
        store.addProperty("com.cyrero.kidswatch", version);
        // The version is stored under the package name in the backend's store data. The store URL
        // preference is pointed at the backend so the app's check reads it.
        HostedKidsWatchApp.backend.store.startData().add("store", store);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppUpdateFragment.STORE_URL_KEY, HostedKidsWatchApp.backend.url()).commit();
    }
}
