/*
 * Defines the content-provider contract for the kids-watch data: one authority, a base URI, and a
 * nested BaseColumns class per table. Each class holds column names, MIME types, the table's
 * content URI, and static helpers that build URIs and read their parts back. Builders and getters
 * in a class are paired by path position, so a getter reads the segment its matching builder
 * wrote; for example KidEntry's builder writes kid/user_id/<user>/server_id/<kid> and its getters
 * read indexes 2 and 4. Status and location URIs carry a time window as start_time and end_time
 * query parameters, and local-setting URIs carry a key parameter.
 */
package com.cyrero.kidswatch.dataservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class KidWatchDataContract {

    /**
     * Every CONTENT_URI and MIME type below embeds this string, so the content resolver routes
     * them all to whichever provider claims this authority.
     */
    public static final String CONTENT_AUTHORITY = "com.cyrero.kidswatch.infoprovider";

    // Use CONTENT_AUTHORITY to create the base of all URI's the app will use to
    // contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://"
            + CONTENT_AUTHORITY);

    // Possible paths to content
    public static final String PATH_USER = "user";
    public static final String PATH_CONTACT = "contact";
    public static final String PATH_STATUS = "status";
    public static final String PATH_KID = "kid";
    public static final String PATH_VOICE_MAIL = "voice_mail";
    public static final String PATH_LOCATION = "location";
    public static final String PATH_LOCAL_SETTING = "local_settings";

    /**
     * Columns of the kid table, which is keyed by the server's kid id rather than _ID; each row
     * pairs that id with a user_id and that user's phone, relationship and admin values, plus
     * watch, profile and last-location fields.
     */
    public static final class KidEntry implements BaseColumns {

        /**
         * Primary key of the kid table in KidWatchDbHelper and the value the kid_id columns of the
         * status and contact tables reference.
         */
        public static final String COLUMN_SERVER_ID = "server_id";

        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_USER_PHONE = "phone";
        public static final String COLUMN_RELATIONSHIP = "relationship";
        public static final String COLUMN_ADMIN = "admin";

        public static final String COLUMN_PROFILE = "profile";
        public static final String COLUMN_LOCAL_PROFILE = "local_profile";
        public static final String COLUMN_NICK_NAME = "nickname";
        public static final String COLUMN_WATCH_NUMBER  = "watch_number";
        public static final String COLUMN_WATCH_IMEI  = "watch_imei";
        public static final String COLUMN_AGE  = "age";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_HEIGHT = "height";
        public static final String COLUMN_WEIGHT = "weight";

        public static final String COLUMN_LOCATION_ICON = "location_icon";
        public static final String COLUMN_LOCATION_DESC = "location_desc";
        public static final String COLUMN_LOCATION_LAT = "location_lat";
        public static final String COLUMN_LOCATION_LGN = "location_lgn";


        public static final String TABLE_NAME = "kid";

        /**
         * Expands to "vnd.android.cursor.dir/com.cyrero.kidswatch.infoprovider/kid"; the item
         * type differs only in the "vnd.android.cursor.item" prefix.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon()
                .appendPath(TABLE_NAME).build();

        /**
         * The literal column names act as labels, so userId lands at segment 2 and kidId at
         * segment 4, the positions getUserIdFromUri and getKidIdFromUri read; userId "u1" with
         * kidId "k9" gives .../kid/user_id/u1/server_id/k9.
         */
        public static Uri buildKidWithKidAndUserIdFromServer(String userId, String kidId) {
            return CONTENT_URI.buildUpon().appendPath(COLUMN_USER_ID)
                    .appendPath(userId).appendPath(COLUMN_SERVER_ID)
                    .appendPath(kidId).build();
        }

        /**
         * Produces only three segments, kid/user_id/<userId>: getUserIdFromUri works on it, but
         * getKidIdFromUri needs index 4 and List.get would throw IndexOutOfBoundsException.
         */
        public static Uri buildKidWithUserFromServer(String userId) {
            return CONTENT_URI.buildUpon().appendPath(COLUMN_USER_ID)
                    .appendPath(userId).build();
        }

        /**
         * Both server builders put the user id at segment 2; getPathSegments returns it decoded
         * even though appendPath encoded it.
         */
        public static String getUserIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getKidIdFromUri(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        public static Uri buildKidUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Columns of the contact table; each row ties a kid_id to a user's id, name, phone and
     * relationship, and URIs address contacts by kid id at segment 1.
     */
    public static final class ContactEntry implements BaseColumns {

        public static final String COLUMN_KID_ID = "kid_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_USER_NAME = "username";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_RELATIONSHIP = "relationship";

        public static final String TABLE_NAME = "contact";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon().
                        appendPath(TABLE_NAME).build();


        /**
         * Puts the kid id at segment 1, where getKidIdFromUri looks; a URI from buildContactUri
         * has the same shape, so the two differ only in whether that segment holds a kid id or a
         * numeric id.
         */
        public static Uri buildContactWithKidIdFromServer(String kidId) {
            return CONTENT_URI.buildUpon().appendPath(kidId).build();
        }

        public static String getKidIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildContactUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Columns of the status table, one row per reported reading of cal, step, time and location
     * for a kid; queries can narrow results to a time window passed as query parameters.
     */
    public static final class StatusEntry implements BaseColumns {
        public static final String COLUMN_KID_ID = "kid_id";

        public static final String COLUMN_CAL = "cal";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_LOCATION_DESC = "location_desc";
        public static final String COLUMN_LOCATION_LAT = "location_lat";
        public static final String COLUMN_LOCATION_LNG = "location_lng";
        public static final String COLUMN_STEP = "step";

        public static final String TABLE_NAME = "status";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Query parameters are not path segments, so adding them leaves the kid id at index 1 for
         * getKidIdFromUri.
         */
        public static final String START_TIME_KEY = "start_time";
        public static final String END_TIME_KEY = "end_time";


        public static Uri buildStatusWithKidIdFromServer(String kidId) {
            return CONTENT_URI.buildUpon().appendPath(kidId).build();
        }

        /**
         * For kid "k9" with start "a" and end "b" this gives
         * .../status/k9?start_time=a&end_time=b.
         */
        public static Uri buildKidStatusWithStartAndEndDate(String kidId, String start_time, String end_time) {
            Uri kidStatusUri = CONTENT_URI.buildUpon().appendPath(kidId)
                    .appendQueryParameter(START_TIME_KEY, start_time)
                    .appendQueryParameter(END_TIME_KEY, end_time)
                    .build();
            return kidStatusUri;
        }

        public static String getKidIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * When the parameter is absent or empty this returns the literal "no_time" rather than
         * null, so callers test for that string; getEndDateFromUri applies the same rule to
         * end_time.
         */
        public static String getStartDateFromUri(Uri uri) {
            String startTime = uri.getQueryParameter(START_TIME_KEY);
            if (startTime != null && startTime.length() > 0) {
                return startTime;
            } else {
                return "no_time";
            }
        }

        public static String getEndDateFromUri(Uri uri) {
            String endTime = uri.getQueryParameter(END_TIME_KEY);
            if (endTime != null && endTime.length() > 0) {
                return endTime;
            } else {
                return "no_time";
            }
        }

        public static Uri buildStatusUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Columns of the user table, keyed by the server user id; buildUserFromServerId and
     * buildUserUri both produce user/<x>, one from a string id and one from a number, and no
     * getter in this class parses either.
     */
    public static final class UserEntry implements BaseColumns {
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_USER_NAME = "user_name";

        public static final String TABLE_NAME = "user";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon().
                        appendPath(TABLE_NAME).build();

        public static Uri buildUserFromServerId(String serverId) {
            return CONTENT_URI.buildUpon().appendPath(serverId).build();
        }

        public static Uri buildUserUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


    /**
     * Columns of the voice_mail table, identified by a server voice_id; label-based URIs put "kid"
     * or "voice" before the id so the two kinds of lookup can be told apart.
     */
    public static final class VoiceMailEntry implements BaseColumns {
        public static final String COLUMN_KID_ID = "kid_id";

        public static final String COLUMN_VOICE_ID = "voice_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_VOICE_URL = "url";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_FROM_KID = "from_kid";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_UNREAD = "unread";

        public static final String TABLE_NAME = "voice_mail";
        /**
         * These labels are written at segment 1, and both label-based builders put the id at
         * segment 2.
         */
        public static final String PATH_VOICE_ID = "voice";
        public static final String PATH_KID_ID = "kid";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildVoiceMailUriFromKidId(String kidId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_KID_ID)
                    .appendPath(kidId).build();
        }

        public static Uri buildVoiceMailUriFromVoiceId(String voId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_VOICE_ID)
                    .appendPath(voId).build();
        }

        public static Uri buildVoiceMailUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * This and getKidIdFromUri both read segment 2, so which one applies depends on whether
         * segment 1 is "voice" or "kid"; the caller has to check that label first.
         */
        public static String getVoiceIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getKidIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Reads segment 1, which holds the number from buildVoiceMailUri, e.g. voice_mail/42 gives
         * "42"; on a labelled URI it would return "kid" or "voice" instead.
         */
        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Columns of the location table, one row per position reading with a time; URIs address a kid
     * as location/kid_id/<kidId>, optionally with a start and end time window.
     */
    public static final class LocationEntry implements BaseColumns {

        public LocationEntry(){}

        public static final String COLUMN_KID_ID = "kid_id";
        public static final String COLUMN_LOCATION_LAT = "lat";
        public static final String COLUMN_LOCATION_LNG = "lng";
        public static final String COLUMN_LOCATION_DESC = "desc";
        public static final String COLUMN_LOCATION_TIME = "time";

        public static final String TABLE_NAME = "location";

        public static final String START_TIME_KEY = "start_time";
        public static final String END_TIME_KEY = "end_time";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Writes the literal "kid_id" as segment 1 and the id as segment 2, which is the index
         * getKidId reads.
         */
        public static Uri buildLocationWithKid(String kidId) {
            return CONTENT_URI.buildUpon().appendPath(COLUMN_KID_ID)
                    .appendPath(kidId)
                    .build();
        }

        /**
         * Kid "k9" with start "a" and end "b" gives
         * .../location/kid_id/k9?start_time=a&end_time=b; the query string does not shift the kid
         * id away from segment 2.
         */
        public static Uri buildLocationWithKidAndStartEndDate(String kidId, String start_time, String end_time) {
            Uri kidLocationUri = CONTENT_URI.buildUpon().appendPath(COLUMN_KID_ID)
                    .appendPath(kidId).appendQueryParameter(START_TIME_KEY, start_time)
                    .appendQueryParameter(END_TIME_KEY, end_time)
                    .build();
            return kidLocationUri;
        }

        public static String getKidId(Uri uri){
            return uri.getPathSegments().get(2);
        }

        /**
         * Same rule as StatusEntry: an absent or empty parameter yields the literal "no_time".
         */
        public static String getStartDateFromUri(Uri uri) {
            String startTime = uri.getQueryParameter(START_TIME_KEY);
            if (startTime != null && startTime.length() > 0) {
                return startTime;
            } else {
                return "no_time";
            }
        }

        public static String getEndDateFromUri(Uri uri) {
            String endTime = uri.getQueryParameter(END_TIME_KEY);
            if (endTime != null && endTime.length() > 0) {
                return endTime;
            } else {
                return "no_time";
            }
        }

        public static Uri buildLocationUri(long locationId) {
            return ContentUris.withAppendedId(CONTENT_URI, locationId);
        }

    }


    /**
     * Columns of a per-kid key/value store; the kid id goes in the path and the setting key
     * travels as a query parameter whose name equals the key column.
     */
    public static final class LocalSettingEntry implements BaseColumns {

        public LocalSettingEntry(){}
        public static final String COLUMN_KID_ID = "kid_id";
        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_VALUE = "value";

        public static final String TABLE_NAME = "local_settings";


        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                        "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY +
                        "/" + TABLE_NAME;

        public static final Uri CONTENT_URI =
                KidWatchDataContract.BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUriFromKidId(String kidId) {
            return CONTENT_URI.buildUpon().appendPath(kidId)
                    .build();
        }

        /**
         * For kid "k9" and key "volume" this gives .../local_settings/k9?key=volume; the query
         * string is not part of the path, so getKidId still returns "k9".
         */
        public static Uri buildUriFromKidIdAndKey(String kidId,String key) {
            return CONTENT_URI.buildUpon().appendPath(kidId).appendQueryParameter(COLUMN_KEY,key)
                    .build();
        }

        /**
         * Takes the last path segment, which is the kid id for URIs from both builders in this
         * class.
         */
        public static String getKidId(Uri uri){
            return uri.getLastPathSegment();
        }

        /**
         * Uri.getQueryParameter returns null when there is no key parameter, as with a URI from
         * buildUriFromKidId.
         */
        public static String getKey(Uri uri){
            return uri.getQueryParameter(COLUMN_KEY);
        }



    }
}
