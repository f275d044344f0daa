/*
 * Tests the login screen under Robolectric: a password login that is first too short and then
 * wrong, a password login after a cancelled Facebook sign-in, the drop-down of remembered names,
 * an expired account asked to reactivate, and Facebook and Twitter sign-in. Each test seeds the
 * backend store or the shared preferences, then drives LoginActivity through the Screens helpers.
 * It then checks the default account, its stored type, the current user and the backend's users
 * and tokens. Tests that reach a login end with uploadTokenAndOpenKidList, which needs the
 * registration service the screen started.
 */
package com.cyrero.kidswatch.ui.User;

import static com.cyrero.kidswatch.ui.User.Screens.click;
import static com.cyrero.kidswatch.ui.User.Screens.logIn;
import static com.cyrero.kidswatch.ui.User.Screens.open;
import static com.cyrero.kidswatch.ui.User.Screens.reactivateQuestion;
import static com.cyrero.kidswatch.ui.User.Screens.type;
import static com.cyrero.kidswatch.ui.User.Screens.uploadTokenAndOpenKidList;
import static com.cyrero.kidswatch.ui.User.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The cast throws if the runtime application is not a KidsWatchApp.
     */
    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();
    /**
     * Tests seed users here and read back users, tokens and device ids the app wrote through the
     * backend.
     */
    private final Store store = HostedKidsWatchApp.backend.store;

    /**
     * Gives null when there is no default account, so a missing account can be told apart from the
     * empty type a password login stores.
     */
    private String storedType() {
        Account account = app.getDefaultAccount();
        return account == null ? null : AccountManager.get(app).getUserData(account, "account_type");
    }

    @Test
    public void aPasswordLoginStoresTheAccountAndOpensTheKidList() {
        Store.User anna = store.addUser("anna", "password1", "anna@example.com", "5550100");
        // commit() writes at once, so the push token is in place before the screen reads it; the
        // test later expects it as anna's device_id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "push-token-1").commit();
        // "pass1" has five characters and is expected to be refused with the too-short toast
        // before any backend call.
        LoginActivity login = logIn("anna", "pass1");
        waitForToast(app.getString(R.string.passwd_len_short));
        // The length is right but the password is wrong, so the backend refuses and no account may
        // be stored.
        type(login, R.id.input_login_password, "password2");
        click(login, R.id.login_login_btn);
        waitForToast(app.getString(R.string.username_password_not_match));
        assertNull(app.getDefaultAccount());

        type(login, R.id.input_login_password, "password1");
        click(login, R.id.login_login_btn);
        // Login finishes asynchronously; the check passes only once the current user is anna's
        // backend id.
        Robo.waitFor(() -> anna.user_id.equals(app.getCurrentUserID()));
        assertEquals("anna", app.getDefaultAccount().name);
        // The access token the app keeps must be one the store actually issued.
        assertTrue(store.tokens.containsKey(app.getAccessToken()));
        uploadTokenAndOpenKidList(login);
        Robo.waitFor(() -> "push-token-1".equals(anna.device_id));
        // After the token upload the registration progress bar must be hidden again.
        assertEquals(View.GONE, login.findViewById(R.id.gcmRegistrationProgressBar).getVisibility());
    }

    @Test
    public void aPasswordLoginAfterAnAbandonedFacebookSignInIsAPlainAccount() {
        // Empty email and phone are enough for a password login.
        store.addUser("anna", "password1", "", "");
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_facebook_btn);
        // With no Facebook values in the preferences, the Facebook button ends in the cancel
        // toast.
        waitForToast(app.getString(R.string.cancel));
        type(login, R.id.input_login_account, "anna");
        type(login, R.id.input_login_password, "password1");
        click(login, R.id.login_login_btn);
        Robo.waitFor(() -> app.getDefaultAccount() != null);
        // An empty type, not "facebook": the abandoned sign-in must leave nothing behind on the
        // account.
        assertEquals("", storedType());
    }

    /**
     * Counts rows with this name in the app's local user table; the cursor is closed before
     * returning.
     */
    private int rowsNamed(String name) {
        Cursor rows = app.getContentResolver().query(KidWatchDataContract.UserEntry.CONTENT_URI, null,
                "user_name = ?", new String[]{name}, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void theDropDownListsRememberedNamesFillsOneAndDeletesOne() {
        // 'a' through 'n' is 14 names, one more than the rows left after the delete below.
        for (char c = 'a'; c <= 'n'; c++) {
            HostedKidsWatchApp.signIn("user" + c);
        }
        LoginActivity login = open(LoginActivity.class, new Intent());
        EditText account = login.findViewById(R.id.input_login_account);
        click(login, R.id.login_drop_down_btn);
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.user_list);
        // Position 13 is the last of the 14 rows; scrolling there makes the list reuse row views,
        // so the loop checks that recycled rows still fill in their own name.
        list.setSelection(13); // scrolled to the end: rows are recycled
        shadowOf(Looper.getMainLooper()).idle();
        // Only the rows currently laid out are children, so only those are clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_item_name);
            name.performClick();
            assertEquals(name.getText().toString(), account.getText().toString());
        }

        click(login, R.id.login_drop_down_btn);
        // The last laid-out row is deleted; its name must leave the local table and the adapter
        // must drop from 14 to 13 rows.
        View last = list.getChildAt(list.getChildCount() - 1);
        String deleted = ((TextView) last.findViewById(R.id.user_item_name)).getText().toString();
        last.findViewById(R.id.user_item_delete_btn).performClick();
        assertEquals(0, rowsNamed(deleted));
        assertEquals(13, list.getAdapter().getCount());
    }

    @Test
    public void aDeletedAccountIsAskedToReactivateAndThenLogsIn() {
        Store.User anna = store.addUser("anna", "password1", "", "");
        // Expiry is in seconds, one hour from now, which makes the login ask to reactivate.
        anna.account_expired_time = System.currentTimeMillis() / 1000 + 3600;
        LoginActivity login = logIn("anna", "password1");
        // Declining must leave no account and re-enable the login button so the user can try
        // again.
        reactivateQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getDefaultAccount());
        assertTrue(login.findViewById(R.id.login_login_btn).isEnabled());

        // The fields still hold anna's name and password, so this click asks the question again.
        click(login, R.id.login_login_btn);
        reactivateQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor(() -> app.getDefaultAccount() != null);
        // Accepting clears the expiry in the store to 0.
        assertEquals(0, anna.account_expired_time);
        uploadTokenAndOpenKidList(login);
    }

    @Test
    public void facebookSignInLogsInAsThatAccount() {
        // With these three Facebook values already saved, the Facebook button logs in without
        // further input.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("facebook_user_id", "10001").putString("facebook_user_name", "Anna")
                .putString("facebook_access_token", "fb-token-123").commit();
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_facebook_btn);
        Robo.waitFor(() -> app.getDefaultAccount() != null);
        assertEquals("10001", app.getDefaultAccount().name);
        assertEquals("facebook", storedType());
        assertEquals("facebook", store.users.get(app.getCurrentUserID()).account_type);
        // A Facebook login is not added to the local table of remembered names.
        assertEquals(0, rowsNamed("10001"));
        uploadTokenAndOpenKidList(login);
    }

    @Test
    public void twitterSignInLogsInAsThatAccount() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("twitter_user_id", "20002").putString("twitter_auth_token", "tw-token")
                .putString("twitter_auth_secret", "tw-secret").commit();
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.twitter_login_button);
        Robo.waitFor(() -> app.getDefaultAccount() != null);
        assertEquals("20002", app.getDefaultAccount().name);
        assertEquals("twitter", storedType());
        // The backend keeps a Twitter user's token and secret joined by "|" as its password.
        assertEquals("tw-token|tw-secret", store.userByName("20002").password);
        uploadTokenAndOpenKidList(login);
    }
}
