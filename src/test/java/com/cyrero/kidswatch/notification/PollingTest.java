/*
 * Tests the polling notification path. A token stored for a kid through the app's
 * NotificationManager lets CheckMessageServiceOne poll the backend for that kid's watch items,
 * show each as a system notification, keep its inform_id in NotificationProvider's table and
 * delete it on the server. The other tests check that a repeated insert into the notification and
 * token providers answers null, and that replacing the newest token keeps the kid and login flag
 * stored with it.
 */
package com.cyrero.kidswatch.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.CheckMessage.CheckMessageServiceOne;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.DatabaseOperater;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationProvider;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.SqliteDBHelper;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.TokenProvider;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationManager;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.Store;

/** The polling notifications, started as their service starts them. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {

    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();

    /** A fresh process has none of these singletons; the watchdog thread stops without a context. */
    @After
    public void freshProcess() {
        // Each static is set to the value a newly loaded class would hold: null, or false for
        // mMutexLock.
        ReflectionHelpers.setStaticField(NotificationManager.class, "mNotificationManager", null);
        ReflectionHelpers.setStaticField(NotificationManager.class, "mContext", null);
        ReflectionHelpers.setStaticField(NotificationManager.class, "mMutexLock", false);
        ReflectionHelpers.setStaticField(SqliteDBHelper.class, "mhelp", null);
        ReflectionHelpers.setStaticField(DatabaseOperater.class, "mNotificationCacheTable", null);
    }

    private static com.google.gson.JsonObject informs(String json) {
        // Wraps a JSON array as the informs field of an object; Gson's lenient parsing accepts the
        // unquoted keys and single quotes the tests use.
        return new com.google.gson.Gson().fromJson("{informs:" + json + "}", com.google.gson.JsonObject.class);
    }

    @Test
    public void aPolledItemIsShownKeptAndRemovedOnTheServer() throws Exception {
        Store.User user = HostedKidsWatchApp.signIn("ivy");
        Store.Kid kid = HostedKidsWatchApp.addKid(user, "Jo", "860000000000011");
        // setWatch gives the watch with this imei one pending item for the poll to find.
        HostedKidsWatchApp.backend.store.setWatch(kid.watch_imei,
                informs("[{inform_id:'n1',type:'fence',title:'Jo left school',text:'at 15:02',time:1700000000}]"));

        // The kid id, the access token and a logged-in flag of true are stored before the service
        // is created, so its poll has them.
        NotificationManager.getInstance(app).setNewestToken(kid.kid_id, app.getAccessToken(), true);
        Robolectric.buildService(CheckMessageServiceOne.class).create();
        // Waiting ends once the server reports nothing unread for the kid, which means the item
        // was fetched and deleted there.
        Robo.waitFor(() -> HostedKidsWatchApp.unreadOnServer(kid) == 0);

        android.app.NotificationManager system = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shown = shadowOf(system);
        // Robolectric's shadow finds a notification by tag and id; the item's title and time serve
        // as those here.
        Notification n = shown.getNotification("Jo left school", 1700000000);
        assertEquals("at 15:02", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(system.getNotificationChannel(n.getChannelId()));
        assertEquals(KidListActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The provider's table keeps the inform_id of the item that was shown.
        Cursor kept = app.getContentResolver().query(NotificationProvider.CONTENT_URI, null, null, null, null);
        assertTrue(kept.moveToFirst());
        assertEquals("n1", kept.getString(kept.getColumnIndex("inform_id")));
        kept.close();

        // An item already kept on the phone (say the server's delete was lost): the next poll
        // only deletes it on the server.
        ContentValues seen = new ContentValues();
        // n2 is stored locally before the server offers it, so the poll treats it as already kept.
        seen.put("inform_id", "n2");
        seen.put("time", "1700000100");
        app.getContentResolver().insert(NotificationProvider.CONTENT_URI, seen);
        HostedKidsWatchApp.backend.store.setWatch(kid.watch_imei, informs("[{inform_id:'n2',type:'fence',title:'Jo is home',"
                + "text:'at 16:40',time:1700000100}]"));
        // Advancing the main looper 30 seconds assumes the next poll falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Robo.waitFor(() -> HostedKidsWatchApp.unreadOnServer(kid) == 0);
        // Only n1's notification exists, so n2 was deleted on the server without being shown.
        assertEquals(1, shown.size());
    }

    @Test
    public void aFailedInsertAnswersNull() {
        NotificationManager.getInstance(app); // makes the tables
        ContentResolver resolver = app.getContentResolver();
        ContentValues item = new ContentValues();
        item.put("inform_id", "n2");
        assertNotNull(resolver.insert(NotificationProvider.CONTENT_URI, item));
        // Inserting the same inform_id again fails in the provider, which answers null instead of
        // throwing; the token provider does the same for a second row with id 0.
        assertNull(resolver.insert(NotificationProvider.CONTENT_URI, item));
        ContentValues token = new ContentValues();
        token.put("id", 0);
        assertNotNull(resolver.insert(TokenProvider.CONTENT_URI, token));
        assertNull(resolver.insert(TokenProvider.CONTENT_URI, token));
    }

    @Test
    public void aNewerTokenIsStoredAndKeepsTheKidAndLogin() {
        NotificationManager tokens = NotificationManager.getInstance(app);
        // Both the first store and the update of row 0 answer 0; afterwards the newest token reads
        // the new value while the kid id and login flag from the first call remain.
        assertEquals(0, tokens.setNewestToken("kid1", "old", true));
        assertEquals(0, DatabaseOperater.getInstance(app).updateNewestToken(0, "new"));
        assertEquals("new", tokens.getNewestToken());
        assertEquals("kid1", tokens.getCurrentUserKid());
        assertTrue(tokens.getNewestTokenLoginStatus());
    }
}
