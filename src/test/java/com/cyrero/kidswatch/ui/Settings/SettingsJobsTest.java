/*
 * Robolectric tests of the settings menu and the account pages that open inside it, run against
 * the hosted test backend's store. @Before signs a user in with one kid, then openSettings makes
 * that kid current in DataManager and builds SettingsActivity. Static helpers click views, type
 * text, read text and wait for toasts or started activities, and WatchPagesTest reuses them.
 * Server effects are checked by reading the store's Kid and User objects directly. A failing
 * network is produced by pointing HttpClient at an unreachable local port before a click, then
 * pointing it back at the backend.
 */
package com.cyrero.kidswatch.ui.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.ui.User.LoginActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** The settings menu and the account pages, from the map drawer's "Settings" for the current kid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Casts the Robolectric application to KidsWatchApp; the helpers use it for string resources,
     * the access token and the queue of started activities.
     */
    static KidsWatchApp app() {
        return (KidsWatchApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Store records that the backend updates, so assertions on their fields see what the server
     * saved; JUnit builds a new instance per test, so each test gets its own pair.
     */
    Store.User user;
    Store.Kid kid;

    @Before
    public void signInWithAKid() {
        user = HostedKidsWatchApp.signIn("anna");
        kid = HostedKidsWatchApp.addKid(user, "Dora", "860000000000001");
    }

    /** Loads the kids (all added before) as the map does and makes `current` the drawer's kid. */
    static void makeCurrent(Store.Kid current) {
        // The load is skipped once DataManager is initialized, so in
        // watchRowsAreTheAdminsAndPowerModeOnlyForAWatchThatHasIt the second openSettings reuses
        // the list fetched for the first one.
        if (!DataManager.getInstance().isInitialized()) {
            DataManager.getInstance().updateKidData(false);
            Robo.waitFor(() -> DataManager.getInstance().isInitialized());
        }
        // Asserted so that a refused switch fails here instead of surfacing later as the wrong kid
        // in the UI.
        assertTrue(DataManager.getInstance().setCurrentKid(app(), current.kid_id));
    }

    /**
     * Gson's parseString is lenient, so the tests can write unquoted keys and single-quoted
     * strings such as {ring:'3'}.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Throws if the view is missing or is not a TextView; callers that may run before a page is
     * inflated check findViewById for null first, as openAccountPage does.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Formats the expected text from the same resource and arguments, so
     * toast(R.string.server_error, 5) expects that string formatted with 5, then polls until the
     * latest toast equals it. The reset afterwards clears the latest toast, so a second wait for
     * the same text, as with setwatchconfig_succeed twice in one test, cannot match the earlier
     * toast.
     */
    static void toast(int id, Object... args) {
        String expected = app().getString(id, args);
        Robo.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The next started activity of this class (others started meanwhile are skipped). */
    static Intent started(Class<?> started) {
        Intent intent;
        // Each intent polled here is consumed, so intents for other classes queued ahead of the
        // match are gone for later calls; intents with no component are skipped, and an empty
        // queue ends in AssertionError.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        throw new AssertionError(started.getSimpleName() + " not started");
    }

    /**
     * Returns the controller rather than the activity so callers can pause and resume the menu. It
     * returns only once the hour-format switch is enabled, so tests never click the switches while
     * it is still disabled.
     */
    static ActivityController<SettingsActivity> openSettings(Store.Kid current) {
        makeCurrent(current);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Robo.waitFor(() -> settings.get().findViewById(R.id.hour_format_on_off).isEnabled());
        return settings;
    }

    /**
     * Waits for the account name in the menu before clicking the account row, then waits for the
     * account page to appear inside the same SettingsActivity; the null check is needed because
     * the email view does not exist until the page is shown.
     */
    SettingsActivity openAccountPage() {
        SettingsActivity settings = openSettings(kid).get();
        Robo.waitFor(() -> text(settings, R.id.settings_account_value).equals("anna"));
        click(settings, R.id.account_container);
        Robo.waitFor(() -> settings.findViewById(R.id.user_info_email) != null
                && text(settings, R.id.user_info_email).equals(user.email));
        return settings;
    }

    @Test
    public void theMenuShowsTheWatchValuesAndTheSwitchesSaveRoamingOffAfterItsWarning() {
        // Set on the store's kid before the menu opens, so the menu shows these values: the
        // asserts expect timezone 3600 as UTC+1, ring '3' as the happiness tone and the German
        // display name.
        kid.config = json("{timezone:3600,ring:'3',language:'de',hour24:true,roaming:true}");
        SettingsActivity settings = openSettings(kid).get();
        Robo.waitFor(() -> text(settings, R.id.settings_account_value).equals("anna"));
        assertEquals("UTC+1", text(settings, R.id.settings_timezone_value));
        assertEquals(app().getString(R.string.ringtone_happiness), text(settings, R.id.settings_ringtone_value));
        assertEquals(CommonUtil.getLanguageDisplayName("de"), text(settings, R.id.settings_language_value));

        // The hour-format switch saves at once, with no confirmation: the stored hour24 is false
        // after the success toast.
        click(settings, R.id.hour_format_on_off);
        toast(R.string.setwatchconfig_succeed);
        assertEquals(false, kid.config.get("hour24").getAsBoolean());

        click(settings, R.id.roaming_on_off);
        // Turning roaming off first shows a warning dialog, and nothing is saved until it is
        // confirmed, so roaming is still true in the store at this point.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(true, kid.config.get("roaming").getAsBoolean());
        warning.findViewById(R.id.warning_confirm).performClick();
        toast(R.string.setwatchconfig_succeed);
        assertEquals(false, kid.config.get("roaming").getAsBoolean());
    }

    @Test
    public void aHourFormatTheServerDidNotTakeSwitchesBackAndIsNotSentWithTheNextSave() {
        SettingsActivity settings = openSettings(kid).get();
        // Port 1 on localhost refuses the connection, so the save fails with network_error. The
        // switch must show its on drawable again, and the later roaming save must not carry the
        // unsaved hour24 false with it.
        HttpClient.setDomain("http://127.0.0.1:1");
        click(settings, R.id.hour_format_on_off);
        toast(R.string.network_error);
        ImageView hour24 = (ImageView) settings.findViewById(R.id.hour_format_on_off);
        assertEquals(R.drawable.switch_on, shadowOf(hour24.getDrawable()).getCreatedFromResId());

        HttpClient.setDomain(HostedKidsWatchApp.backend.url());
        click(settings, R.id.roaming_on_off);
        toast(R.string.setwatchconfig_succeed);
        assertEquals(true, kid.config.get("roaming").getAsBoolean());
        assertEquals(true, kid.config.get("hour24").getAsBoolean());
    }

    @Test
    public void watchRowsAreTheAdminsAndPowerModeOnlyForAWatchThatHasIt() {
        // The watch's feature list is what makes the power-mode row visible for the admin's kid.
        // The second kid belongs to another user and lists this user only as a contact, so on its
        // menu the account row stays while the ringtone and roaming rows are gone.
        HostedKidsWatchApp.backend.store.setWatch(kid.watch_imei, json("{features:['orange']}"));
        Store.Kid notMine = HostedKidsWatchApp.addKid(HostedKidsWatchApp.backend.store.addUser("olga", "password1", "", ""), "Emil", "860000000000002");
        Store.Contact me = new Store.Contact();
        me.user_id = user.user_id;
        notMine.contacts.add(me);
        // Both kids exist before this first openSettings, so the single DataManager load also
        // holds the second kid used below.
        SettingsActivity admin = openSettings(kid).get();
        assertEquals(View.VISIBLE, admin.findViewById(R.id.ringtone_container).getVisibility());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.power_mode_container).getVisibility());

        SettingsActivity contact = openSettings(notMine).get();
        assertEquals(View.VISIBLE, contact.findViewById(R.id.account_container).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.ringtone_container).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.roaming_container).getVisibility());
    }

    @Test
    public void theAccountPageShowsTheUserAndLogoutReturnsToLogin() {
        SettingsActivity settings = openAccountPage();
        assertEquals("anna", text(settings, R.id.user_info_account));
        assertEquals(user.phone, text(settings, R.id.user_info_phone));
        // Read before logout so the wait below can check that the backend dropped exactly this
        // session's token.
        String token = app().getAccessToken();

        click(settings, R.id.btn_logout);
        started(LoginActivity.class);
        Robo.waitFor(() -> !HostedKidsWatchApp.backend.store.tokens.containsKey(token));
    }

    @Test
    public void theEMailChangesWithTheMailedCodeAndAWrongPasswordIsShown() {
        SettingsActivity settings = openAccountPage();
        // The email page replaces the account page inside SettingsActivity; the toolbar title
        // changing to the email string shows the swap happened.
        click(settings, R.id.email_container);
        Robo.waitFor(() -> settings.findViewById(R.id.email_et) != null);
        assertEquals(app().getString(R.string.email), text(settings, R.id.toolbar_title));
        type(settings, R.id.email_et, "anna.new@example.com");
        click(settings, R.id.send_code);
        toast(R.string.change_email_send_code_notice);
        // The backend's mailbox maps the new address to the code it sent.
        String code = HostedKidsWatchApp.backend.store.mailbox.get("anna.new@example.com");

        type(settings, R.id.input_code, code);
        type(settings, R.id.input_pwd, "password2");
        // A right code with a wrong password is refused with password_error. The same code then
        // succeeds below, so the failed attempt does not use it up.
        click(settings, R.id.edit_email);
        toast(R.string.password_error);

        type(settings, R.id.input_pwd, "password1");
        click(settings, R.id.edit_email);
        toast(R.string.change_email_succeed);
        assertEquals("anna.new@example.com", user.email);
        // After success the account page comes back showing the new address.
        Robo.waitFor(() -> settings.findViewById(R.id.user_info_email) != null
                && text(settings, R.id.user_info_email).equals("anna.new@example.com"));
    }

    @Test
    public void thePasswordChangesAndAWrongOneIsShownThenTheAccountPageReturnsAlone() {
        SettingsActivity settings = openAccountPage();
        click(settings, R.id.password_container);
        Robo.waitFor(() -> settings.findViewById(R.id.origin_pwd_et) != null);
        type(settings, R.id.origin_pwd_et, "password9");
        type(settings, R.id.new_pwd_et, "secret123");
        type(settings, R.id.confirm_pwd_et, "secret123");
        click(settings, R.id.btn_change_pwd);
        // A wrong current password is reported as server_error formatted with 5, and the stored
        // password stays unchanged.
        toast(R.string.server_error, 5);
        assertEquals("password1", user.password);

        type(settings, R.id.origin_pwd_et, "password1");
        click(settings, R.id.btn_change_pwd);
        toast(R.string.change_password_succeed);
        assertEquals("secret123", user.password);
        // After the change only the account page is shown: the toolbar reads account and the
        // menu's account row is hidden.
        Robo.waitFor(() -> settings.findViewById(R.id.user_info_email) != null);
        assertEquals(app().getString(R.string.account), text(settings, R.id.toolbar_title));
        assertEquals(View.GONE, settings.findViewById(R.id.account_container).getVisibility());
    }

    @Test
    public void thePhoneChangesWithTheTextedCodeAndAWrongCodeOrNoServerIsShown() {
        SettingsActivity settings = openAccountPage();
        click(settings, R.id.phone_container);
        Robo.waitFor(() -> settings.findViewById(R.id.phone_et) != null);
        type(settings, R.id.phone_et, "+4915550100");
        click(settings, R.id.send_code);
        toast(R.string.send_success);
        String code = HostedKidsWatchApp.backend.store.mailbox.get("+4915550100");

        type(settings, R.id.input_pwd, "password1");
        // One extra digit makes the code wrong and must be refused with invalid_code.
        type(settings, R.id.input_code, code + "9");
        click(settings, R.id.edit_phone);
        toast(R.string.invalid_code);

        type(settings, R.id.input_code, code);
        // With the correct code but an unreachable server the change fails with
        // change_phone_failed. The same code succeeds once the backend is back, so neither failed
        // attempt used it up.
        HttpClient.setDomain("http://127.0.0.1:1");
        click(settings, R.id.edit_phone);
        toast(R.string.change_phone_failed);

        HttpClient.setDomain(HostedKidsWatchApp.backend.url());
        click(settings, R.id.edit_phone);
        toast(R.string.change_phone_succeed);
        assertEquals("+4915550100", user.phone);
    }
}
