/*
 * Serves a notification table through a content provider. Each URI is matched either to the whole
 * table or to one row by a numeric id. Every operation gets its database from the shared
 * SqliteDBHelper and runs the matching query, insert, update or delete. For row URIs, an "id=<n>"
 * filter is ANDed with any selection the caller passes. Before writing, an insert counts the rows,
 * has the table dropped and recreated once there are more than 20, and then notifies observers of
 * the table URI. onCreate must run first, because it sets the dbOpenHelper field that the other
 * methods use.
 */
package com.cyrero.kidswatch.ui.CheckMessage.NotificationDB;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class NotificationProvider extends ContentProvider {
    public static final String PACKAGE = "com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationProvider";  
    public static final String AUTHORITY = "com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationProvider";
    public static final String TABLE = "provider_notification_table";
    /**
     * This table-level URI maps to Provider_NotificationTables in MATCHER; appending "/<number>"
     * gives a row URI that maps to Provider_NotificationTable.
     */
    public static final String URL = "content://" + AUTHORITY + "/" + TABLE;
    public static final Uri CONTENT_URI = Uri.parse(URL);

    /**
     * These are the column names of the table. BaseColumns adds _ID and _COUNT, but every id
     * filter in this provider uses the "id" column.
     */
    public static final class NotificationColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + NotificationProvider.PACKAGE + "/" + "programmers");
        /** Table name */
        public static final String NOTIFICATION_TABLE_NAME = TABLE;
        /** Manipulated columns */
        public static final String NOTIFICATION_ID = "id";
        public static final String NOTIFICATION_TYPE = "type";
        public static final String NOTIFICATION_TIME = "time";
        public static final String NOTIFICATION_STATUS = "status";
        public static final String NOTIFICATION_INFORM_ID = "inform_id";
        public static final String NOTIFICATION_TITLE = "title";
        public static final String NOTIFICATION_TEXT = "text";
        public static final String NOTIFICATION_IS_READ = "isread";
    }
    
    /**
     * The "#" pattern matches only a numeric last segment. Any other URI, such as
     * ".../provider_notification_table/abc", returns NO_MATCH and ends in the
     * IllegalArgumentException of the default branches.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int Provider_NotificationTables = 1;
    private static final int Provider_NotificationTable = 2;
    private SqliteDBHelper dbOpenHelper;
    
    static {
        MATCHER.addURI(AUTHORITY, TABLE, Provider_NotificationTables);
        MATCHER.addURI(AUTHORITY, TABLE + "/#", Provider_NotificationTable);
    }
    
    @Override
    public boolean onCreate() {
        // getInstance hands this provider and TokenProvider the same helper, so both read and
        // write one database file.
        this.dbOpenHelper = SqliteDBHelper.getInstance(getContext());
        return false;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (MATCHER.match(uri)) {
        case Provider_NotificationTables:
            // The caller's selection is passed through unchanged, so a null selection returns
            // every row.
            cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case Provider_NotificationTable:
            // parseId reads the last path segment as a number, so
            // ".../provider_notification_table/7" gives 7.
            long id = ContentUris.parseId(uri);
            // The id is written into the SQL as a number, so placeholders in the caller's
            // selection still line up with selectionArgs. With selection "isread=?" and a URI
            // ending in /7, the filter becomes "(isread=?) and id=7".
            String where = NotificationColumns.NOTIFICATION_ID + "=" + id;
            if (selection != null && !"".equals(selection)) {
                where = "(" + selection + ") and " + where;
            }
            cursor = db.query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        return cursor;
    }
    
    @Override
    public String getType(Uri uri) {
        // Both URI kinds map to the same type string.
        String type = null;
        switch (MATCHER.match(uri)) {
        case Provider_NotificationTables:
            type = "com.cyrero.kidswatch.ui.CheckMessage.NotificationDB/NotificationTable";
            break;
        case Provider_NotificationTable:
            type = "com.cyrero.kidswatch.ui.CheckMessage.NotificationDB/NotificationTable";
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        return type;
    }
    
    /**
     * The query yields one row per row in the table, and each carries the same last_insert_rowid()
     * value for this connection; only the first is read. On an empty table no row comes back and
     * -1 is returned.
     */
    public synchronized int getLastID() {
        Cursor c = this.dbOpenHelper.getReadableDatabase().rawQuery("select last_insert_rowid() from " + NotificationColumns.NOTIFICATION_TABLE_NAME, null);
        int result = -1;
        if (c.moveToFirst()) {
            result = c.getInt(0);
            Log.v("lastId", "" + result);
        }
        c.close();
        return result;
    }

    /**
     * The table name is joined straight into the SQL. The count comes from the single row that
     * count(*) returns.
     */
    public synchronized long getCount(SqliteDBHelper help, String TableName) {
        SQLiteDatabase db = help.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from " + TableName, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
    
    /**
     * The drop has to come before the create; the create then starts the table empty.
     */
    public void resetDatabase() {
        DatabaseOperater.getInstance(getContext()).dropTable(TABLE);
        DatabaseOperater.getInstance(getContext()).createNotificationTable();
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        long rowid = 0;
        switch (MATCHER.match(uri)) {
        case Provider_NotificationTables:
            
            // The count is taken before this insert. With 20 rows there is no reset and the table
            // grows to 21. The next insert sees 21, resets, and its row is then the only one.
            long count = getCount(this.dbOpenHelper, TABLE);
            Log.v("insertid", "getCount  = " + count);
            // keep the table small: start over once it holds more than 20 rows
            if (count > 20) {
                resetDatabase();
            }
                
            // Passing "id" as the null-column hack lets an empty ContentValues still insert a row.
            // If the insert fails, db.insert returns -1 and null is returned.
            rowid = db.insert(TABLE, NotificationColumns.NOTIFICATION_ID, values);
            Log.v("insertid", "insert id = " + rowid);
            if (rowid < 0) {
                return null;
            }
            // The new row URI is the caller's table URI plus the rowid, for example
            // ".../provider_notification_table/5".
            Uri insertUri = ContentUris.withAppendedId(uri, rowid);
            // Observers are told about the table URI rather than the new row URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return insertUri;
        default:
            // Row URIs are rejected here, so inserts go only through the table URI.
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        int count = 0;
        switch (MATCHER.match(uri)) {
        case Provider_NotificationTables:
            // With a null selection every row is deleted; the return value is the number of rows
            // removed.
            count = db.delete(TABLE, selection, selectionArgs);
            break;
        case Provider_NotificationTable:
            long id = ContentUris.parseId(uri);
            // The id is built into the filter the same way as in query, so the caller's
            // placeholders still line up with selectionArgs.
            String where = NotificationColumns.NOTIFICATION_ID + "=" + id;
            if (selection != null && !"".equals(selection)) {
                where = "(" + selection + ") and " + where;
            }
            count = db.delete(TABLE, where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        int count = 0;
        switch (MATCHER.match(uri)) {
        case Provider_NotificationTables:
            // The return value is the number of rows changed; a null selection applies values to
            // every row.
            count = db.update(TABLE, values, selection, selectionArgs);
            break;
        case Provider_NotificationTable:
            long id = ContentUris.parseId(uri);
            // The merge gives "(selection) and id=<n>", so a row changes only when it also passes
            // the caller's filter.
            String where = NotificationColumns.NOTIFICATION_ID + "=" + id;
            if (selection != null && !"".equals(selection)) {
                where = "(" + selection + ") and " + where;
            }
            count = db.update(TABLE, values, where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        return count;
    }

}
