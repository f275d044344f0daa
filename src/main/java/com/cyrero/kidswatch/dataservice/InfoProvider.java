/*
 * Exposes a local SQLite database, reached through KidWatchDbHelper, as an Android ContentProvider
 * for user, kid, status, contact, voice mail, location and local settings rows. A static
 * UriMatcher turns each incoming URI into an integer code, and every public entry point switches
 * on that code. In query, whole-table codes run the caller's selection directly, while codes that
 * carry ids in the path go to private helpers that parse the values out of the URI through
 * KidWatchDataContract and bind them into fixed selection strings. insert, update, delete and
 * bulkInsert act only on whole-table URIs and then call notifyChange, which lets cursors
 * registered in query reload. onCreate must run first because it creates the helper that every
 * read and write uses, and shutdown closes it.
 */
package com.cyrero.kidswatch.dataservice;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * <p>
 * Provides access to a database of the tables "user","kid", "status", "contact",
 * "voice_mail", "location", "local_settings".
 * </p>
 */
public class InfoProvider extends ContentProvider {

    /**
     * Log tag used when query receives a URI that none of its cases handle.
     */
    private static final String TAG = "InfoProvider";

    /**
     * Holds the database connections for the provider. It is created in onCreate and closed and
     * set to null in shutdown, so every read or write path below depends on onCreate having run
     * first.
     */
    private KidWatchDbHelper kidWatchDbHelper;

    /**
     * Built once when the class loads and shared by all instances. match() returns one of the
     * codes below, or UriMatcher.NO_MATCH (-1), which lands in the default branch of each switch.
     */
    private static final UriMatcher sUrimatcher = buildUriMatcher();
    private static final SQLiteQueryBuilder dataBuilder = new SQLiteQueryBuilder();

    /**
     * Codes are grouped by table in blocks of a hundred: 100s user, 200s kid, 300s status, 400s
     * contact, 500s voice_mail, 600s location, 700s local_settings. The round code of each block
     * stands for the whole table, and the higher codes stand for URIs that carry ids in their
     * path.
     */
    public static final int USER = 100;
    public static final int ALL_USER = 101;
    public static final int KID = 200;
    public static final int KID_WITH_USER_AND_SERVER_ID = 202;
    public static final int KID_WITH_USER_ID = 203;
    public static final int STATUS = 300;
    public static final int STATUS_WITH_KID_SERVER_ID = 301;
    public static final int CONTACT = 400;
    public static final int CONTACT_WITH_KID_SERVER_ID = 401;
    public static final int VOICE_MAIL = 500;
    public static final int VOICE_MAIL_WITH_VOICE_ID = 502;
    public static final int VOICE_MAIL_WITH_ID = 501;
    public static final int VOICE_MAIL_WITH_KID_ID = 503;
    public static final int LOCATION = 600;
    public static final int LOCATION_WITH_KID_ID = 601;
    public static final int LOCAL_SETTING = 700;
    public static final int LOCAL_SETTING_WITH_KID_ID = 701;

    /**
     * Marker value that a start or end date can hold. When either bound equals it,
     * getStatusByKidId and getLocationByKidId drop the time range and return every row for the
     * kid.
     */
    public static final String NO_TIME = "no_time";

    /**
     * Each ? in these selection strings is bound from an args array in order. The query helpers
     * build those arrays only from values parsed out of the URI, never from the caller's
     * selectionArgs.
     */
    public static final String sKidUserIdSelection = "kid.user_id = ? ";

    /**
     * Placeholder order is server_id then user_id, so getKidWithUserAndKidId passes {kidId,
     * userId} in that order. user_id is left unqualified because only the kid table is queried.
     */
    public static final String sKidServerIdUserIdSelection = "kid.server_id = ? AND user_id = ? ";

    public static final String sContactWithKidServerIdSelection = "contact.kid_id = ? ";

    public static final String sLocationWithKidIdSelection = "location.kid_id = ? ";

    /**
     * Both time bounds are inclusive, so a row whose time equals the start or the end is returned.
     * Args are {kidId, startDate, endDate}.
     */
    public static final String sLocationWithKidIdAndStartEndDateSelection = "location.kid_id = ? AND time >= ? AND time <= ? ";

