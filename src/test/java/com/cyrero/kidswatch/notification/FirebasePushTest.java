/*
 * Drives MyFirebaseMessagingService the way the push service would, calling onMessageReceived and
 * onNewToken directly. The first test syncs a kid through the sync adapter, pushes one message per
 * type and checks each posted notification's title and where a tap through KidListActivity leads.
 * The second checks that a signed-out device posts nothing. The third hands the service a token
 * before login and checks that the login flow passes it to GcmRegisterService, which sends it to
 * the backend.
 */
package com.cyrero.kidswatch.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.gcm.GcmRegisterService;
import com.cyrero.kidswatch.helper.MyFirebaseMessagingService;
import com.cyrero.kidswatch.sync.KidWatchSyncAdapter;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;
import com.cyrero.kidswatch.ui.User.LoginActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import backend.Store;

/** Firebase is the host here: the test hands the service its token and its messages. */
@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {

    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();

    @Before
    public void noTokenYet() {
        // Each test starts with no token held by FirebaseInstanceId, so a token seen later comes
        // only from the test's own onNewToken call.
        FirebaseInstanceId.getInstance().setToken(null);
    }

    @Test
    public void aPushPostsANotificationThatOpensTheKidsScreen() {
        Store.User user = HostedKidsWatchApp.signIn("fay");
        Store.Kid kid = HostedKidsWatchApp.addKid(user, "Gil", "860000000000009");
        // The kid is re-keyed in the backend store: removed under its generated id, given the new
        // id, and put back, so the server then lists it only under the new id.
        HostedKidsWatchApp.backend.store.kids.remove(kid.kid_id);
        kid.kid_id = "57e8ee8552801a097a177852"; // the service's ids are this long
        HostedKidsWatchApp.backend.store.kids.put(kid.kid_id, kid);
        // Runs the sync adapter directly for the default account that signIn added, then waits
        // until DataManager reports initialized.
        new KidWatchSyncAdapter(app, true).onPerformSync(app.getDefaultAccount(), new Bundle(),
                app.getString(R.string.content_authority), null, null);
        Robo.waitFor(() -> DataManager.getInstance().isInitialized());

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Each pair is a push type and the activity, under com.cyrero.kidswatch.ui, that tapping
        // its notification must open.
        String[][] routes = {{"fence", "map.SetElectronicFenceActivity"}, {"message", "VoiceMail.VoiceMailActivity"},
                {"sos", "map.MapActivity"}};
        for (String[] route : routes) {
            Map<String, String> data = new HashMap<>();
            data.put("inform_id", "i-" + route[0]);
            data.put("message", "Gil: " + route[0]);
            data.put("kid", kid.kid_id);
            data.put("type", route[0]);
            service.onMessageReceived(new RemoteMessage(data, null));
            // Advances the main looper by a second so work the service posted there runs before
            // the notifications are read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

            Notification shown = null;
            // Picks the notification whose text equals this push's message; with no match, shown
            // stays null and the next line fails.
            for (Notification n : notifications.getAllNotifications()) {
                if (("Gil: " + route[0]).equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                    shown = n;
                }
            }
            assertEquals(app.getString(R.string.information), shown.extras.getString(Notification.EXTRA_TITLE));
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            // The tap intent opens KidListActivity, and creating that activity must start the
            // route's activity next.
            KidListActivity entry = Robolectric.buildActivity(KidListActivity.class, tap).create().get();
            assertEquals("com.cyrero.kidswatch.ui." + route[1],
                    shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        }
        // Three distinct pushes leave three notifications, all on a single channel.
        assertEquals(3, notifications.size());
        assertEquals(1, notifications.getNotificationChannels().size());
    }

    @Test
    public void aPushToASignedOutDeviceShowsNothing() {
        Map<String, String> data = new HashMap<>();
        data.put("inform_id", "i1");
        data.put("message", "Gil: sos");
        data.put("kid", "57e8ee8552801a097a177852");
        data.put("type", "sos");
        // With no account signed in, the test expects the service to post no notification at all.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aNewTokenIsSentAfterALogin() {
        Store.User user = HostedKidsWatchApp.backend.store.addUser("hal", "password1", "hal@example.com", "5550101");
        // The token arrives before anyone is signed in, so it can only reach the backend once the
        // login completes.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-1");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_login_account)).setText("hal");
        ((EditText) login.findViewById(R.id.input_login_password)).setText("password1");
        login.findViewById(R.id.login_login_btn).performClick();
        // The click sends a login request; a default account appearing means its answer has been
        // handled.
        Robo.waitFor(() -> app.getDefaultAccount() != null);

        Intent started;
        // Skips other started services until GcmRegisterService's intent, so the loop relies on
        // login having started that service.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!GcmRegisterService.class.getName().equals(started.getComponent().getClassName()));
        // The service is created and given its start command by hand, as Robolectric only records
        // started services without running them.
        Robolectric.buildService(GcmRegisterService.class, started).create().startCommand(0, 1);
        AccountManager accounts = AccountManager.get(app);
        // The sent token must show up in three places: the account's user data, the backend user's
        // device_id and the sentTokenToServer preference.
        Robo.waitFor(() -> "push-token-1".equals(accounts.getUserData(app.getDefaultAccount(), "device_token")));
        assertEquals("push-token-1", user.device_id);
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        Robo.waitFor(() -> login.isFinishing());
        // After sending the token the login screen closes and its next started activity is
        // KidListActivity.
        assertEquals(KidListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
