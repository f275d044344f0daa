package com.cyrero.kidswatch;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import backend.BackendServer;
import backend.Store;

/**
 * The host's part in tests (robolectric.properties names this application): before the app
 * starts, a fresh backend stand-in is started on this machine and the app's domain setting
 * points at it. Then the app starts as it does on a phone.
 */
public class HostedKidsWatchApp extends KidsWatchApp {

    public static BackendServer backend;
    private static WindowManagerGlobal windows;

    @Override
    public void onCreate() {
        if (backend != null) {
            backend.stop();
            endLastTest();
        }
        try {
            backend = new BackendServer(null).start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        windows = WindowManagerGlobal.getInstance();
        // A fresh process: Robolectric keeps static fields from test to test, a phone does not.
        setAccessToken("");
        setCurrentUserID("");
        setCurrentUserName("");
        getNeedUpdateDataList().clear();
        DataManager.getInstance().clearKidsData(true);
        try {
            java.lang.reflect.Field currentKid = DataManager.class.getDeclaredField("mCurrentKid");
            currentKid.setAccessible(true);
            currentKid.setInt(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WatchSettingManager.sWatchSettingManager = null;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(CommonUtil.DOMAIN_KEY, backend.url()).commit();
        super.onCreate();
    }

    /**
     * The last test ends with its process: waits until none of its requests is running, then
     * drops what their answers posted to the main looper, as a fresh process would never get
     * them. Its windows stop, as a left app's do, so what comes later still (an image load)
     * cannot lay them out anew; with the main queue empty, no layout waits there any more.
     */
    private static void endLastTest() {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (requestsRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        windows.setStoppedState(null, true);
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.getViewRootImpl() != null) {
                root.getViewRootImpl().mTraversalScheduled = false;
            }
        }
    }

    /** Retrofit's threads are named after the request they run; OkHttp's after its URL. */
    private static boolean requestsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("Retrofit-") && !name.equals("Retrofit-Idle") || name.startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /** What the server still holds unread about the kid, read as the app reads it. */
    public static int unreadOnServer(Store.Kid kid) throws Exception {
        java.net.URL url = new java.net.URL(backend.url() + "/inform/unread?kid_id=" + kid.kid_id
                + "&access_token=" + getInstance().getAccessToken());
        try (java.io.Reader in = new java.io.InputStreamReader(url.openStream(), "UTF-8")) {
            return new com.google.gson.Gson().fromJson(in, com.google.gson.JsonObject.class).get("unread").getAsInt();
        }
    }

    /** A user of the backend, signed in on this device as the login screen does it. */
    public static Store.User signIn(String username) {
        Store.User user = backend.store.addUser(username, "password1", username + "@example.com", "5550100");
        CommonUtil.addAccount(getInstance(), username, user.user_id, backend.store.issueToken(user), null);
        return user;
    }

    /** A kid whose admin is the given user, with that user as its first contact. */
    public static Store.Kid addKid(Store.User admin, String nickname, String imei) {
        Store.Kid kid = new Store.Kid();
        kid.kid_id = backend.store.newId("k");
        kid.nickname = nickname;
        kid.admin = admin.user_id;
        kid.watch_imei = imei;
        kid.gender = "girl";
        kid.profile = "p";
        Store.Contact contact = new Store.Contact();
        contact.user_id = admin.user_id;
        contact.username = admin.username;
        contact.phone = admin.phone;
        contact.relationship = "1";
        kid.contacts.add(contact);
        backend.store.kids.put(kid.kid_id, kid);
        return kid;
    }

    /** Loads the kids as the app's sync does and makes this one the current kid. */
    public static void makeCurrent(Store.Kid kid) {
        DataManager.getInstance().updateKidData(false);
        Robo.waitFor(DataManager.getInstance()::isInitialized);
        DataManager.getInstance().setCurrentKid(getInstance(), kid.kid_id);
    }
}
