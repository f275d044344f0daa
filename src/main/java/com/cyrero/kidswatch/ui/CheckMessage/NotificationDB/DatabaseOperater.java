/*
 * Manages a SQLite store with two tables: provider_notification_table, a queue of received
 * notifications, and newest_token_table, which holds a single token row. checkDatabase creates
 * both tables if missing and then adds any missing columns through isFieldExist and insertColumn.
 * Notifications enter through insertNotificationTable and leave through get_first_notification,
 * which reads and deletes the oldest row. Once ids pass mMaxTableNum, or on an SQL error during a
 * write, resetDatabase drops and recreates both tables. One instance is shared through
 * getInstance, and most methods are synchronized on it.
 */
package com.cyrero.kidswatch.ui.CheckMessage.NotificationDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrero.kidswatch.common.Logger.Logger;

public class DatabaseOperater extends SqliteDBHelper
{
	private final String TAG = "DatabaseOperater";
	private static DatabaseOperater mNotificationCacheTable = null;
	/**
	 * Shared helper from SqliteDBHelper.getInstance; table work goes through its database, with
	 * insert2 as the one method that uses this object's own.
	 */
	private SqliteDBHelper 			mHelper = null;
	/**
	 * Handle taken once in the constructor; the transactions and the notification-table scans use
	 * it directly instead of asking the helper again.
	 */
	private SQLiteDatabase 			mDB = null;
	/**
	 * Insert threshold: once an assigned notification id exceeds 100, both tables are reset.
	 */
	private int 					mMaxTableNum = 100;
	private Logger 					mLog = Logger.getInstance();

	public DatabaseOperater(Context context)
	{
		super(context);
		mHelper = SqliteDBHelper.getInstance(context);
		mDB = mHelper.getReadableDatabase();
		mLog.v(TAG,"DatabaseOperater");
	}

	@Override  
	public void onCreate(SQLiteDatabase db)
	{
		mLog.setTag(TAG);
		mLog.v(TAG,"onCreate");
	}  

	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{  
		// Only the notification table is dropped, and onCreate here only logs, so the table exists
		// again only once createNotificationTable or checkDatabase runs.
		String sql = "DROP TABLE IF EXISTS provider_notification_table";

		db.execSQL(sql);  
		onCreate(db);  
	} 

	public static DatabaseOperater getInstance(Context context)
	{
		// Not synchronized; the context of the first caller is the one kept for as long as the
		// instance lives.
		if(mNotificationCacheTable == null)
		{
			mNotificationCacheTable = new DatabaseOperater(context);
		}
		return mNotificationCacheTable;
	}

	public synchronized boolean deleteDatabase(Context context)
	{
		// Context.deleteDatabase removes the database file with this name and returns false when
		// nothing was deleted.
		return context.deleteDatabase("provider_notification_table");
	}   

	public synchronized boolean isFieldExist(SQLiteDatabase db,String strTable,String strField)
	{
		boolean result = false;
		// Reads the CREATE statement that SQLite keeps for the table in sqlite_master.
		String str = "select sql from sqlite_master where type = 'table' and name = '%s'";
		str = String.format(str, strTable);
		Cursor c = db.rawQuery(str, null);
		String strTableSql = null;
		if (c != null) 
		{
			try
			{
				if (c.moveToFirst()) 
				{
					strTableSql = c.getString(c.getColumnIndex("sql"));
				}
			} 
			catch (Throwable e) 
			{
				if (c != null) 
				{
					c.close();
				}
				// The cursor is closed before rethrowing so a failed read does not leave it open.
				throw e;
			}
		}
		if (c != null) 
		{
			c.close();
		}

		// Presence is a substring search of the CREATE text, not a column-by-column check; a
		// missing table gives no text and so false. SQLite rewrites this text on ALTER TABLE ADD
		// COLUMN, so columns added later are found too.
		if ((strTableSql != null) && (strTableSql.contains(strField))) 
		{
			result = true;
		}
		return result;
	}

