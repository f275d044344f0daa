/*
 * Runs as an Android background service that turns incoming XMPP stanzas into system
 * notifications. onCreate prepares one shared Notification.Builder and then hands
 * m_msgReceiveListener to NotificationOperation. The builder opens InformationActivity on tap,
 * plays the default sound, cancels itself when tapped, and on Android O and later uses a channel
 * named after the package. Each received Message of type normal goes to update_notification. That
 * method reads the text out of the JSON body, sets it on the shared builder and posts it under a
 * small rotating set of notification IDs. Other stanza kinds are only logged.
 */
package com.cyrero.kidswatch.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.ui.Information.InformationActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service 
{
	private static final String TAG = "NotificationService";
	public static final String ACTION = "com.cyrero.kidswatch.notification.NotificationService";
	 
	/**
	 * Set to the system-created instance in onCreate; until then getInstance builds one itself
	 * with new.
	 */
	private static NotificationService m_service = null;
   
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	/**
	 * Next notification slot. With NotificationMaxNum 2 the IDs run 0, 1, 2; when a fourth message
	 * arrives the counter is 3, so it is reset to 0 and that notification replaces the first one.
	 */
	private int messageNotificationID = 0;
	private final int NotificationMaxNum = 2;
	private Notification messageNotification  = null;
	private NotificationManager messageNotificatioManager = null;
	/**
	 * Configured once in onCreate and reused for every message; each message overwrites its title
	 * and text before build() is called.
	 */
	Notification.Builder notification_builder = null;
	
	public static synchronized NotificationService getInstance()   
	{   
	    if (m_service == null) 
	    {   
	    	m_service = new NotificationService();   
	    }  
	    return m_service;  
	}   

	@Override  
	public IBinder onBind(Intent intent)   
	{  
		Log.v(TAG, "NotificationService onBind");
		return null;  
	}   
	
	@Override
	public void onCreate()
	{
		Log.v(TAG, "NotificationService onCreate"); 
        m_service = this;
        // The builder has to be ready before the listener is registered below, because the first
        // received message calls update_notification, which builds from it.
        notification_builder = new Notification.Builder(this);
        //为通知添加一个PendingIntent，点击就会打开InformationActivity
        Intent mIntent = new Intent(this, InformationActivity.class);
        // Request code 0 and no flags, so every posted notification carries this same
        // PendingIntent to InformationActivity.
        PendingIntent pendingIntent =  PendingIntent.getActivity(this, 0, mIntent, 0);
        notification_builder.setContentIntent(pendingIntent);
        notification_builder.setSmallIcon(R.drawable.notification);
        notification_builder.setAutoCancel(true);
        notification_builder.setContentTitle("NotificationService");
        notification_builder.setDefaults(Notification.DEFAULT_SOUND);
        // From O on, a notification is shown only on a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getPackageName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // The channel ID is the package name, matching the channel created just above.
            notification_builder.setChannelId(getPackageName());
        }

        NotificationOperation nOperation = NotificationOperation.getInstance();
        // From here on, incoming stanzas reach receiveMessage on the listener below.
        nOperation.start_service(m_msgReceiveListener);	
        
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)   
	{
		Log.v(TAG, "NotificationService onStartCommand"); 
		return super.onStartCommand(intent, flags, startId);   
	}  
	
    public void update_notification(Message message)
    {
    	Log.v(TAG, "update_notification...");
    	if(messageNotificationID > NotificationMaxNum)
    	{
    		messageNotificationID = 0;
    	}
       	NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      	try 
      	{
      		// The body must be JSON whose "data" member holds an object, or a string of JSON, with
      		// a "message" field; for example {"data":{"message":"Hi"}} gives the text Hi.
      		JSONObject obj = new JSONObject(message.getBody());
      		JSONObject info2 = new JSONObject(obj.get("data").toString());
        	String text = info2.get("message").toString();
        	notification_builder.setContentTitle(getString(R.string.information));
        	notification_builder.setContentText(text);
      	} 
      	catch (JSONException e) 
      	{
      		// On a parse failure the builder keeps the title and text of the previous message, or
      		// the onCreate title, and the notification below is still posted with them.
      		Log.v(TAG, e.getMessage());
      	}      	
       	notificationManager.notify(messageNotificationID, notification_builder.build()); 
       	messageNotificationID++;
    }
    
	@Override  
	public void onDestroy()   
	{   
		Log.v(TAG, "NotificationService onDestroy");		
	    System.exit(0);
	}   

    public String getServerMessage()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");    
    	String date = sdf.format(new Date());
    	String message = "test";
    	if(date.equals("195500"))
    	{
    		message = "test";
    	}
    	else if(date.equals("212500"))
    	{
    		message = "test";
    	}
    	return message;
    }
    
    NotificationReceiveListener m_msgReceiveListener = new NotificationReceiveListener() 
    {
		@Override
		public void receiveMessage(Stanza packet) // 这里处理json信息
		{
			// The three type checks are independent; only a Message of type normal leads to a
			// notification, and every other case is just logged.
			if (packet instanceof Message)
			{
				Message message = (Message) packet;
				Message.Type type = message.getType();
				switch (type) 
				{
				case normal:
					Log.i(TAG, "Message.Type.normal:" + message.toString());
					update_notification(message);
					break;
				// 标题
				case headline:
					Log.i(TAG, "Message.Type.headline:" + message.toString());
					break;
				// 聊天
				case chat:
					Log.i(TAG, "Message.Type.chat:" + message.toString());
					break;
				case groupchat:
					Log.i(TAG, "Message.Type.groupchat:" + message.toString());
					break;
				case error:
					Log.i(TAG, "Message.Type.error:" + message.toString());
					break;
				default:
					break;
				}
			}
			if (packet instanceof Presence)
			{
				Log.v(TAG, "Received Presence message:" + packet.toString());
			}
			if (packet instanceof IQ) 
			{
				Log.v(TAG, "Message IQ:" + packet.toString());
			}
		}
    };
    
    public void start_service(Context context) 
    {
    	// An explicit intent naming this class, so no intent resolution is needed to start it.
    	context.startService(new Intent(context, NotificationService.class));
		Log.v(TAG, "startService");
	}
    
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) 
    {
        //根据隐式意图，获状包管理器得隐式意图匹配的服务
        PackageManager pm = context.getPackageManager();
        // Returns null unless exactly one installed service matches, since with zero or several
        // matches no single component can be chosen.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) return null;
        //如果服务存在
        //拿出服务的信息
        ResolveInfo serviceInfo = resolveInfo.get(0);
        //拿出这个服务所在应用程序的包名
        String packageName = serviceInfo.serviceInfo.packageName;
        // 拿出这个服务的名
        String className = serviceInfo.serviceInfo.name;
        // 包名加上 类名构成一个组件名
        ComponentName component = new ComponentName(packageName, className);
        // 构成新的显示意图
        Intent explicitIntent = new Intent(implicitIntent);
        // 设置意图的组件
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
    
}
