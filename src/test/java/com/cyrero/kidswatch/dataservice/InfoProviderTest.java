/*
 * Exercises the app's content provider through the ContentResolver, using only the contract's URI
 * builders. One test inserts a kid row, filters it by user, renames it and reads it back, then
 * writes contact, voice mail, location and local setting rows and reads each through its own URI,
 * and finally deletes the kid row. The other test checks that a path the provider does not match
 * gives a null cursor on query and throws on insert.
 */
package com.cyrero.kidswatch.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyrero.kidswatch.dataservice.KidWatchDataContract.ContactEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.KidEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.LocalSettingEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.LocationEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.VoiceMailEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Runs a bare query and returns its row count, closing the cursor in finally even if getCount
     * throws; it expects a matched URI, as a null cursor would fail here.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void rowsGoInComeOutAndGoAwayThroughTheAppsUris() {
        ContentValues kid = new ContentValues();
        kid.put(KidEntry.COLUMN_SERVER_ID, "k1");
        kid.put(KidEntry.COLUMN_USER_ID, "u1");
        kid.put(KidEntry.COLUMN_RELATIONSHIP, "mother");
        kid.put(KidEntry.COLUMN_ADMIN, "u1");
        kid.put(KidEntry.COLUMN_PROFILE, "p");
        kid.put(KidEntry.COLUMN_NICK_NAME, "Ann");
        kid.put(KidEntry.COLUMN_WATCH_IMEI, "123");
        kid.put(KidEntry.COLUMN_AGE, "0");
        kid.put(KidEntry.COLUMN_GENDER, "girl");
        kid.put(KidEntry.COLUMN_HEIGHT, 100);
        kid.put(KidEntry.COLUMN_WEIGHT, 20);
        resolver.insert(KidEntry.CONTENT_URI, kid);
        // The by-user URI filters on the user id: u1 owns the row and u2 owns none, so the counts
        // are 1 and 0.
        assertEquals(1, count(KidEntry.buildKidWithUserFromServer("u1")));
        assertEquals(0, count(KidEntry.buildKidWithUserFromServer("u2")));
        ContentValues rename = new ContentValues();
        rename.put(KidEntry.COLUMN_NICK_NAME, "Anna");
        // update returns the number of rows changed, and exactly one row has server id k1.
        assertEquals(1, resolver.update(KidEntry.CONTENT_URI, rename, KidEntry.COLUMN_SERVER_ID + "=?", new String[]{"k1"}));
        // Reading through the kid-and-user URI shows the rename reached the stored row.
        Cursor one = resolver.query(KidEntry.buildKidWithKidAndUserIdFromServer("u1", "k1"), null, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals("Anna", one.getString(one.getColumnIndex(KidEntry.COLUMN_NICK_NAME)));
        one.close();

        ContentValues contact = new ContentValues();
        contact.put(ContactEntry.COLUMN_KID_ID, "k1");
        contact.put(ContactEntry.COLUMN_USER_ID, "u1");
        contact.put(ContactEntry.COLUMN_USER_NAME, "mum");
        contact.put(ContactEntry.COLUMN_PHONE, "555");
        contact.put(ContactEntry.COLUMN_RELATIONSHIP, "mother");
        resolver.insert(ContactEntry.CONTENT_URI, contact);
        // The contact is found by the kid's server id, the same k1 the kid row carries.
        assertEquals(1, count(ContactEntry.buildContactWithKidIdFromServer("k1")));

        ContentValues voice = new ContentValues();
        voice.put(VoiceMailEntry.COLUMN_KID_ID, "k1");
        voice.put(VoiceMailEntry.COLUMN_VOICE_ID, "v1");
        voice.put(VoiceMailEntry.COLUMN_USER_ID, "u1");
        voice.put(VoiceMailEntry.COLUMN_VOICE_URL, "http://127.0.0.1/v1");
        resolver.insert(VoiceMailEntry.CONTENT_URI, voice);
        assertEquals(1, count(VoiceMailEntry.buildVoiceMailUriFromKidId("k1")));
        // The same voice mail is reachable both by its kid id and by its own voice id.
        assertEquals(1, count(VoiceMailEntry.buildVoiceMailUriFromVoiceId("v1")));

        for (String time : new String[]{"100", "200", "300"}) {
            ContentValues location = new ContentValues();
            location.put(LocationEntry.COLUMN_KID_ID, "k1");
            location.put(LocationEntry.COLUMN_LOCATION_LAT, "1.0");
            location.put(LocationEntry.COLUMN_LOCATION_LNG, "2.0");
            location.put(LocationEntry.COLUMN_LOCATION_TIME, time);
            resolver.insert(LocationEntry.CONTENT_URI, location);
        }
        // Times 100, 200 and 300 are stored; the range 150 to 250 holds only 200, so one row
        // matches, while the kid-only URI returns all three.
        assertEquals(1, count(LocationEntry.buildLocationWithKidAndStartEndDate("k1", "150", "250")));
        assertEquals(3, count(LocationEntry.buildLocationWithKid("k1")));

        ContentValues setting = new ContentValues();
        setting.put(LocalSettingEntry.COLUMN_KID_ID, "k1");
        setting.put(LocalSettingEntry.COLUMN_KEY, "speaker");
        setting.put(LocalSettingEntry.COLUMN_VALUE, "on");
        Uri inserted = resolver.insert(LocalSettingEntry.CONTENT_URI, setting);
        // insert answers with a URI whose first path segment is the table name.
        assertEquals(LocalSettingEntry.TABLE_NAME, inserted.getPathSegments().get(0));
        Cursor value = resolver.query(LocalSettingEntry.buildUriFromKidIdAndKey("k1", "speaker"), null, null, null, null);
        assertTrue(value.moveToFirst());
        assertEquals("on", value.getString(value.getColumnIndex(LocalSettingEntry.COLUMN_VALUE)));
        value.close();

        // Deleting by server id removes the single kid row, after which the by-user query for u1
        // finds nothing.
        assertEquals(1, resolver.delete(KidEntry.CONTENT_URI, KidEntry.COLUMN_SERVER_ID + "=?", new String[]{"k1"}));
        assertEquals(0, count(KidEntry.buildKidWithUserFromServer("u1")));
    }

    @Test
    public void anUnknownUriQueriesNothingAndRefusesWrites() {
        Uri unknown = KidWatchDataContract.BASE_CONTENT_URI.buildUpon().appendPath("nothing").build();
        // The path appended to the base URI matches no table, so query answers null instead of a
        // cursor and insert must throw UnsupportedOperationException.
        assertNull(resolver.query(unknown, null, null, null, null));
        try {
            resolver.insert(unknown, new ContentValues());
            fail("an unknown uri was written");
        } catch (UnsupportedOperationException expected) {
            // the provider knows no such table
        }
    }
}
