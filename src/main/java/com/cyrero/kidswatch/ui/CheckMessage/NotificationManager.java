/*
 * Keeps one shared manager that pulls unread messages from the server, shows each new one as a
 * system notification, stores it in a local SQLite table reached through content providers, and
 * then asks the server to delete it. getInstance stores the context and builds the single
 * instance. Its constructor calls init, which sets up a shared Notification.Builder, registers a
 * channel on O and later, checks the database and starts a background thread that restarts two
 * check services every 15 seconds. getUnreadInformation reads the token and kid id that
 * setNewestToken saved in row 0 of the token table, fetches the message list and handles only its
 * first item. The remaining methods look up rows in the notification table to find them, mark them
 * read or delete them, and read or write that single token row.
 */
package com.cyrero.kidswatch.ui.CheckMessage;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.Logger.Logger;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteInformationRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUnreadInformationResponse;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.DatabaseOperater;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationProvider;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationTable;
import com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.TokenProvider;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;
import com.cyrero.kidswatch.ui.Settings.SettingsActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationManager{
	
    //Notification Intent
    public static final String MESSAGE_ACTION = "com.cyrero.kidswatch.ui.CheckMessage.NotificationManager.NotificationClickReceiver";
    
    /**
     * Full class name that isServiceWorked compares against the running services; if it did not
     * match the CheckMessageServiceOne class, checkService1 would find no match and call
     * startService on every pass.
     */
    public static final String CHECK_MESSAGE_SERVICE_ONE = "com.cyrero.kidswatch.ui.CheckMessage.CheckMessageServiceOne";
    
    public static final String CHECK_MESSAGE_SERVICE_TWO = "com.cyrero.kidswatch.ui.CheckMessage.CheckMessageServiceTwo";

    //BaseActivity Intent
    public static final String BASE_ACTIVITY_MESSAGE_ACTION = "com.cyrero.kidswatch.ui.BaseActivity.MessageReceiver";

    private final static String TAG = "NotificationManager";

	/**
	 * One builder is reused by every notification, and NativeTabNotificationsActivity overwrites
	 * its title, text, time and content intent before each notify, so building calls must not
	 * interleave; that method is synchronized on the instance.
	 */
	private static Notification.Builder notification_builder = null;
    /**
     * Replaced by every getInstance call, so all content provider, broadcast and service calls use
     * whichever context was passed last.
     */
    private static Context mContext = null;
    private static NotificationManager mNotificationManager = null;
    /**
     * Set and cleared only through lock and unlock and read only by islock; no method in this
     * class waits on it.
     */
    private static volatile boolean mMutexLock = false;
    /**
     * Held around simulateMessage's check-then-insert sequence so two test inserts cannot both
     * pass the existence check.
     */
    private static Lock mLock= new ReentrantLock();
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mEditor;
    /**
     * Key constants for the SharedPreferences file opened in the constructor; of the two token
     * keys, only KEY_ORIGINAL_TOKEN is written in this class.
     */
    public static final String KEY_PREFERENCE_FILE="NotificationToken";
    public static final String KEY_ORIGINAL_TOKEN="mOriginalToken";
    public static final String KEY_NEWEST_TOKE="mNewestToken";
    /**
     * Set at the end of init; until then setNewestToken returns -1 and getNewestTokenLoginStatus
     * returns false.
     */
    private boolean isInit = false;
    Logger mLog = Logger.getInstance();
    /**
     * Pause between service checks in ThreadCheckSerivce, in milliseconds: 15 * 1000 = 15000, or
     * 15 seconds.
     */
    private static final int delayTime = 15 * 1000;
    private static String nAccessToken = "";
   
    /**
     * A non-null context is not stored here because getInstance has already put it in mContext
     * before calling this constructor.
     */
    NotificationManager(Context context){
    	
        if (context == null)
    		mContext = KidsWatchApp.getInstance().getApplicationContext();
    	
    	// Running init first means the builder, channel, service thread and database check all
    	// exist once the constructor returns.
    	init();

    	mLog.setTag(TAG);
    	// MODE_MULTI_PROCESS asks the platform to reload the file when another process has written
    	// to it.
    	mPreference = mContext.getSharedPreferences(KEY_PREFERENCE_FILE,mContext.MODE_MULTI_PROCESS);
    	mEditor = mPreference.edit();
    }
    
    public void saveOriginalToken(String token){
    	// commit writes synchronously, and its boolean success result is not checked.
    	mEditor.putString(KEY_ORIGINAL_TOKEN, token).commit();
    }
    
    public void lock(){
    	mMutexLock = true;
    }
    
    public void unlock(){
    	mMutexLock = false;
    }
    
    public boolean islock(){
    	return mMutexLock;
    }


    public void destroy(){

    }
    
    /**
     * Overwrites mContext on every call, even when the instance already exists, so later work uses
     * the newest context passed in.
     */
    public static NotificationManager getInstance(Context context)
    {
    	mContext = context;
    	if (mNotificationManager == null) {
    		mNotificationManager = new NotificationManager(context);
    	}
    	return mNotificationManager;
    }

	/**
	 * The isInit guard turns every call after the first into an immediate return, which lets
	 * NativeTabNotificationsActivity and notification call it before each use.
	 */
	public void init() {

    	if (isInit) {
    		return;
    	}

    	if (mContext == null) {
    		mContext = KidsWatchApp.getInstance().getApplicationContext();
    	}
        notification_builder =new Notification.Builder(mContext);
        //set the notification icon
        notification_builder.setSmallIcon(R.drawable.notification);
        //set auto cancel when PendingIntent fired
        notification_builder.setAutoCancel(true);
        // Placeholder title; NativeTabNotificationsActivity replaces it before each notify.
        notification_builder.setContentTitle("NotificationService");

        //set Notification mDefaults
        notification_builder.setDefaults(Notification.DEFAULT_ALL);
        // From O on, a notification is shown only on a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    mContext.getPackageName(), mContext.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT));
            // The channel id is the package name, matching the channel created just above, so
            // notifications built here land on that channel.
            notification_builder.setChannelId(mContext.getPackageName());
        }
        //start the thread that keeps the check services running
        ThreadCheckSerivce();
        // Runs after the service thread has started, so the services may already be running while
        // the database is checked.
        DatabaseOperater.getInstance(mContext).checkDatabase();
        mLog.v(TAG, "NotificationManager init");
        // Set last: if any step above throws, the next call repeats the whole setup, including
        // starting another check thread.
        isInit = true;
	}

	/**
     * show the message in the native notifications panel,
     * clicking it opens KidListActivity
     */
    public synchronized void NativeTabNotificationsActivity( String title,String msg,String time) {
    	// A no-op after the first init; it ensures the shared builder exists before it is used
    	// below.
    	NotificationManager.getInstance(mContext).init();
        Intent mIntent = new Intent(mContext, KidListActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//add it for jumping from other activity
        // Request code 0 and an identical intent mean every notification gets the same
        // PendingIntent to KidListActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, 0);

        notification_builder.setContentIntent(pendingIntent);
        //set Notification title msg
        notification_builder.setContentTitle(title);
        //set Notification msg text for expand
        notification_builder.setContentText(msg);
        if (time == null || time.equals("")) {
            //set Notification when
            notification_builder.setWhen(System.currentTimeMillis());//set when time for show message in panel
        }
        else{
            // time is seconds since the epoch and setWhen takes milliseconds, so "1476256832"
            // becomes 1476256832000.
            notification_builder.setWhen(Long.valueOf(time) * 1000);
        }

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The time string is both the display time and the notification id, so a given time must
        // be a decimal number of seconds that fits in an int; a missing time uses the current
        // seconds, as setWhen above does. A later notify with the same title and time replaces
        // the earlier entry instead of adding one.
        int Id = (time == null || time.equals("")) ? (int) (System.currentTimeMillis() / 1000) : Integer.valueOf(time);
        // getNotification builds from whatever the shared builder holds at this moment, which is
        // why the builder must be set up fully before this call.
        notificationManager.notify(title,Id,notification_builder.getNotification());

   }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because mContext may be an application context rather
     * than an activity; SettingsActivity receives INTENT_ToFragment = "POWER_SAVE".
     */
    private void intentToSavePower() {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_ToFragment", "POWER_SAVE");
        mContext.startActivity(intent);
    }

    /**
     * Integer.MAX_VALUE removes any limit on the running-service list; each entry's class name is
     * compared exactly with serviceName, and an empty list gives false.
     */
    public static  boolean isServiceWorked(Context mContext,String serviceName) {
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) ((ActivityManager)mContext.getSystemService(mContext.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString()
                    .equals(serviceName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Starts CheckMessageServiceOne only when isServiceWorked does not find it among the running
     * services; checkService2 does the same for the second service.
     */
    public void checkService1(){
        boolean startService = isServiceWorked(mContext, CHECK_MESSAGE_SERVICE_ONE);
        if (startService != true){
            Intent mIntent = new Intent(mContext, CheckMessageServiceOne.class);
            mContext.startService(mIntent);
            Log.e(TAG,"Start ServiceOne");
        }
    }
    public void checkService2(){
        boolean startService = isServiceWorked(mContext, CHECK_MESSAGE_SERVICE_TWO);
        if (startService != true){
            Intent mIntent = new Intent(mContext, CheckMessageServiceTwo.class);
            mContext.startService(mIntent);
            Log.e(TAG,"Start ServiceTwo");
        }
    }
    /**
     * The thread loops for the life of the process: check both services, sleep 15 s, repeat. An
     * interrupt only cuts one sleep short, and the isInit guard in init keeps this to one thread
     * per instance.
     */
    private void ThreadCheckSerivce(){
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                while(true){
                    Log.v(TAG,"ThreadCheckService");
                    checkService1();
                    checkService2();

                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        thread.start();
    }
    private void notification(String type,String title,String content,String status,String time){

        // Makes sure init has run before posting through NativeTabNotificationsActivity with the
        // title, content and time.
        getInstance(mContext).init();
        NativeTabNotificationsActivity(title,content,time);
    }
    /**
     * Sends an implicit broadcast with action BASE_ACTIVITY_MESSAGE_ACTION and the extras type,
     * title, text and status; despite the method's name, it makes no database access.
     */
    public void notificationCheckDB(String type,String title,String content,String status,String time) {
        //broadcast the message to BaseActivity
        Intent intent = new Intent();
        intent.setAction(BASE_ACTIVITY_MESSAGE_ACTION);
        intent.putExtra("type",type);
    	intent.putExtra("title",title);
    	intent.putExtra("text",content);
    	intent.putExtra("status",status);
        mContext.sendBroadcast(intent);

    }

	/**
	 * insert a test message into database
	 */
    public synchronized void simulateMessage(){
        mLock.lock();
    	try{
    		DatabaseOperater nTable = DatabaseOperater.getInstance(mContext);
	    	NotificationTable notification = new NotificationTable();
	    	notification.inform_id = "inform_id";
	    	notification.title = "title";
	    	notification.type = "type";
	    	notification.text = "text";
	    	notification.status = "in";
	    	
	    	// Returns early without notifying when a matching row already exists; the finally
	    	// block still releases mLock on this path.
	    	if (DatabaseOperater.getInstance(mContext).isInformIdExist(notification.inform_id,notification.time)){
	    		return;
	    	}
	    	notification("type","title","text","in","1476256832");
	    	Log.v("inform","inform_id = "+notification.inform_id+"isExist = "+"false");
	    	// A negative result from insertNotificationTable triggers one retry, and the retry's
	    	// result is not checked.
	    	if(nTable.insertNotificationTable(notification) < 0)
	    	{
	    		nTable.insertNotificationTable(notification);
	    	}
	    	
	    	// Uses the same fixed test time as the notification call above, 1476256832 seconds.
	    	notificationCheckDB("type","title","text","in","1476256832");
    	}finally{
    		mLock.unlock();
    	}
    	
    }

	public void resetDatabase() {
		DatabaseOperater.getInstance(mContext).resetDatabase();
	}

	/**
	 * get the latest message of the database
	 */
	public NotificationTable get_notification(){
		// An empty table leaves this object unset, so callers get an empty NotificationTable
		// rather than null.
		NotificationTable notification = new NotificationTable();
	    //call query func and return the Cursor
		ContentResolver rs = mContext.getContentResolver();
	    Uri uri = NotificationProvider.CONTENT_URI;
	    Cursor cursor = rs.query(uri, null, null, null,null );
	    // moveToLast reads the last row in the provider's default order.
	    if (cursor.moveToLast()) {//only read the last raw
	    	notification.setInform_id(cursor.getString(cursor.getColumnIndex("inform_id")));
	    	notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
	    	notification.setType(cursor.getString(cursor.getColumnIndex("type")));
	    	notification.setText(cursor.getString(cursor.getColumnIndex("text")));
	    	notification.setStatus(cursor.getString(cursor.getColumnIndex("status")));
	    	notification.setTime(cursor.getString(cursor.getColumnIndex("time")));
	    }
	    cursor.close();
	    return notification;
	  }
	
	/**
	 * insert the NotificationTable into the sqlite database
	 * @param notificationTable
	 * @return result, -1 means inserting failed,otherwise insert successfully
	 */
	private int insertNotification(NotificationTable notificationTable){
		int result = 0;
		Uri dbUri = NotificationProvider.CONTENT_URI;
		ContentValues values = new ContentValues();

		values.put("inform_id", notificationTable.getInform_id());
		values.put("title", notificationTable.getTitle());
		values.put("type", notificationTable.getType());
		values.put("text", notificationTable.getText());
		values.put("status", notificationTable.getStatus());
		values.put("time", notificationTable.getTime());

		// A null Uri from insert counts as failure: the result becomes -1 and the whole database
		// is reset through DatabaseOperater. getUnreadInformation retries the insert once whenever
		// the result is not 0.
		Uri url = mContext.getContentResolver().insert(dbUri, values);
		if (url == null) {
			result = -1;
	        DatabaseOperater.getInstance(mContext).resetDatabase();
		}
		
		return result;
	}

	/**
     * judge from the sqlite database to see if inform_id exist
     * if exist, return true, otherwise return false
     * @param inform_id
     * @param timestamp
     * @return result, true means inform exist ,false means inform not exist
     */
	public boolean isNotificationExist(String inform_id,String timestamp)
	{
		boolean isNotificationExist  = false;
	    //call query func and return the Cursor
		ContentResolver rs = mContext.getContentResolver();
	    Uri uri = NotificationProvider.CONTENT_URI;
	    // Null arguments and a failed query both count as existing, so getUnreadInformation treats
	    // such an item as already handled and only asks the server to delete it.
	    if (inform_id == null || timestamp == null) {
			return true;
		}
	    Cursor cursor = rs.query(uri, null, null, null,null );
	    if (cursor == null) {
			return isNotificationExist = true;
		}

		while(cursor.moveToNext()){
	    	String InformId = cursor.getString(cursor.getColumnIndex("inform_id"));
	    	String TimeStamp = cursor.getString(cursor.getColumnIndex("time"));
			Log.v("inform", "input InformId = " + inform_id);
			Log.v("inform", "sql InformId = " + InformId);
	    	// A match on either field is enough. Example: if a stored row has time "1476256832"
	    	// and an incoming message with id "b" has the same time, the result is true even
	    	// though no row has id "b".
	    	if (inform_id.equals(InformId) || TimeStamp.equals(timestamp)){
	    		isNotificationExist = true;
	    		break;
	    	}
	    }
		cursor.close();

		return isNotificationExist;
	}

	/**
     * judge from the sqlite database
     * return if the message have been read locally(true) or not(false)
     * @param inform_id
     * @return isAllReadResult,1 means have been read locally,0 means not read locally,-1 means not found
     */
	public synchronized int isAllRead(String inform_id)
	{
		// The result is -1 when inform_id is null, the query fails or no row has that id;
		// otherwise it is the isread value of the first matching row.
		int isAllReadResult  = -1;
	    //call query func and return the Cursor
		ContentResolver rs = mContext.getContentResolver();
	    Uri uri = NotificationProvider.CONTENT_URI;
	    if (inform_id == null) {
			return isAllReadResult;
		}
	    Cursor cursor = rs.query(uri, null, null, null,null );
	    if (cursor == null) {
			return isAllReadResult;
		}
	    
	    while(cursor.moveToNext()){
	    	String InformId = cursor.getString(cursor.getColumnIndex("inform_id"));
	    	int isRead = cursor.getInt(cursor.getColumnIndex("isread"));
			Log.v(TAG, "isAllRead input InformId = " + inform_id);
			Log.v(TAG, "isAllRead db InformId = " + InformId);
	    	if (inform_id.equals(InformId)){
	    		isAllReadResult = isRead;
	    		break;
	    	}
	    }
		cursor.close();

		return isAllReadResult;
	}

	/**
     * judge from the sqlite database to see if inform_id exist
     * if exist, return the id = table[id], otherwise return -1
     * @param inform_id
     * @return id, -1 means inform_id don't exist
     */
	public int getIdByInformID(String inform_id)
	{
		int id  = -1;
	    //call query func and return the Cursor
		ContentResolver rs = mContext.getContentResolver();
	    Uri uri = NotificationProvider.CONTENT_URI;

	    Cursor cursor = rs.query(uri, null, null, null,null );
	    if (cursor == null) {
			return id;
		}
	    // Scans rows in provider order and returns the id of the first row whose inform_id equals
	    // the argument; id is reassigned on each row, so the final return of -1 is what reports
	    // "not found".
	    while (cursor.moveToNext()) {
	    	String InformId = cursor.getString(cursor.getColumnIndex("inform_id"));
	    	id = cursor.getInt(cursor.getColumnIndex("id"));
	    	if (InformId.equals(inform_id)){
	    		cursor.close();
		    	return id;
	    	}
	    }
	    cursor.close();

		return -1;
	}
	

	/**
     * 
     * @param inform_id
     * @return the number of rows updated, -1 means inform_id don't exist
     */
	public synchronized int setNotificationRead(String inform_id,int isRead)
	{
		// Finds the row id first; the update then targets the table path with that id appended,
		// the same form deleteID uses.
		int id = getIdByInformID(inform_id);
		Log.v(TAG, "setNotificationRead get getIdByInformID = " + id);
		if (id < 0) {
			return -1;
		}
		
		ContentValues values = new ContentValues();
		
		String uri = "content://com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationProvider/provider_notification_table/"+id;
		
	    Uri dbUri = Uri.parse(uri);
	    
	    values.put("isread", isRead);

	    int result = mContext.getContentResolver().update(dbUri, values, null, null);
	    
	    // When the update touches no rows, the row found by id is deleted, and the caller still
	    // receives that zero or negative count.
	    if (result <= 0) {
			Log.e(TAG, "setNotificationRead,it's a dirty data,the number of rows updated is <= 0,delete id = " + id);
			this.deleteID(id);
		}

		return result;
	}

    /**
     * Reads only the first row and deletes it when its isread is 1, then returns what it read,
     * even if that row is now deleted. An empty table gives an empty NotificationTable, and each
     * call removes at most one read row.
     */
    public synchronized NotificationTable clearHasReadNotification() {
        NotificationTable notificationTable = new NotificationTable();
        //call query func and return the Cursor
        ContentResolver rs = mContext.getContentResolver();
        Uri uri = NotificationProvider.CONTENT_URI;
        Cursor cursor = rs.query(uri, null, null, null, null);
        Log.v(TAG, "clearHasReadNotification count = " + cursor.getCount());
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToNext()) {// if exist, read the first row
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            notificationTable.inform_id = cursor.getString(cursor.getColumnIndex("inform_id"));
            notificationTable.title = cursor.getString(cursor.getColumnIndex("title"));
            notificationTable.text = cursor.getString(cursor.getColumnIndex("text"));
            notificationTable.type = cursor.getString(cursor.getColumnIndex("type"));
            notificationTable.status = cursor.getString(cursor.getColumnIndex("status"));
            notificationTable.time = cursor.getString(cursor.getColumnIndex("time"));
            notificationTable.isread = cursor.getInt(cursor.getColumnIndex("isread"));
            Log.v(TAG, "clearHasReadNotification isread = " + notificationTable.isread);
            if (notificationTable.isread == 1) {
                Log.v(TAG, "clearHasReadNotification delete id = " + id);
                int result = this.deleteID(id);
                Log.v(TAG, "clearHasReadNotification delete result = " + result);
            }

        }

        cursor.close();

        return notificationTable;
    }

	/**
   	 * get the first NotificationTable of the database
   	 */
    public synchronized NotificationTable getFirstNotification()
    {
    	// Drops the first row when it is already read. Only one row is removed, so with rows
    	// [read, read, unread] the second read row is what gets returned below.
    	this.clearHasReadNotification();
    	NotificationTable notificationTable = new NotificationTable();
        //call query func and return the Cursor
  	    ContentResolver rs = mContext.getContentResolver();
  	    Uri uri = NotificationProvider.CONTENT_URI;
		Cursor cursor = rs.query(uri, null, null, null,null );
	    Log.v(TAG, "getFirstNotification count = " + cursor.getCount());
	    if (cursor == null) {
			return null;
		}
    	if (cursor.moveToFirst()) {// if exist, read the first row
    		int id = cursor.getInt(cursor.getColumnIndex("id"));
			notificationTable.inform_id = cursor.getString(cursor.getColumnIndex("inform_id"));
			notificationTable.title = cursor.getString(cursor.getColumnIndex("title"));
			notificationTable.text = cursor.getString(cursor.getColumnIndex("text"));
			notificationTable.type = cursor.getString(cursor.getColumnIndex("type"));
			notificationTable.status = cursor.getString(cursor.getColumnIndex("status"));
			notificationTable.time = cursor.getString(cursor.getColumnIndex("time"));
			notificationTable.isread = cursor.getInt(cursor.getColumnIndex("isread"));
			Log.v(TAG, "getFirstNotification id = " + id);
    	}

    	cursor.close();
		
		return notificationTable;
    }
    
    /**
	 * delete the inform by Id.
	 * You must make sure the inform exist
	 * @return result represent the number of affected rows.if the number less than zero means delete failed
	 */
    public synchronized int deleteID(int deleteId)
    {
    	int result = 0;
    	// Addresses a single row by appending its id to the notification table path; the returned
    	// count is the number of rows the provider deleted.
    	String uri = "content://com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.NotificationProvider/provider_notification_table/"+deleteId;
	 	
		Uri dbUri = Uri.parse(uri);
		result = mContext.getContentResolver().delete(dbUri, null, null);
		Log.v(TAG, "delete id = " + deleteId + "result:" + result);
		
    	return result;
    }

	/**
	 * delete the inform by inform id if it is the first row
	 * @return always 0
	 */
	public synchronized int deleteInformID(String informID)
	{
		ContentResolver rs = mContext.getContentResolver();
		Uri uri = NotificationProvider.CONTENT_URI;
		Cursor cursor = rs.query(uri, null, null, null,null );
		if (cursor == null) {
			return 0;
		}
		// Only the first row is compared, so a matching inform_id further down the table is left
		// in place.
		if (cursor.moveToNext()) {// if exist, read the first row
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String inform_id = cursor.getString(cursor.getColumnIndex("inform_id"));
			if (inform_id.equals(informID)) {
				this.deleteID(id);
				Log.v(TAG, "deleteInformID success!");
			}

		}

		cursor.close();

		return 0;
	}

	/**
	 * get the Newest Token which last send from server
	 */
    public synchronized String getNewestToken()
    {
    	String newestTokenString = null;
        //call query func and return the Cursor
  	    ContentResolver rs = mContext.getContentResolver();
  	    Uri uri = TokenProvider.CONTENT_URI;
		Cursor cursor = rs.query(uri, null, null, null,null );
	    if (cursor == null) {
			return null;
		}
	    Log.v("token", "count = " + cursor.getCount());
	    // Only the first row is read, and its value is returned only when its id is 0, the fixed
	    // id setNewestToken writes; otherwise the result is null.
	    if(cursor.moveToNext())
    	{
    		int id = cursor.getInt(cursor.getColumnIndex("id"));
    		String value = cursor.getString(cursor.getColumnIndex("newest_token_value"));
    		if (id == 0) {
				newestTokenString = value;
			}
    	}
    	cursor.close();
		
		return newestTokenString;
    }

	/**
	 * get current logined user
	 */
    public synchronized String getCurrentUserKid()
    {
    	String newestTokenString = null;
        //call query func and return the Cursor
  	    ContentResolver rs = mContext.getContentResolver();
  	    Uri uri = TokenProvider.CONTENT_URI;
		Cursor cursor = rs.query(uri, null, null, null,null );
	    if (cursor == null) {
			return null;
		}
	    Log.v("kid", "count = " + cursor.getCount());
	    // Same first-row, id 0 rule as getNewestToken, reading current_user_kid instead of the
	    // token.
	    if(cursor.moveToNext())
    	{
    		int id = cursor.getInt(cursor.getColumnIndex("id"));
    		String value = cursor.getString(cursor.getColumnIndex("current_user_kid"));
    		if (id == 0) {
				newestTokenString = value;
			}
    	}
    	cursor.close();
		
		return newestTokenString;
    }

	/**
	 * Set the Newest Token which send from server
	 * -1 if save fail, 0 otherwise
	 */
    public synchronized int setNewestToken(String kid, String newestTokenString,boolean isLogin)
    {
    	int result = 0;
    	// Returns -1 before init has run, so the token cannot be saved until the manager is fully
    	// set up.
    	if (!isInit) {
			return -1;
		}
    	int id = 0;
  	    ContentResolver rs = mContext.getContentResolver();
  	    // Row 0 is queried only to learn whether it exists; its count chooses between insert and
  	    // update below.
  	    String uri = "content://com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.TokenProvider/newest_token_table/"+id;
		Uri articleUri = Uri.parse(uri);
		Cursor cursor = rs.query(articleUri, null, null, null,null );
		
		Uri dbUri = TokenProvider.CONTENT_URI;
		
		ContentValues values = new ContentValues();

		values.put("id", id);
		values.put("newest_token_is_login", isLogin ? 1 : 0);
		values.put("current_user_kid", kid);
		values.put("newest_token_value", newestTokenString);

		int count = cursor.getCount();
		cursor.close();
		if (count < 1) {
			Uri url = mContext.getContentResolver().insert(dbUri, values);
			if (url == null) {
				return -1;
			}
		}else{
			// The update goes to the table URI with no selection, so which rows change depends on
			// how the provider handles the bare table path.
			result = mContext.getContentResolver().update(dbUri, values, null, null);
			if (result < 0) {
				return -1;
			}
		} 
		
		return 0;
    }

	/**
	 * Uses the same insert-or-update on row 0 as setNewestToken but writes only the login flag, so
	 * an update keeps the stored token and kid id. Unlike setNewestToken, it has no isInit check.
	 */
	public synchronized int setNewestTokenIsLogin(boolean isLogin) {
		int result = 0;

		int id = 0;
		ContentResolver rs = mContext.getContentResolver();
		String uri = "content://com.cyrero.kidswatch.ui.CheckMessage.NotificationDB.TokenProvider/newest_token_table/"+id;
		Uri articleUri = Uri.parse(uri);
		Cursor cursor = rs.query(articleUri, null, null, null,null );

		Uri dbUri = TokenProvider.CONTENT_URI;

		ContentValues values = new ContentValues();

		values.put("id", id);
		values.put("newest_token_is_login", isLogin ? 1 : 0);

		int count = cursor.getCount();
		cursor.close();
		if (count < 1) {
			Uri url = mContext.getContentResolver().insert(dbUri, values);
			if (url == null) {
				return -1;
			}
		}else{
			result = mContext.getContentResolver().update(dbUri, values, null, null);
			if (result < 0) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * read the login status saved with the newest token
	 * @return isLogin,if true represent user login,false represent user logout
	 */
	public synchronized boolean getNewestTokenLoginStatus()
    {
		// Reports logged out before init has run; a failed query below instead reports logged in.
		if (!isInit) {
			return false;
		}

  	    ContentResolver rs = mContext.getContentResolver();
  	    Uri uri = TokenProvider.CONTENT_URI;
		Cursor cursor = rs.query(uri, null, null, null,null );
	    if (cursor == null) {
			return true;
		}
	    Log.v("token", "count = " + cursor.getCount());
	    // Only the first row is checked: the result is false only when its flag is 0, and an empty
	    // table also gives true.
	    if(cursor.moveToNext())
    	{
    		int id = cursor.getInt(cursor.getColumnIndex("id"));
    		String newestTokenString = cursor.getString(cursor.getColumnIndex("newest_token_value"));
    		int nIsLogin = cursor.getInt(cursor.getColumnIndex("newest_token_is_login"));
    		if (nIsLogin == 0) {
				cursor.close();
				return false;
			}
    	}
    	cursor.close();
		
		return true;
    }
    
    /**
     * check if the notification have been hold in the SQLite database
     */
	public boolean checkNotificationRepeated(String timestamp,String informid) 
	{
		NotificationTable notificationTable = new NotificationTable();
        //call query func and return the Cursor
  	    ContentResolver rs = mContext.getContentResolver();
  	    Uri uri = NotificationProvider.CONTENT_URI;
		Cursor cursor = rs.query(uri, null, null, null,null );
		
	    if (cursor == null) {
			return true;
		}
    	// Only the first row is compared: the result is true when its time equals timestamp or its
    	// inform_id equals informid. An empty table gives false, and a failed query gives true.
    	if (cursor.moveToFirst()) {// if exist, read the first row
    		int id = cursor.getInt(cursor.getColumnIndex("id"));
			notificationTable.inform_id = cursor.getString(cursor.getColumnIndex("inform_id"));
			notificationTable.title = cursor.getString(cursor.getColumnIndex("title"));
			notificationTable.text = cursor.getString(cursor.getColumnIndex("text"));
			notificationTable.type = cursor.getString(cursor.getColumnIndex("type"));
			notificationTable.status = cursor.getString(cursor.getColumnIndex("status"));
			notificationTable.time = cursor.getString(cursor.getColumnIndex("time"));
			notificationTable.isread = cursor.getInt(cursor.getColumnIndex("isread"));
			if (timestamp.equals(notificationTable.time)) {
				cursor.close();
				return true;
			}
			if (informid.equals(notificationTable.inform_id)) {
				cursor.close();
				return true;
			}
    	}
    	cursor.close();
		return false;
	}
	
	public synchronized void getUnreadInformation(){
		// Both a non-empty token and a non-empty kid id from the token table are required; without
		// either, no request is sent.
		String token = this.getNewestToken();
		Log.v(TAG, "getAccessToken notification token read, present = " + (token != null && !token.equals("")));
		if (token == null || token.equals(""))
			return;
		String kidId = this.getCurrentUserKid();
		if (kidId == null || kidId.equals("")) {
			return;
		}
		Log.v(TAG, "getCurrentUserKid notification kidId read = " + kidId);
    	HttpClient.get().getUnreadInformation(kidId, MoveTimeHttpUtils.getLanguage(), token, 
    			new HttpResponseCallback<GetUnreadInformationResponse>(mContext,"NotificationManager") {

					@Override
					public void DoAfterSuccess(GetUnreadInformationResponse getUnreadInformationResponse) {
						// A missing list ends the callback silently; an empty list is only logged.
						if (getUnreadInformationResponse.informs == null) {
							return;
						}
						if (getUnreadInformationResponse.informs.size() <= 0) {
							Log.v(TAG, "have not message on server ");
						}else{
							// Only the first item is processed; the rest are removed from
							// consideration and just logged, so each call handles at most one
							// message.
							GetUnreadInformationResponse.InformationItem informItem = getUnreadInformationResponse.informs.get(0);//get the first message
							getUnreadInformationResponse.informs.remove(0);//delete the first message
							for(GetUnreadInformationResponse.InformationItem items : getUnreadInformationResponse.informs){
								Log.v(TAG, "Get message:::: "+ items);
							}
							//server error
							if (informItem.inform_id == null || "".equals(informItem.inform_id) || informItem.time == 0) {
	                            Log.e(TAG, "server error,inform id or time from server can not be null!");
							}
							//inform id exist, just delete it from server
	                        boolean isNotificationExist = isNotificationExist(informItem.inform_id, String.valueOf(informItem.time));
							// A message already stored locally is not shown again; only the
							// server-side delete is requested.
							if (isNotificationExist) {//have read notification locally,so delete it from server
                                mLog.v(TAG, "InformId Exist,inform_id = " + informItem.inform_id);
                                deleteHasReadInformId(informItem.inform_id);
                            }
							else{//have not read notification locally,show it in notification panel and write it to db
                                mLog.v(TAG, "InformId not Exist,inform_id = " + informItem.inform_id);
                                // Shown first and stored second; status is empty for server
                                // messages, while simulateMessage uses "in".
                                notification(informItem.type, informItem.title, informItem.text, "", String.valueOf(informItem.time));
                                NotificationTable notificationTable = new NotificationTable();

                                notificationTable.inform_id = informItem.inform_id;
                                notificationTable.title = informItem.title;
                                notificationTable.type = informItem.type;
                                notificationTable.text = informItem.text;
                                notificationTable.status = "";
                                notificationTable.time = String.valueOf(informItem.time);
                                int result = insertNotification(notificationTable);
                                // One retry follows a failed insert, because insertNotification
                                // has already reset the database before returning -1.
                                if (result != 0)
                                    insertNotification(notificationTable);

                                // Tells BaseActivity about the new message with a null status,
                                // then asks the server to delete the message once it has been
                                // shown and stored.
                                notificationCheckDB(informItem.type, informItem.title, informItem.text, null, String.valueOf(informItem.time));
                                deleteHasReadInformId(informItem.inform_id);
                            }

						}

					}

					@Override
					public void handleErrorResponseMessage(int MessageID, Response response) {
						Log.e(TAG, "Get message return error response message messageId = "
										+ MessageID + "response = "+ response);
					}
					
					@Override
					public void DoAfterFailure() {
						Log.e(TAG, "Get message failed");
					}
	});
	}
	
	private void deleteHasReadInformId(String inform_id){
		// Skips the delete request when no token is stored, so the message is left on the server.
		String token = this.getNewestToken();
		Log.v(TAG, "getAccessToken notification token delete, present = " + (token != null && !token.equals("")));
		if (token == null || token.equals(""))
			return;
		
		DeleteInformationRequestBody body = new DeleteInformationRequestBody(inform_id, token);
		HttpClient.get().deleteInformation(body, new HttpResponseCallback<BaseResponse>(null, "NotificationManager"){
			
			@Override
			public void DoAfterSuccess(BaseResponse baseResponse){
				mLog.v(TAG, "deleteHasReadInformId success!");
			}
			
			@Override
			public void DoAfterFailure() {
				mLog.e(TAG, "deleteHasReadInformId fail!");
			}
			
			@Override
			public void handleErrorResponseMessage(int MessageID, Response response) {
				super.handleErrorResponseMessage(MessageID, response);
				mLog.e(TAG, "deleteHasReadInformId fail,MessageID = " 
								+ MessageID + ",Response = "+ response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
			}
			
			@Override
			public void success(BaseResponse baseResponse, Response response) {
				super.success(baseResponse, response);
			}
		});		
	}
}
