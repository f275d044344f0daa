package com.cyrero.kidswatch.ui.VoiceMail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.ui.FamilyNumbers.FamilyNumbersManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import backend.Store;

/** A signed-in parent whose kid is the current one, as the map leaves it when a screen opens. */
public class Kids {

    public static Store.User parent;

    public static Store.Kid current(String parentName, String nickname, String imei) {
        reset(FamilyNumbersManager.class, "sFamilyNumMan");
        reset(AudioRecorderManager.class, "mInstance");
        AudioPlayerManager.stop();
        KidsWatchApp app = KidsWatchApp.getInstance();
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        parent = HostedKidsWatchApp.signIn(parentName);
        Store.Kid kid = HostedKidsWatchApp.addKid(parent, nickname, imei);
        HostedKidsWatchApp.makeCurrent(kid);
        return kid;
    }

    /** The phone's media index, told when a voice file is deleted; this one keeps nothing. */
    public static class MediaIndex extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** What the backend answers to a GET of the given path with its query (a user's view). */
    public static JsonObject get(String pathAndQuery) {
        try (java.io.InputStream in = new java.net.URL(HostedKidsWatchApp.backend.url() + pathAndQuery).openStream()) {
            return JsonParser.parseReader(new java.io.InputStreamReader(in, "UTF-8")).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Singletons outlive a test under Robolectric; a new process would start without them. */
    private static void reset(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
