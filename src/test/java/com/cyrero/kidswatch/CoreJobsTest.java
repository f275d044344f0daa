/*
 * Robolectric tests of the app's core jobs, run against a hosted backend whose store the
 * assertions read directly. Each test signs in a user through HostedKidsWatchApp, then drives the
 * real app code (session, token refresh, sync adapter, watch settings, dial prefix) and checks
 * both the app's state and the backend's store. Asynchronous calls report through callbacks into
 * AtomicReferences, and Robo.waitFor holds the test until a reference is filled, so the assertions
 * run only after a result has arrived.
 */
package com.cyrero.kidswatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyrero.kidswatch.common.CrashHandler;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.DataManagerCallback;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.sync.KidWatchSyncAdapter;
import com.cyrero.kidswatch.sync.KidWatchSyncService;
import com.cyrero.kidswatch.type.WatchConfig;
import com.cyrero.kidswatch.ui.User.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import backend.Store;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * This is the application object Robolectric created for the test, and its onCreate has
     * already run, which is what theApplicationStartsWhole inspects.
     */
    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();

    @Test
    public void theApplicationStartsWhole() {
        // The app's HTTP root must equal the hosted backend's URL, so every call in these tests
        // reaches that backend.
        assertEquals(HostedKidsWatchApp.backend.url(), HttpClient.ROOT);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Startup must have started the sync service and registered a receiver for connectivity
        // changes.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KidWatchSyncService.class.getName(), started.getComponent().getClassName());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertNotNull(app.getEventBus());
        // no kid is signed in yet, so no watch can need an update
        assertTrue(KidsWatchApp.getNeedUpdateDataList().isEmpty());
    }

    @Test
    public void theSessionComesFromTheStoredAccountOrAsksForLogin() {
        // With no account signed in yet, asking for the token opens LoginActivity, which the next
        // line picks up.
        app.getAccessToken();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Store.User user = HostedKidsWatchApp.signIn("anna");
        // Setting both to empty makes the getters recover them: the user id comes back, and the
        // token is one the backend's store knows.
        app.setAccessToken("");
        app.setCurrentUserID("");
        assertEquals(user.user_id, app.getCurrentUserID());
        assertTrue(HostedKidsWatchApp.backend.store.tokens.containsKey(app.getAccessToken()));
        // The first login start was already taken off the queue above, so null here means this
        // second getAccessToken opened no login.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private Boolean refresh() {
        // Turns the callback into a value. Success stores its Boolean and failure stores false, so
        // a refused token and a network error both read as false.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        app.refreshAccessToken(new Callback<Boolean>() {
            @Override
            public void success(Boolean ok, Response response) {
                result.set(ok);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(false);
            }
        });
        Robo.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theTokenIsRefreshedAndARefusedOneFails() {
        HostedKidsWatchApp.signIn("bert");
        String old = app.getAccessToken();
        assertTrue(refresh());
        // A successful refresh must replace the token with a new one that is also registered with
        // the backend, not merely one that differs.
        assertNotEquals(old, app.getAccessToken());
        assertTrue(HostedKidsWatchApp.backend.store.tokens.containsKey(app.getAccessToken()));

        app.setAccessToken("not-a-token");
        assertFalse(refresh());
    }

    @Test
    public void aSyncBringsTheKidsIntoTheCacheAndTheTable() {
        Store.User user = HostedKidsWatchApp.signIn("carl");
        HostedKidsWatchApp.addKid(user, "Dora", "860000000000001");
        Account account = app.getDefaultAccount();
        // The adapter is run directly on the test thread rather than through the sync framework,
        // with a null provider client and sync result.
        new KidWatchSyncAdapter(app, true).onPerformSync(account, new Bundle(),
                app.getString(R.string.content_authority), null, null);
        // The test waits for DataManager to be initialized before it reads the kid cache.
        Robo.waitFor(() -> DataManager.getInstance().isInitialized());
        assertEquals("Dora", DataManager.getInstance().getKidsData().get(0).nickname);
        Cursor rows = app.getContentResolver().query(
                KidWatchDataContract.KidEntry.buildKidWithUserFromServer(user.user_id), null, null, null, null);
        // There is one row for the one kid added above, read through the content URI for this
        // user.
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void aSyncWithoutATokenStopsThePeriodicSync() {
        String authority = app.getString(R.string.content_authority);
        Account account = new Account("nobody", app.getString(R.string.sync_account_type));
        android.accounts.AccountManager.get(app).addAccountExplicitly(account, null, null);
        // A 30-second periodic sync is added on an account that was never signed in, and syncing
        // it without a token must remove it.
        ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 30);
        new KidWatchSyncAdapter(app, true).onPerformSync(account, new Bundle(), authority, null, null);
        assertTrue(ContentResolver.getPeriodicSyncs(account, authority).isEmpty());
    }

    @Test
    public void watchSettingsAreFetchedAndAChangeIsSaved() {
        Store.User user = HostedKidsWatchApp.signIn("dana");
        Store.Kid kid = HostedKidsWatchApp.addKid(user, "Emil", "860000000000002");
        final AtomicReference<WatchConfig> fetched = new AtomicReference<>();
        WatchSettingManager.getInstance().getWatchConfig(kid.kid_id, app, "test", new WatchSettingManager.WatchSettingCallback() {
            @Override
            public boolean doFail() {
                return false;
            }

            @Override
            public void doSuccess(WatchConfig config) {
                fetched.set(config);
            }
        });
        Robo.waitFor(() -> fetched.get() != null);
        // 300 is the period the backend holds for a new kid, so the later 600 shows that the save
        // changed it.
        assertEquals(300, fetched.get().getPeriod());

        final AtomicReference<Boolean> saved = new AtomicReference<>();
        // The change goes into the config the manager kept from the fetch above, which
        // setWatchConfig then sends.
        WatchSettingManager.getInstance().getWatchConfig().setPeriod(600);
        WatchSettingManager.getInstance().setWatchConfig(kid.kid_id, app, "test", new DataManagerCallback() {
            @Override
            public boolean doFail() {
                saved.set(false);
                return false;
            }

            @Override
            public void doSuccess() {
                saved.set(true);
            }
        });
        Robo.waitFor(() -> saved.get() != null);
        assertTrue(saved.get());
        // This reads the kid's config on the backend, so the check covers the round trip and not
        // only the manager's copy.
        assertEquals(600, kid.config.get("period").getAsInt());
    }

    @Test
    public void theDialPrefixComesFromTheSimCountryOrIsEmptyForLatinAmericanSpanish() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        assertEquals("+44", app.GetCountryZipCode());

        // Latin American Spanish gives an empty prefix even with a SIM country set. The default
        // Locale is JVM-wide, so the finally block restores Locale.US for later tests.
        Locale.setDefault(new Locale("es", "MX"));
        try {
            assertEquals("", app.GetCountryZipCode());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
