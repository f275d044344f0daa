/*
 * Serves a token table through a content provider whose authority is the PACKAGE string, on the
 * same database that NotificationProvider uses. query, update and delete take either the table URI
 * or a row URI ending in a number; insert takes only the table URI. updateNewestToken does not use
 * URIs and writes the token straight into a fixed row inside a transaction. onCreate sets
 * dbOpenHelper and must run before the other methods.
 */
package com.cyrero.kidswatch.ui.CheckMessage.NotificationDB;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class TokenProvider extends ContentProvider {
    public static final String PACKAGE = "com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.TokenProvider";
    public static final String TABLE = "newest_token_table";
    /**
     * PACKAGE is the authority both here and in MATCHER, so this URI maps to TOKENS and
     * ".../newest_token_table/<n>" maps to TOKEN.
     */
    public static final String URL = "content://" + PACKAGE + "/" + TABLE;
    public static final Uri CONTENT_URI = Uri.parse(URL);

    public static final class TokenColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + TokenProvider.PACKAGE + "/programmers");
        public static final String NEWEST_TOKEN_TABLE_NAME = TABLE;
        public static final String NEWEST_TOKEN_ID = "id";
        public static final String NEWEST_TOKEN_VALUE = "newest_token_value";
        public static final String NEWEST_TOKEN_IS_LOGIN = "newest_token_is_login";
        public static final String CURRENT_USER_KID = "current_user_kid";
    }

    private static final int TOKENS = 1;
    private static final int TOKEN = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int USER_IDS = 2;
    private static final int USER_ID = 1;
    private SqliteDBHelper dbOpenHelper;
    static {
        MATCHER.addURI(PACKAGE, TABLE, TOKENS);
        MATCHER.addURI(PACKAGE, TABLE + "/#", TOKEN);
    }
    
    @Override
    public boolean onCreate() {
        this.dbOpenHelper = SqliteDBHelper.getInstance(getContext());
        return false;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (MATCHER.match(uri)) {
        case TOKENS:
            cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TOKEN:
            long id = ContentUris.parseId(uri);
            // With selection "newest_token_is_login=?" and a URI ending in /3, the filter becomes
            // "(newest_token_is_login=?) and id=3", and the caller's argument still fills the
            // placeholder.
            String where = TokenColumns.NEWEST_TOKEN_ID + "=" + id;
            if (selection != null && !"".equals(selection)) {
                where = "(" + selection + ") and " + where;
            }
            cursor = db.query(TABLE, projection, where, selectionArgs, null, null ,sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }

        return cursor;
    }
    
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (MATCHER.match(uri)) {
        case TOKENS:
            // The table URI reports a cursor directory type and the row URI reports a single-item
            // type.
            type = "vnd.android.cursor.dir/person";
            break;
        case TOKEN:
            type = "vnd.android.cursor.item/person";
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        return type;
    }
    
    /**
     * Returns 0 when both statements succeed and -1 when an SQLException is caught.
     */
    public synchronized int updateNewestToken(int id, String token){
        int result = 0;
        SQLiteDatabase db=dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // the newest token is always stored under row 0
            db.execSQL("INSERT OR IGNORE INTO " + TokenColumns.NEWEST_TOKEN_TABLE_NAME + " (id) VALUES(?)", new Object[]{0});
            db.execSQL("UPDATE " + TokenColumns.NEWEST_TOKEN_TABLE_NAME + " SET newest_token_value=? WHERE id=?", new Object[]{token, 0});
            // The transaction is marked successful only after both statements succeed. Without
            // this mark, endTransaction rolls both of them back.
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            Log.e("token", "insertNewestTable error,"+e.getMessage());
            // The finally block still runs after this return, and since the transaction was not
            // marked successful, endTransaction undoes any part that was applied.
            return -1;
        }
        finally {
            db.endTransaction();
        }
        return result;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        long rowid = 0;
        Uri insertUri;
        switch (MATCHER.match(uri)) {
        case TOKENS:
            // Passing NEWEST_TOKEN_VALUE as the null-column hack lets empty values still insert a
            // row. A failed insert returns -1, and then null.
            rowid = db.insert(TABLE, TokenColumns.NEWEST_TOKEN_VALUE, values);
            if (rowid < 0) {
                return null;
            }
            // Observers are notified of the table URI, and the caller gets back the row URI built
            // from the new rowid.
            insertUri = ContentUris.withAppendedId(uri, rowid);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        default:
            // Row URIs are rejected here; a TOKEN URI lands in this branch.
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        int count = 0;
        switch (MATCHER.match(uri)) {
        case TOKENS:
            // With a null selection every token row is deleted; the count of removed rows is
            // returned.
            count = db.delete(TABLE, selection, selectionArgs);
            break;
        case TOKEN:
            long id = ContentUris.parseId(uri);
            String where = TokenColumns.NEWEST_TOKEN_ID + "=" + id;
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
        case TOKENS:
            // With a null selection every row is updated; the return value is the number of rows
            // changed.
            count = db.update(TABLE, values, selection, selectionArgs);
            break;
        case TOKEN:
            long id = ContentUris.parseId(uri);
            String where = TokenColumns.NEWEST_TOKEN_ID + "=" + id;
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