    public static final String sVoiceMailWithKidIdSelection = "voice_mail.kid_id =? ";

    public static final String sStatusKidServerIdSelection = "status.kid_id = ? ";

    /**
     * Same inclusive range as the location version, applied to status rows with args {kidId,
     * startDate, endDate}.
     */
    public static final String sStatusKidServerIdWithStartAndEndDateSelection = "status.kid_id = ? AND time >= ? AND time <= ? ";

    /**
     * Matches the _id row id column, unlike sVoiceMailWithVoiceIdSelection, which matches the
     * voice_id column.
     */
    public static final String sVoiceMailWithIdSelection = "voice_mail._id =? ";

    public static final String sUserIdSelection = "user.user_id = ? ";

    public static final String sVoiceMailWithVoiceIdSelection = "voice_mail.voice_id =? ";

    public static final String sLocalSettingWithKidId = "local_settings.kid_id = ?";
    /**
     * Used only when the URI supplies a non-empty key and a kid id. Otherwise
     * getLocalSettingWithKidId falls back to sLocalSettingWithKidId.
     */
    public static final String sLocalSettingsWithKidIdAndKey = "local_settings.kid_id = ? AND key = ?";

    /**
     * This Uri Matcher is used to map an incoming URI to one of the integer
     * constants above.
     *
     * @return uri matcher resolving URIs
     */
    public static UriMatcher buildUriMatcher() {
        // NO_MATCH is also the code of the root and of every intermediate path node. A URI that
        // stops partway along a registered path, such as kid/user_id, therefore matches nothing.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern is registered under this authority, so a URI with any other authority
        // never matches.
        final String authority = "com.cyrero.kidswatch.infoprovider";

        matcher.addURI(authority, "user", USER);

        matcher.addURI(authority, "kid", KID);

        matcher.addURI(authority,
                "kid/user_id/*/server_id/*",
                KID_WITH_USER_AND_SERVER_ID);

        matcher.addURI(authority,
                "kid/user_id/*",
                KID_WITH_USER_ID);

        matcher.addURI(authority,
                "status",
                STATUS);

        // "*" matches exactly one path segment, so status/abc gets STATUS_WITH_KID_SERVER_ID but
        // status/abc/def matches nothing.
        matcher.addURI(authority,
                "status/*",
                STATUS_WITH_KID_SERVER_ID);

        matcher.addURI(authority,
                "contact",
                CONTACT);

        matcher.addURI(authority,
                "contact/*",
                CONTACT_WITH_KID_SERVER_ID);

        matcher.addURI(authority,
                "voice_mail",
                VOICE_MAIL);

        matcher.addURI(authority,
                "voice_mail/voice/*",
                VOICE_MAIL_WITH_VOICE_ID);

        matcher.addURI(authority,
                "voice_mail/kid/*",
                VOICE_MAIL_WITH_KID_ID);

        // Takes any other single segment, so voice_mail/15 gets VOICE_MAIL_WITH_ID. A bare
        // voice_mail/voice still gets NO_MATCH, because the literal node is chosen first and has
        // no code of its own.
        matcher.addURI(authority,
                "voice_mail/*",
                VOICE_MAIL_WITH_ID);

        matcher.addURI(authority,
                "location",
                LOCATION);

        // The literal kid_id segment is required: location/5 gives NO_MATCH while
        // location/kid_id/5 gives LOCATION_WITH_KID_ID.
        matcher.addURI(authority,
                "location/kid_id/*",
                LOCATION_WITH_KID_ID);

        matcher.addURI(authority,
                "local_settings",
                LOCAL_SETTING);

        matcher.addURI(authority,
                "local_settings/*",
                LOCAL_SETTING_WITH_KID_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database lazily, so nothing is created or upgraded until the
        // first getReadableDatabase or getWritableDatabase call. Returning true reports that the
        // provider loaded.
        kidWatchDbHelper = new KidWatchDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {
        // Assigned in every matched case. The default branch returns before this variable is read.
        Cursor retCursor;

        final int match = sUrimatcher.match(uri);
        switch (match) {
            // For the whole-table user, contact, location and voice_mail codes, the caller's
            // selection, selectionArgs and sortOrder pass straight through to SQLite. The
            // id-bearing codes go to helpers that build their own selection from the URI and
            // ignore the caller's.
            case USER:
                retCursor = kidWatchDbHelper.getReadableDatabase().query(
                        "user",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case KID_WITH_USER_ID:
                retCursor = getKidWithUserId(uri, projection, sortOrder);
                break;
            case KID_WITH_USER_AND_SERVER_ID:
                retCursor = getKidWithUserAndKidId(uri, projection, sortOrder);
                break;
            case STATUS_WITH_KID_SERVER_ID:
                retCursor = getStatusByKidId(uri, projection, sortOrder);
                break;
            case CONTACT:
                retCursor = kidWatchDbHelper.getReadableDatabase().query(
                        "contact",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case CONTACT_WITH_KID_SERVER_ID:
                retCursor = getContactByKidId(uri, projection, sortOrder);
                break;
            case LOCATION:
                retCursor = kidWatchDbHelper.getReadableDatabase().query(
                        "location",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case LOCATION_WITH_KID_ID:
                retCursor = getLocationByKidId(uri, projection, sortOrder);
                break;
            case VOICE_MAIL_WITH_ID:
                retCursor = getVoiceMailById(uri, projection, sortOrder);
                break;
            case VOICE_MAIL_WITH_KID_ID:
                retCursor = getVoiceMailByKidId(uri, projection, sortOrder);
                break;
            case VOICE_MAIL_WITH_VOICE_ID:
                retCursor = getVoiceMailByVoiceId(uri, projection, sortOrder);
                break;
            case VOICE_MAIL:
                retCursor = kidWatchDbHelper.getReadableDatabase().query(
                        "voice_mail",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case LOCAL_SETTING_WITH_KID_ID:
                retCursor = getLocalSettingWithKidId(uri, projection, sortOrder);
                break;
            // KID, STATUS and LOCAL_SETTING are not among the cases, so querying those whole-table
            // URIs, like any unmatched URI, logs and returns null instead of throwing.
            default:
                Log.e(TAG, "Unknown uri: " + uri);
                return null;
        }
        // Registers the cursor against the requested URI. A later notifyChange on that URI, from
        // insert, update, delete or bulkInsert, tells the cursor's observers to re-query.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // "dir" types describe a set of rows and "item" a single row. Only
        // KID_WITH_USER_AND_SERVER_ID, which names one kid by both user id and server id, is
        // reported as an item.
        switch (sUrimatcher.match(uri)) {
            case USER:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/user";
            case KID_WITH_USER_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/kid";
            case KID_WITH_USER_AND_SERVER_ID:
                return "vnd.android.cursor.item/com.cyrero.kidswatch.infoprovider/kid";
            case KID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/kid";
            case STATUS:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/status";
            case STATUS_WITH_KID_SERVER_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/status";
            case CONTACT:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/contact";
            case CONTACT_WITH_KID_SERVER_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/contact";
            case LOCATION:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/location";
            case LOCATION_WITH_KID_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/location";
            case VOICE_MAIL:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/voice_mail";
            case VOICE_MAIL_WITH_KID_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/voice_mail";
            case VOICE_MAIL_WITH_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/voice_mail";
            case VOICE_MAIL_WITH_VOICE_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/voice_mail";
            case LOCAL_SETTING_WITH_KID_ID:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/local_settings";
            case LOCAL_SETTING:
                return "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/local_settings";
            default:
                // An unmatched URI throws here, whereas query logs it and returns null.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Opens the writable database, creating or upgrading it on first use.
        final SQLiteDatabase db = kidWatchDbHelper.getWritableDatabase();
        final int match = sUrimatcher.match(uri);
        Uri returnUri;

        switch (match) {
            // Each case inserts into one table and builds the new row's URI from the row id that
            // SQLiteDatabase.insert returns.
            case USER: {
                long _id = db.insert("user", null, values);
                // SQLiteDatabase.insert returns -1 on failure. Any id below 1 is treated as a
                // failure and raised as SQLException, so no URI is returned for it.
                if (_id > 0) {
                    returnUri = KidWatchDataContract.UserEntry.buildUserUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case KID: {
                long _id = db.insert("kid", null, values);
                if (_id > 0) {
                    returnUri = KidWatchDataContract.KidEntry.buildKidUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case STATUS: {
                long _id = db.insert("status", null, values);
                if (_id > 0) {
                    returnUri = KidWatchDataContract.StatusEntry.buildStatusUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case CONTACT: {
                long _id = db.insert("contact", null, values);
                if (_id > 0) {
                    returnUri = KidWatchDataContract.ContactEntry.buildContactUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case LOCATION: {
                long _id = db.insert("location", null, values);
                if (_id > 0) {
                    returnUri = KidWatchDataContract.LocationEntry.buildLocationUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case VOICE_MAIL: {
                long _id = db.insert("voice_mail", null, values);
                if (_id > 0) {
                    returnUri = KidWatchDataContract.VoiceMailEntry.buildVoiceMailUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case LOCAL_SETTING: {
                long _id = db.insert("local_settings", null, values);
                if (_id > 0) {
                    // The returned URI is LocalSettingEntry.CONTENT_URI with the id appended as a
                    // final path segment, so id 12 gives CONTENT_URI/12.
                    returnUri = ContentUris.withAppendedId(KidWatchDataContract.LocalSettingEntry.CONTENT_URI, _id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Reached only on success, because every failure path throws first. Observers of the table
        // URI that was written to are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = kidWatchDbHelper.getWritableDatabase();
        final int match = sUrimatcher.match(uri);
        int rowsDeleted;

        // A null where clause becomes "1", which is true for every row. The whole table is then
        // deleted while db.delete still reports how many rows it removed.
        if (null == selection) selection = "1";
        // LOCAL_SETTING is not a case here, so a delete through that URI throws
        // UnsupportedOperationException.
        switch (match) {
            case USER:
                rowsDeleted = db.delete(
                        "user", selection, selectionArgs);
                break;
            case KID:
                rowsDeleted = db.delete(
                        "kid", selection, selectionArgs);
                break;
            case STATUS:
                rowsDeleted = db.delete(
                        "status", selection, selectionArgs);
                break;
            case CONTACT:
                rowsDeleted = db.delete(
                        "contact", selection, selectionArgs);
                break;
            case LOCATION:
                rowsDeleted = db.delete(
                        "location", selection, selectionArgs);
                break;
            case VOICE_MAIL:
                rowsDeleted = db.delete(
                        "voice_mail", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // notify a change
        if (0 != rowsDeleted) {
            // Skipped when nothing was removed, so observers do not re-query after a delete that
            // changed nothing.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        final SQLiteDatabase db = kidWatchDbHelper.getWritableDatabase();
        final int match = sUrimatcher.match(uri);
        int rowsUpdated;

        // A null selection leaves out the WHERE clause, so every row of the table is updated.
        // SQLiteDatabase.update rejects empty values, so values needs at least one column.
        switch (match) {
            case USER:
                rowsUpdated = db.update("user", values,
                        selection, selectionArgs);
                break;
            case KID:
                rowsUpdated = db.update("kid", values,
                        selection, selectionArgs);
                break;
            case STATUS:
                rowsUpdated = db.update("status", values,
                        selection, selectionArgs);
                break;
            case CONTACT:
                rowsUpdated = db.update("contact", values,
                        selection, selectionArgs);
                break;
            case LOCATION:
                rowsUpdated = db.update("location", values,
                        selection, selectionArgs);
                break;
            case VOICE_MAIL:
                rowsUpdated = db.update("voice_mail", values,
                        selection, selectionArgs);
                break;
            case LOCAL_SETTING:
                rowsUpdated = db.update("local_settings",
                        values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // notify a change
        if (0 != rowsUpdated) {
            // Sent only when at least one row changed, the same rule delete follows.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        final SQLiteDatabase db = kidWatchDbHelper.getWritableDatabase();
        final int match = sUrimatcher.match(uri);

        // Only kid, status, contact, location and voice_mail URIs are batched here, and every
        // other URI falls to the default branch.
        switch (match) {
            case KID: {
                // Running all inserts of a batch in one transaction commits them together rather
                // than once per row.
                db.beginTransaction();
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("kid", null, value);
                        // A row that fails (id -1) is only left uncounted. It neither stops the
                        // loop nor undoes earlier rows, so with 5 values and 1 failure the method
                        // returns 4.
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    // Marks the batch for commit. If an exception leaves the loop early, this line
                    // is skipped and endTransaction in the finally block rolls back every row of
                    // the batch.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Notifies even when returnCount is zero, unlike update and delete.
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;
            }

            case STATUS: {
                db.beginTransaction();
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("status", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;
            }

            case CONTACT: {
                db.beginTransaction();
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("contact", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;
            }

            case LOCATION: {
                db.beginTransaction();
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("location", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;
            }

            case VOICE_MAIL: {
                db.beginTransaction();
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("voice_mail", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;
            }

            default:
                // The base ContentProvider implementation calls insert once per entry. User and
                // local_settings rows are therefore inserted one by one with no shared
                // transaction. A failed row throws SQLException from insert, and an unmatched URI
                // throws UnsupportedOperationException.
                return super.bulkInsert(uri, values);
        }
    }

    private Cursor getKidWithUserId(Uri uri, String[] projection, String sortOrder) {
        String userId = KidWatchDataContract.KidEntry.getUserIdFromUri(uri);

        return kidWatchDbHelper.getReadableDatabase().query(
                "kid",
                projection,
                sKidUserIdSelection,
                new String[]{userId},
                null,
                null,
                sortOrder
        );
    }

    private Cursor getKidWithUserAndKidId(Uri uri, String[] projection, String sortOrder) {
        String userId = KidWatchDataContract.KidEntry.getUserIdFromUri(uri);
        String kidId = KidWatchDataContract.KidEntry.getKidIdFromUri(uri);

        return kidWatchDbHelper.getReadableDatabase().query(
                "kid",
                projection,
                sKidServerIdUserIdSelection,
                new String[]{kidId, userId},
                null,
                null,
                sortOrder
        );

    }

    /**
     * Returns status rows for one kid, limited to a time range unless either bound is NO_TIME.
     */
    private Cursor getStatusByKidId(Uri uri, String[] projection, String sortOrder) {
        Cursor cursor;

        String startDate = KidWatchDataContract.StatusEntry.getStartDateFromUri(uri);
        String endDate = KidWatchDataContract.StatusEntry.getEndDateFromUri(uri);
        String kidId = KidWatchDataContract.StatusEntry.getKidIdFromUri(uri);

        // Either bound equal to NO_TIME drops the range entirely. A URI with start NO_TIME and end
        // 500 therefore returns every status row of the kid, not only those up to 500.
        if (startDate.equals(NO_TIME) || endDate.equals(NO_TIME)) {
            cursor = kidWatchDbHelper.getReadableDatabase().query(
                    "status",
                    projection,
                    sStatusKidServerIdSelection,
                    new String[]{kidId},
                    null,
                    null,
                    sortOrder
            );
        } else {
            // The dates are bound as strings in the order {kidId, startDate, endDate}, matching
            // the placeholders of sStatusKidServerIdWithStartAndEndDateSelection.
            cursor = kidWatchDbHelper.getReadableDatabase().query(
                    "status",
                    projection,
                    sStatusKidServerIdWithStartAndEndDateSelection,
                    new String[]{kidId, startDate, endDate},
                    null,
                    null,
                    sortOrder
            );
        }
        return cursor;

    }

    private Cursor getContactByKidId(Uri uri, String[] projection, String sortOrder) {
        String kidId = KidWatchDataContract.ContactEntry.getKidIdFromUri(uri);

        return kidWatchDbHelper.getReadableDatabase().query(
                "contact",
                projection,
                sContactWithKidServerIdSelection,
                new String[]{kidId},
                null,
                null,
                sortOrder
        );
    }

    private Cursor getVoiceMailById(Uri uri, String[] projection, String sortOrder) {
        String voiceMailId = KidWatchDataContract.VoiceMailEntry.getIdFromUri(uri);

        return kidWatchDbHelper.getReadableDatabase().query(
                "voice_mail",
                projection,
                sVoiceMailWithIdSelection,
                new String[]{voiceMailId},
                null,
                null,
                sortOrder
        );
    }

    private Cursor getVoiceMailByVoiceId(Uri uri, String[] projection, String sortOrder) {
        String voiceId = KidWatchDataContract.VoiceMailEntry.getVoiceIdFromUri(uri);

        return kidWatchDbHelper.getReadableDatabase().query(
                "voice_mail",
                projection,
                sVoiceMailWithVoiceIdSelection,
                new String[]{voiceId},
                null,
                null,
                sortOrder
        );
    }

    private Cursor getVoiceMailByKidId(Uri uri, String[] projection, String sortOrder) {
        String kidId = KidWatchDataContract.VoiceMailEntry.getKidIdFromUri(uri);

        return kidWatchDbHelper.getReadableDatabase().query(
                "voice_mail",
                projection,
                sVoiceMailWithKidIdSelection,
                new String[]{kidId},
                null,
                null,
                sortOrder
        );
    }

    /**
     * Same shape as getStatusByKidId but for the location table. NO_TIME in either bound returns
     * all of the kid's locations. Otherwise only rows with time between the two bounds, inclusive,
     * are returned.
     */
    private Cursor getLocationByKidId(Uri uri, String[] projection, String sortOrder) {
        Cursor cursor;

        String startDate = KidWatchDataContract.LocationEntry.getStartDateFromUri(uri);
        String endDate = KidWatchDataContract.LocationEntry.getEndDateFromUri(uri);
        String kidId = KidWatchDataContract.LocationEntry.getKidId(uri);

        if (startDate.equals(NO_TIME) || endDate.equals(NO_TIME)) {
            cursor = kidWatchDbHelper.getReadableDatabase().query(
                    "location",
                    projection,
                    sLocationWithKidIdSelection,
                    new String[]{kidId},
                    null,
                    null,
                    sortOrder
            );
        } else {
            cursor = kidWatchDbHelper.getReadableDatabase().query(
                    "location",
                    projection,
                    sLocationWithKidIdAndStartEndDateSelection,
                    new String[]{kidId, startDate, endDate},
                    null,
                    null,
                    sortOrder
            );
        }
        return cursor;
    }

    /**
     * Chooses between a kid-only and a kid-and-key filter, depending on what the URI supplies.
     */
    private Cursor getLocalSettingWithKidId(Uri uri, String[] projection, String sortOrder) {
        KidWatchDataContract.LocationEntry.getStartDateFromUri(uri);
        String key = KidWatchDataContract.LocalSettingEntry.getKey(uri);
        String kidId = KidWatchDataContract.LocalSettingEntry.getKidId(uri);

        Cursor cursor;
        // With a null or empty key, the kid-only selection returns every setting row of the kid.
        // When both key and kid id are present, only rows for that one key come back.
        if (key == null || key.isEmpty() || kidId == null) {
            cursor = kidWatchDbHelper.getReadableDatabase().query(
                    "local_settings",
                    projection,
                    sLocalSettingWithKidId,
                    new String[]{kidId},
                    null,
                    null,
                    sortOrder
            );
        } else {
            cursor = kidWatchDbHelper.getReadableDatabase().query(
                    "local_settings",
                    projection,
                    sLocalSettingsWithKidIdAndKey,
                    new String[]{kidId, key},
                    null,
                    null,
                    sortOrder
            );
        }

        return cursor;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void shutdown() {
        // Closes the helper's open database and clears the reference. Any later query, insert,
        // update, delete or bulkInsert on this instance then needs onCreate to run again so that a
        // helper exists.
        kidWatchDbHelper.close();
        kidWatchDbHelper = null;
        super.shutdown();
    }
}
