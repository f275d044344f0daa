/*
 * Opens the SQLite file kidswatch_cn.db at version 1 and shares one helper with both providers
 * through getInstance. onCreate only writes a log line, so this class never creates the tables.
 */
package com.cyrero.kidswatch.ui.CheckMessage.NotificationDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqliteDBHelper extends SQLiteOpenHelper {
    
    public static final String TAG = "SqliteDBHelper";
    private static final String DATABASE_NAME = "kidswatch_cn.db";
    private static final int DATABASE_VERSION = 1;
    private static SqliteDBHelper mhelp = null;
    private Context mContext = null;
    
    public SqliteDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }
    
    /**
     * The first call builds the helper and keeps that call's context; later calls return the
     * cached helper and ignore their argument.
     */
    public static SqliteDBHelper getInstance(Context context) {
        if(mhelp == null) {
            mhelp = new SqliteDBHelper(context);
        }
        return mhelp;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) { 
        Log.v(TAG, "onCreate");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        // Only the notification table is dropped; the token table is left as it is.
        sql = "DROP TABLE IF EXISTS " + NotificationProvider.NotificationColumns.NOTIFICATION_TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
        Log.v(TAG, "onUpgrade");
    }
    
}
