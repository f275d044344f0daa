/*
 * Creates and versions the app's SQLite database of seven tables named by KidWatchDataContract:
 * user, kid, status, contact, voice_mail, location and local_settings. SQLiteOpenHelper calls
 * onCreate the first time the file is opened and onUpgrade when DATABASE_VERSION is higher than
 * the stored version. Each table's conflict clause decides how duplicates are handled: user, kid
 * and voice_mail declare REPLACE on their unique keys, while location and local_settings declare
 * IGNORE and keep the existing row. Upgrading discards all stored data and rebuilds the schema.
 */
package com.cyrero.kidswatch.dataservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrero.kidswatch.dataservice.KidWatchDataContract.ContactEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.KidEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.LocalSettingEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.LocationEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.StatusEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.UserEntry;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract.VoiceMailEntry;

public class KidWatchDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which here deletes
     * all local data.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "kid_watch.db";

    public KidWatchDbHelper(Context context) {
        // A null cursor factory gives the framework's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once for a fresh database, inside the transaction SQLiteOpenHelper opens, so a failing
     * statement leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create table of user info.
        final String SQL_CREATE_USER_TABLE = "CREATE TABLE " + UserEntry.TABLE_NAME + " (" +
                UserEntry.COLUMN_USER_ID + " TEXT PRIMARY KEY NOT NULL, " +
                UserEntry.COLUMN_USER_NAME + " TEXT NOT NULL, " +
                " UNIQUE (" + UserEntry.COLUMN_USER_ID + ") ON CONFLICT REPLACE" +
                ");";

        db.execSQL(SQL_CREATE_USER_TABLE);


        // Create table of kid info.
        final String SQL_CREATE_KID_TABLE = "CREATE TABLE " + KidEntry.TABLE_NAME + " (" +
                KidEntry.COLUMN_SERVER_ID + " TEXT PRIMARY KEY NOT NULL, " +

                KidEntry.COLUMN_USER_ID + " TEXT NOT NULL, " +
                KidEntry.COLUMN_USER_PHONE + " TEXT, " +
                KidEntry.COLUMN_RELATIONSHIP + " TEXT NOT NULL, " +
                KidEntry.COLUMN_ADMIN + " TEXT NOT NULL, " +

                KidEntry.COLUMN_PROFILE + " TEXT NOT NULL, " +
                KidEntry.COLUMN_LOCAL_PROFILE + " TEXT, " +
                KidEntry.COLUMN_NICK_NAME + " TEXT NOT NULL, " +
                KidEntry.COLUMN_WATCH_NUMBER + " TEXT, " +
                KidEntry.COLUMN_WATCH_IMEI + " TEXT NOT NULL, " +
                KidEntry.COLUMN_AGE + " TEXT NOT NULL, " +
                KidEntry.COLUMN_GENDER + " TEXT NOT NULL, " +
                KidEntry.COLUMN_HEIGHT + " INTEGER NOT NULL, " +
                KidEntry.COLUMN_WEIGHT + " INTEGER NOT NULL, " +

                KidEntry.COLUMN_LOCATION_ICON + " TEXT, " +
                KidEntry.COLUMN_LOCATION_DESC + " TEXT, " +
                KidEntry.COLUMN_LOCATION_LAT + " TEXT, " +
                KidEntry.COLUMN_LOCATION_LGN + " TEXT, " +

                "UNIQUE (" + KidEntry.COLUMN_SERVER_ID + ", " +
                KidEntry.COLUMN_USER_ID + ") ON CONFLICT REPLACE" +
                ");";

        // Kid rows are keyed by the server's text id, not _ID; height and weight are INTEGER NOT
        // NULL, and nickname, imei, age, gender, profile, relationship and admin are also NOT
        // NULL, so every insert must supply all of them.
        db.execSQL(SQL_CREATE_KID_TABLE);

        // Status rows get an auto-incremented _ID and have no unique constraint, so each insert
        // adds a row even if the same reading arrives twice; every measurement column is NOT NULL.
        final String SQL_CREATE_STATUS_TABLE = "CREATE TABLE " + StatusEntry.TABLE_NAME + " (" +
                StatusEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                StatusEntry.COLUMN_KID_ID + " TEXT NOT NULL, " +
                StatusEntry.COLUMN_CAL + " INTEGER NOT NULL, " +
                StatusEntry.COLUMN_LOCATION_DESC + " TEXT NOT NULL, " +
                StatusEntry.COLUMN_TIME + " TEXT NOT NULL, " +
                StatusEntry.COLUMN_STEP + " INTEGER NOT NULL, " +
                StatusEntry.COLUMN_LOCATION_LAT + " TEXT NOT NULL, " +
                StatusEntry.COLUMN_LOCATION_LNG + " TEXT NOT NULL, " +


                // Set up the kid_id column as a foreign key to the kid table
                " FOREIGN KEY (" + StatusEntry.COLUMN_KID_ID + ") REFERENCES " +
                KidEntry.TABLE_NAME + " (" + KidEntry.COLUMN_SERVER_ID+ ") " +
                ");";

        db.execSQL(SQL_CREATE_STATUS_TABLE);

        // Contacts reference the kid table through kid_id, as status rows do, and have no
        // uniqueness rule, so inserting the same contact list again duplicates it unless the old
        // rows are deleted first.
        final String SQL_CREATE_CONTACT_TABLE = "CREATE TABLE " + ContactEntry.TABLE_NAME + " (" +
                ContactEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

                ContactEntry.COLUMN_KID_ID + " TEXT NOT NULL, " +
                ContactEntry.COLUMN_USER_ID + " TEXT NOT NULL, " +
                ContactEntry.COLUMN_USER_NAME + " TEXT NOT NULL, " +
                ContactEntry.COLUMN_PHONE + " TEXT NOT NULL, " +
                ContactEntry.COLUMN_RELATIONSHIP + " TEXT NOT NULL, " +

                // Set up the kid_id column as a foreign key to the kid table
                " FOREIGN KEY (" + ContactEntry.COLUMN_KID_ID + ") REFERENCES " +
                KidEntry.TABLE_NAME + " (" + KidEntry.COLUMN_SERVER_ID+ ") " +
                " );";

        db.execSQL(SQL_CREATE_CONTACT_TABLE);

        // Voice mails are unique by voice_id with REPLACE: SQLite deletes the old row and inserts
        // the new one, which gets a fresh _ID when the insert omits _ID, so a stored _ID can
        // change when the same message is saved again.
        final String SQL_CREATE_VOICE_MAIL_TABLE =
                "CREATE TABLE " + VoiceMailEntry.TABLE_NAME + " (" +

                VoiceMailEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                VoiceMailEntry.COLUMN_KID_ID + " TEXT NOT NULL, " +
                VoiceMailEntry.COLUMN_VOICE_ID + " TEXT NOT NULL, " +
                VoiceMailEntry.COLUMN_USER_ID + " TEXT NOT NULL, " +
                VoiceMailEntry.COLUMN_VOICE_URL + " TEXT NOT NULL, " +
                VoiceMailEntry.COLUMN_DURATION + " INTEGER, " +
                VoiceMailEntry.COLUMN_FROM_KID + " INTEGER, " +
                VoiceMailEntry.COLUMN_TIME + " INTEGER, " +
                VoiceMailEntry.COLUMN_UNREAD + " INTEGER, " +

                " UNIQUE (" + VoiceMailEntry.COLUMN_VOICE_ID + ") ON CONFLICT REPLACE" +
                " );";

        db.execSQL(SQL_CREATE_VOICE_MAIL_TABLE);

        // Location rows are unique per (time, kid_id) with IGNORE, so a second reading with the
        // same kid and time string is dropped and the first kept; two inserts for kid k9 at time t
        // leave one row. time is TEXT, so the same instant written in two formats counts as two
        // times.
        final String SQL_CREATE_LOCATION_TABLE =
                "CREATE TABLE " + LocationEntry.TABLE_NAME + " (" +

                LocationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LocationEntry.COLUMN_KID_ID + " TEXT NOT NULL, " +
                LocationEntry.COLUMN_LOCATION_LAT + " TEXT NOT NULL, " +
                LocationEntry.COLUMN_LOCATION_LNG + " TEXT NOT NULL, " +
                LocationEntry.COLUMN_LOCATION_DESC + " TEXT, " +
                LocationEntry.COLUMN_LOCATION_TIME + " TEXT NOT NULL, " +

                " UNIQUE (" + LocationEntry.COLUMN_LOCATION_TIME + ", " +
                LocationEntry.COLUMN_KID_ID+ ") ON CONFLICT IGNORE" +
                " );";

        db.execSQL(SQL_CREATE_LOCATION_TABLE);

        // Settings are unique per (key, kid_id) with IGNORE, so inserting a new value for an
        // existing key keeps the old value; changing a setting needs an update, not an insert.
        final String SQL_CREATE_LOCAL_SETTING_TABLE = "CREATE TABLE " + LocalSettingEntry.TABLE_NAME + " (" +
                LocalSettingEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

                LocalSettingEntry.COLUMN_KID_ID + " TEXT NOT NULL, " +
                LocalSettingEntry.COLUMN_KEY + " TEXT NOT NULL, " +
                LocalSettingEntry.COLUMN_VALUE + " TEXT NOT NULL, " +

                " UNIQUE (" + LocalSettingEntry.COLUMN_KEY + ", " +
                LocalSettingEntry.COLUMN_KID_ID+ ") ON CONFLICT IGNORE" +
                " );";


        db.execSQL(SQL_CREATE_LOCAL_SETTING_TABLE);
    }

    /**
     * Ignores both version numbers and rebuilds from scratch: contact and status, which reference
     * kid, are dropped before kid, then onCreate recreates every table empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drop old tables in previous version
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ContactEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + StatusEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + KidEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UserEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + VoiceMailEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LocationEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LocalSettingEntry.TABLE_NAME);

        // then go to create new table
        onCreate(sqLiteDatabase);
    }

}
