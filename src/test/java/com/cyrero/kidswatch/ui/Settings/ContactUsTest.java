/*
 * Tests the pages that the settings drawer's Contact Us section opens: the official phone numbers,
 * the bundled privacy policy and user terms, and the online terms. openFromContactUs opens
 * SettingsActivity on the Contact Us fragment, taps one row and builds the activity that the tap
 * started, already set up. Several tests change the default Locale, which decides the current
 * country's numbers and the terms' language. restoreLocale puts it back after each test. app,
 * click, started, text, toast and type come from SettingsJobsTest.
 */
package com.cyrero.kidswatch.ui.Settings;

import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.app;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.click;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.started;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.text;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.toast;
import static com.cyrero.kidswatch.ui.Settings.SettingsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.type.Constants;
import com.cyrero.kidswatch.view.SideBar;
import com.cyrero.kidswatch.view.SortModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/** The drawer's "Contact Us": the official numbers, the privacy policy and the user terms. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    @After
    public void restoreLocale() {
        // The number test expects one current entry, "911", under the default locale, so a locale
        // left by another test would change the results.
        Locale.setDefault(Locale.US);
    }

    /** Opens Contact Us, taps one of its rows and gives the page that row starts. */
    static <T extends Activity> ActivityController<T> openFromContactUs(int row, Class<T> page) {
        Intent contactUs = new Intent(app(), SettingsActivity.class).putExtra(Constants.INTENT_TO_FRAGMENT, "Contact Us");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, contactUs).setup().get();
        // Waits until the Contact Us fragment has placed the row that is about to be tapped.
        Robo.waitFor(() -> settings.findViewById(row) != null);
        assertEquals(app().getString(R.string.contact_us), text(settings, R.id.toolbar_title));
        click(settings, row);
        // Returns the controller rather than the activity, so a caller can pause and resume the
        // page.
        return Robolectric.buildActivity(page, started(page)).setup();
    }

    static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    static String phone(ListView list, int position) {
        // The adapters hold SortModel items, so the cast gives access to the phone number.
        return ((SortModel) list.getAdapter().getItem(position)).getPhone();
    }

    static void touch(View view, float y) {
        // Sends a single ACTION_DOWN at x = 1 and the given y, with a down time of 0, which is
        // enough for the side bar to pick a letter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, y, 0));
    }

    @Test
    public void officialNumbersHaveAnIndexASearchTheCurrentCountryAndAskBeforeCalling() {
        OfficialNumberActivity numbers = openFromContactUs(R.id.settings_about_numbers, OfficialNumberActivity.class).get();
        ListView all = list(numbers, R.id.emergency_number_list);
        ListView current = list(numbers, R.id.current_number_list);
        // Under Locale.US the current-country list has exactly one entry.
        assertEquals(1, current.getAdapter().getCount());
        assertEquals("911", phone(current, 0));
        // The full list is sorted, so Argentina comes first.
        assertEquals("Argentina", ((SortModel) all.getAdapter().getItem(0)).getName());

        SideBar index = (SideBar) numbers.findViewById(R.id.sidrbar_emergency_number);
        // Gives the side bar a 20 x 1000 layout, so a touch at y = 999 lands at its bottom end.
        index.layout(0, 0, 20, 1000);
        touch(index, 999);
        // The touch selects the entry three places before the end of the list, which is Vietnam.
        assertEquals(all.getAdapter().getCount() - 3, all.getSelectedItemPosition());
        assertEquals("Vietnam", ((SortModel) all.getSelectedItem()).getName());
        // Once the index is used, the current-country list is hidden.
        assertEquals(View.GONE, current.getVisibility());

        type(numbers, R.id.search_area, "fra");
        // Typing "fra" filters the full list down to four entries.
        assertEquals(4, all.getAdapter().getCount());
        all.performItemClick(null, 1, 1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String number = phone(all, 1);
        assertEquals(app().getString(R.string.phone_call_desc, number),
                ((TextView) ask.getWindow().findViewById(R.id.delete_dlg_description_tv)).getText().toString());
        ask.getWindow().findViewById(R.id.delete_dlg_ok_btn).performClick();
        // Without CALL_PHONE granted, confirming shows a toast and places no call.
        toast(R.string.permission_phone_call);

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        all.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().findViewById(R.id.delete_dlg_ok_btn).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With the permission granted, the confirm starts ACTION_CALL with a tel: URI for the same
        // number.
        assertEquals("tel:" + number, call.getDataString());
    }

    @Test
    public void theCurrentNumbersAreTheCountrysAndItsCitiesAndAResumeKeepsTheSearch() {
        Locale.setDefault(new Locale("en", "BR"));
        ActivityController<OfficialNumberActivity> numbers = openFromContactUs(R.id.settings_about_numbers, OfficialNumberActivity.class);
        ListView current = list(numbers.get(), R.id.current_number_list);
        // For the Brazilian locale, the current list holds 3 + 4 * 3 = 15 entries.
        assertEquals(3 + 4 * 3, current.getAdapter().getCount());

        Locale.setDefault(new Locale("en"));
        numbers.pause().resume();
        // A locale with no country leaves the current list empty when the page is resumed, so the
        // country is read again on resume.
        assertEquals(0, list(numbers.get(), R.id.current_number_list).getAdapter().getCount());

        type(numbers.get(), R.id.search_area, "fra");
        numbers.pause().resume();
        // The search text survives pause and resume, and the list stays filtered to four entries.
        assertEquals(4, list(numbers.get(), R.id.emergency_number_list).getAdapter().getCount());
    }

    static String loaded(Activity page, int webView) {
        // Reads the last URL that the page loaded into its WebView from the Robolectric shadow.
        return shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void thePrivacyPolicyAndTheUserTermsOpenInTheUsersLanguageOrTheFallback() throws Exception {
        PrivacyPolicyActivity privacy = openFromContactUs(R.id.settings_about_privacy, PrivacyPolicyActivity.class).get();
        assertEquals("file:///android_asset/privacy.html", loaded(privacy, R.id.spp_web_view));
        assertEquals(app().getString(R.string.security_privacy_policy), text(privacy, R.id.toolbar_title));
        PrivacyPolicyActivity terms = openFromContactUs(R.id.settings_about_terms, PrivacyPolicyActivity.class).get();
        // Both rows open PrivacyPolicyActivity; the row decides which bundled asset and which
        // title are shown.
        assertEquals("file:///android_asset/terms.html", loaded(terms, R.id.spp_web_view));
        assertEquals(app().getString(R.string.user_terms), text(terms, R.id.toolbar_title));

        String base = HostedKidsWatchApp.backend.url() + "/help/#/kids_watch_terms_and_conditions/";
        // Points the online terms at the hosted backend by writing the base URL into the default
        // shared preferences under TERMS_URL_KEY.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(UserTermsWebActivity.TERMS_URL_KEY, base).commit();
        Locale.setDefault(Locale.GERMAN);
        UserTermsWebActivity online = openFromContactUs(R.id.settings_about_terms_online, UserTermsWebActivity.class).get();
        // Under the German locale, the language code "de" is added to the base URL.
        assertEquals(base + "de", loaded(online, R.id.helpWebView));
        HttpURLConnection page = (HttpURLConnection) new URL(loaded(online, R.id.helpWebView)).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            // Fetches the page over HTTP and reads the whole body as one token, using the "\A"
            // delimiter, to check its heading.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>User terms</h1>"));
        }
    }
}
