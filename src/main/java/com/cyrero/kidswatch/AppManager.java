/*
 * Tracks every activity of the app through Application lifecycle callbacks, so that other code can
 * find the current or last activity, close activities and tell whether the UI is in the
 * foreground. Created activities are pushed onto a shared static stack and removed again when
 * destroyed. Start callbacks update the current activity, and resume and pause callbacks flip a
 * foreground flag. isActivityForeground reads the stack and that flag when called in the process
 * that filled the stack. In any other process it asks ActivityManager whether the package's
 * process is running. One lazily created instance must be registered with the Application for any
 * of this to be filled in.
 */
package com.cyrero.kidswatch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Activity 管理类：用于Activity 管理和应用程序的退出。
 *
 *
 * 在Application中添加 ActivityLifecycleCallbacks，获取系统自带的activity创建，启动和恢复等所有生命周期的回调。
 *
 * 还可以使用Activity 管理类来管理Activity的状态
 */

public class AppManager implements Application.ActivityLifecycleCallbacks{
	private static final String TAG = AppManager.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Created on the first getAppManager call; the synchronized accessor makes concurrent first
	 * calls share one instance.
	 */
	private static AppManager instance;


	/**
	 * Set to 1 by any resume, to -1 by any pause, and to 0 when the stack refills from empty or is
	 * cleared; only a positive value counts as foreground.
	 */
	private int mAppForeground;
	/**
	 * Pid of the process that added the first activity to an empty stack; isActivityForeground
	 * compares it with the calling process.
	 */
	private int mUiPid;
	private Activity currentActivity;

	private Context mContext;

	//管理activity 创建和销毁的堆栈
	private static  Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager(){
		mAppForeground = 0;
		mUiPid = 0;
		currentActivity = null;
		mContext = KidsWatchApp.getInstance();
	}
	
	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManager(){
		if(instance==null){
			instance=new AppManager();
		}
		return instance;
	}
	
	/**
	 * 添加Activity到堆栈
	 */
	private void addActivity(Activity activity){
		// An empty stack means the UI is starting afresh, so the flag is reset and the owning pid
		// is recorded before the first push.
		if (activityStack.size() == 0) {
			mAppForeground = 0;
			mUiPid = android.os.Process.myPid();
		}
		activityStack.add(activity);
	}
	
	/**
	 * 获取最后一个 Activity
	 */
	public Activity lastActivity(){
		Activity activity = null;
		if(activityStack.size()>0){
			activity = activityStack.lastElement();
		}
		return activity;
	}
	
	/**
	 * 获取当前 Activity
	 */
	public Activity currentActivity(){
		Activity activity = null;
		// A started activity that has since been destroyed is no longer in the stack, so null is
		// returned instead of the stale reference.
		if(activityStack.size()>0 && activityStack.contains(currentActivity))
			activity = currentActivity;
		return activity;
	}
	
/**
	* 结束当前Activity
	*/
	public void finishActivity(){
	Activity activity = this.currentActivity();
	this.finishActivity(activity);
	}
	
	/**
	 * 结束指定的Activity
	 */
	private void finishActivity(Activity activity){
		if (activity != null) {
			// Removed before finish() so the stack drops it at once; the later onActivityDestroyed
			// removal then finds nothing and is harmless.
			activityStack.remove(activity);
			if (!activity.isFinishing())
				activity.finish();
		}
	}
	
	/**
	 * 结束指定类名的Activity
	 */
	@SuppressWarnings("rawtypes")
	public void finishActivity(Class<?> cls){
		 // 遍历副本，避免在遍历时修改堆栈
		 for (Activity activity : new ArrayList<Activity>(activityStack)) {
            // Exact class equality, so instances of subclasses of cls are left open.
            if(activity.getClass().equals(cls) ){
			   finishActivity(activity);
            }
        }
	}
	
    /**
	 * 结束所有Activity
	 */
	public void finishAllActivity(){
		int size = activityStack.size();
		for(int i=0;i<size;i++){
			Activity activity = activityStack.get(i);
			if(activity!=null && !activity.isFinishing()){
					activity.finish();
			}
		}
		// After the finish requests the stack and flag are reset, then the process is ended;
		// callers get no return from this method.
		activityStack.clear();
		mAppForeground = 0;

        Runtime.getRuntime().gc();
        System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public boolean isActivityForeground() {
		Log.d(TAG, "isActivityForeground mAppForeground="+mAppForeground);

		boolean isForeground = false;
			if (mUiPid == android.os.Process.myPid()) {
				// For example, two stacked activities with a last callback of pause (-1) give
				// false, and after a resume (1) give true.
				isForeground = ((activityStack.size() <= 0) || (mAppForeground <= 0)) ?  false : true;
			} else {
				// Outside the recording process, the answer is only whether a process named after
				// the package is running; a missing one yields pid 0 and so false.
				int pid = getProcessPid(mContext, getPackageName(mContext));
				isForeground = (pid <= 0) ? false : true;
			}
		return isForeground;
	}
	
	public int getActivityCount(){
		return (activityStack != null) ? activityStack.size() : 0;
	}

	public static String getProcessName(Context context, int pid) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) return procInfo.processName;
		}
		// No running process with that pid gives null.
		return null;
	}

	public static int getProcessPid(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			// processName must not be null, since equals is called on it; no match gives 0.
			if (processName.equals(procInfo.processName)) return procInfo.pid;
		}
		return 0;
	}

	public String getPackageName(Context context){
		String packageName = context.getPackageName();
		return packageName;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated mAppForeground = "+mAppForeground);
		addActivity(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.v(TAG, "onActivityStarted mAppForeground = "+mAppForeground);
		// The last started activity stays current after it stops; currentActivity filters it out
		// only once it is destroyed.
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mAppForeground = 1;
		Log.i(TAG, "onActivityResumed mAppForeground = "+mAppForeground);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		mAppForeground = -1;
		Log.i(TAG, "onActivityPaused mAppForeground = "+mAppForeground);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.v(TAG, "onActivityStopped mAppForeground = "+mAppForeground);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Log.v(TAG, "onActivitySaveInstanceState " + activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.v(TAG, "onActivityDestroyed " + activity);
		activityStack.remove(activity);
	}
}