	public synchronized void insertColumn(String strTable, String strColoumn, String strType) 
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try 
		{
			String str = "alter table " + strTable + " add " + strColoumn + " " + strType;
			db.execSQL(str);
		} 
		catch (SQLException e) 
		{
			// Failures, such as adding a column that already exists, are logged and swallowed, so
			// the caller gets no result to act on.
			Log.e(TAG, "insertColumn," + e.getMessage()+"getStackTrace ="+e.getStackTrace());
			e.printStackTrace();
		} 
	}

	public synchronized void checkTokenTableField() 
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String tablename = "newest_token_table";
		// Each missing column is added separately, so a table from an older layout is brought up
		// to the current column set without losing its rows.
		if(!isFieldExist(db, tablename, "id"))
		{
			insertColumn(tablename,"id","INTEGER primary key");	
		}
		if(!isFieldExist(db, tablename, "newest_token_is_login"))
		{
			Log.v(TAG,"NEWEST_TOKEN_IS_LOGIN is not exist");
			insertColumn(tablename,"newest_token_is_login","INTEGER");	
		}
		else
		{
			Log.v(TAG,"NEWEST_TOKEN_IS_LOGIN is exist");
		}
		if(!isFieldExist(db, tablename, "current_user_kid"))
		{
			insertColumn(tablename,"current_user_kid","text");	
		}
		if(!isFieldExist(db, tablename, "newest_token_value"))
		{
			insertColumn(tablename,"newest_token_value","text");		
		}
	}   

	public synchronized void checkNotificationTableField() 
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String tablename = "provider_notification_table";
		if(!isFieldExist(db, tablename, "id"))
		{
			insertColumn(tablename,"id","INTEGER primary key autoincrement");	
		}
		if(!isFieldExist(db, tablename, "inform_id"))
		{
			insertColumn(tablename,"inform_id","text unique");			
		}
		if(!isFieldExist(db, tablename, "title"))
		{
			insertColumn(tablename,"title","text");	
		}
		if(!isFieldExist(db, tablename, "type"))
		{
			insertColumn(tablename,"type","text");
		}
		if(!isFieldExist(db, tablename, "text"))
		{
			insertColumn(tablename,"text","text");
		}
		if(!isFieldExist(db, tablename, "status"))
		{
			insertColumn(tablename,"status","text");
		}	
		if(!isFieldExist(db, tablename, "time"))
		{
			insertColumn(tablename,"time","text");
		}	
		if(!isFieldExist(db, tablename, "isread"))
		{
			insertColumn(tablename,"isread","INTEGER");	
		}
	}  
	
	public synchronized void createNotificationTable()
	{
		// Same column set that checkNotificationTableField adds back one by one; a new column has
		// to be added in both places.
		String sql = "CREATE TABLE if not exists provider_notification_table (" 
				+ "id INTEGER primary key autoincrement, " 
				+ "inform_id text unique, " 
				+ "title text, "
				+ "type text, "
				+ "text text, " 
				+ "status text, " 
				+ "time text, "
				+ "isread INTEGER"
				+ ");"; 
		SQLiteDatabase db = mHelper.getReadableDatabase();
		db.execSQL(sql);
	}
	
	public synchronized void createTokenTable()
	{
		// Same column set that checkTokenTableField adds back; the two must change together.
		String sql = "CREATE TABLE if not exists newest_token_table (" 
				+ "id INTEGER primary key, " 
				+ "newest_token_is_login INTEGER, "
				+ "current_user_kid text, "
				+ "newest_token_value text"
				+ ");"; 
	
		SQLiteDatabase db = mHelper.getReadableDatabase();
		db.execSQL(sql);
	}
	
	public synchronized void dropTable()
	{
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS provider_notification_table";
		db.execSQL(sql); 
		
		SQLiteDatabase tokenDB = mHelper.getReadableDatabase();
		String tokenSql = "DROP TABLE IF EXISTS newest_token_table";
		tokenDB.execSQL(tokenSql);
		
	}
	
	public synchronized void dropTable(String strTable)
	{
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "DROP TABLE IF EXISTS "+ strTable ;
		db.execSQL(sql);
	}

	public synchronized  SQLiteDatabase getDatabase()
	{
		return mHelper.getReadableDatabase();
	}

	public synchronized void resetDatabase()
	{
		// Drops and recreates both tables empty. insertNotificationTable and updateNewestToken
		// call this while their own transaction on mDB is still open.
		dropTable();
		createNotificationTable();
		createTokenTable();
	}

	public synchronized void checkDatabase()
	{
		// Creation comes first, so the field checks only have to patch tables that already existed
		// under an older layout.
		createNotificationTable();
		createTokenTable();
		checkNotificationTableField();
		checkTokenTableField();
	}

	public synchronized int getLastID()
	{
		int lastid = -1;
		// last_insert_rowid() is evaluated once per table row, and every row gives the same value,
		// so reading the first row is enough; on an empty table there is no row and -1 is
		// returned.
		Cursor c = mHelper.getReadableDatabase().rawQuery("select last_insert_rowid() from provider_notification_table", 
				null); 
		if(c.moveToFirst())  
		{
			lastid = c.getInt(0);
			Log.v("lastId", lastid+"");
		}
		c.close();
		return lastid;
	}

	public Cursor select() 
	{
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query("provider_notification_table", null, null, null, null, null, null);
		return cursor;
	}  

	public synchronized long insert2(NotificationTable record) 
	{
		// Uses this object's own database rather than the helper's; time and isread are not set
		// and stay null. SQLiteDatabase.insert returns the new rowid, or -1 on failure.
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("inform_id", record.inform_id);
		cv.put("title", record.title);
		cv.put("type", record.type);
		cv.put("text", record.text);
		cv.put("status", record.status);

		long row = db.insert("provider_notification_table", null, cv);
		
		return row;

	}
	
	public synchronized int insertNotificationTable(NotificationTable nt)
	{
    	// A null record returns -1 before any transaction is opened.
    	if(nt == null)
    		return -1;
    	mDB.beginTransaction();
    
    	int newID = -1;

        try 
        {
            // 列名写明，isread 列保持为空
            mDB.execSQL("INSERT INTO provider_notification_table" 
    				 + " (id,inform_id,title,type,text,status,time) VALUES(null,?,?,?,?,?,?)", 
                    new Object[] 
                   { 
        	    		nt.inform_id,
						nt.title,
						nt.type,
						nt.text,
						nt.status,
						nt.time
                   }); 
            
            // Passing null for id lets SQLite assign it, and that value is read back here.
            // Example: the 101st row gets id 101, which is above mMaxTableNum, so both tables are
            // recreated empty and 101 is still returned.
            newID = getLastID();
            if(newID > mMaxTableNum)
            {
               	resetDatabase();
            }         
            // Commits the insert, or the reset when the threshold was passed.
            mDB.setTransactionSuccessful(); 
        }
        catch (SQLException e) 
        {
        	mLog.e(TAG,"insertNotificationTable error,"+e.getMessage());  
        	// Any SQL error wipes and recreates both tables, including the token row, and the
        	// caller receives -1.
        	resetDatabase();  
        	newID = -1;
        }
        finally 
        {
        	// When setTransactionSuccessful has not run, endTransaction rolls the transaction
        	// back.
        	mDB.endTransaction();// 处理完成  	
        }
        return newID;
	}

	public synchronized long getCount(String tableName)
	{
		String sql = "select count(*) from "+tableName; 
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null); 
		// count(*) always yields exactly one row, so moveToFirst needs no check.
		cursor.moveToFirst();  
		long count = cursor.getLong(0);
		cursor.close();
		return count; 
	}
	
	public synchronized void deleteID(int delID)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
    	String whereClause = "id = ?";  
    	String[] whereArgs = { Integer.toString(delID) };  
        db.delete("provider_notification_table", whereClause, whereArgs);		
	}
	
	public synchronized void deleteInformId(String InformId)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
    	String whereClause = "inform_id = ?";  
    	String[] whereArgs = { InformId };  
        db.delete("provider_notification_table", whereClause, whereArgs);
	}
	
	/**
	 * Always writes the row keyed 0, so at most one token row is kept; the login flag and kid are
	 * left as they are. Returns 0 on success.
	 * On SQLException both tables are reset and -1 is returned.
	 */
	public synchronized  int updateNewestToken(int loginID, String newestToken)
	{
		int newID = 0;
    	mDB.beginTransaction();
        try 
        {
            // Creates row 0 only when it is absent, so the UPDATE below always has a row to change
            // and repeated calls never add a second one.
            mDB.execSQL("INSERT OR IGNORE INTO newest_token_table (id) VALUES(?)", new Object[] { newID });
            mDB.execSQL("UPDATE newest_token_table SET newest_token_value=? WHERE id=?",
                    new Object[] { newestToken, newID });
            mDB.setTransactionSuccessful(); 
        }
        catch (SQLException e) 
        {
        	mLog.e(TAG,"insertNewestTable error,"+e.getMessage());  
        	resetDatabase();  
        	newID = -1;
        }
        finally 
        {
        	mDB.endTransaction();	
        }
        return newID;
	}
	
	public synchronized boolean isInformIdExist(String inform_id, String timestamp)
	{
		// Stays true when either argument is null or there is no cursor, because the scan is then
		// skipped.
		boolean isExist=true;
		// Only the 100 lowest ids are compared, which matches the reset threshold used by
		// insertNotificationTable.
		String sql="SELECT * FROM provider_notification_table ORDER BY ID ASC LIMIT 100";			    
		Cursor cursor = mDB.rawQuery(sql, null);
		if(inform_id != null && timestamp != null && cursor != null)
		{
			while(cursor.moveToNext()) 
			{
				String InformId=cursor.getString(cursor.getColumnIndex("inform_id"));
				String TimeStamp = cursor.getString(cursor.getColumnIndex("time"));

				Log.v("inform", "input InformId = " + inform_id);
				Log.v("inform", "sql InformId = " + InformId);

				// A match on either the inform id or the timestamp counts as existing.
				if (inform_id.equals(InformId) || timestamp.equals(TimeStamp))
				{
					cursor.close();
					return  isExist;
				}
			}
			isExist=false;
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return  isExist;
	}

	// 检查指定数据表中是否存在表示列的栏位
	private boolean checkColumnExist(SQLiteDatabase db, String tableName,
			String columnName) 
	{
		boolean result = false;
		Cursor cursor = null;
		try{
			// LIMIT 0 returns the column layout with no rows; a missing table throws, which is
			// caught here and gives false.
			cursor = db.rawQuery("SELECT * FROM "+tableName+" LIMIT 0", null);
			result = cursor != null && cursor.getColumnIndex(columnName) != -1;
		}catch (Exception e){
			Log.e(TAG,"checkColumnExists1..." + e.getMessage());
		}finally{
			if(null != cursor && !cursor.isClosed()){
				cursor.close();
			}             
		}

		return result;
	}
	
	public synchronized NotificationTable get_first_notification()
	{
		NotificationTable token = new NotificationTable();
		// Only the first row is used: the loop breaks after copying it, so this pops the oldest
		// notification by id.
		String sql="SELECT * FROM provider_notification_table ORDER BY ID ASC LIMIT 3";			    
		Cursor cursor = mDB.rawQuery(sql, null);
		if(cursor == null)
		{
			token = null;
		}
		else
		{
			while(cursor.moveToNext()) 
			{	
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				token.inform_id = cursor.getString(cursor.getColumnIndex("inform_id"));
				token.title = cursor.getString(cursor.getColumnIndex("title"));
				token.text = cursor.getString(cursor.getColumnIndex("text"));
				token.type = cursor.getString(cursor.getColumnIndex("type"));
				token.status = cursor.getString(cursor.getColumnIndex("status"));
				token.time = cursor.getString(cursor.getColumnIndex("time"));
				// The row is deleted as soon as it is read, so each notification is handed out
				// once; the id and isread values are not copied into the result.
				deleteID(id);
				break;
			}
			cursor.close();
		}
		// With an empty table, the freshly constructed object is returned unchanged rather than
		// null.
		return token;
	}
}
