package com.cyrero.kidswatch.ui.CheckMessage;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Polls the server for unread information through NotificationManager.getUnreadInformation.
 * NotificationManager's watchdog thread restarts this service and CheckMessageServiceTwo whenever
 * either is not running. Only one of the two polls at a time: the one that holds
 * NotificationManager's lock; the other stands by and takes over once the poller stops.
 */
public class CheckMessageServiceOne extends Service {

    private static final String TAG = "CheckMessageService";

    /**
     * Interval between two polls: 30 seconds, the cycle MapActivity uses for the same request.
     */
    private static final int POLL_INTERVAL = 30 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mIsPoller = false;

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            NotificationManager manager = NotificationManager.getInstance(getApplicationContext());
            // Runs on the main thread only, so the check and the lock below happen as one step.
            if (!mIsPoller && !manager.islock()) {
                manager.lock();
                mIsPoller = true;
            }
            if (mIsPoller) {
                Log.v(TAG, CheckMessageServiceOne.this.getClass().getSimpleName() + " polls unread information");
                manager.getUnreadInformation();
            }
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager.getInstance(getApplicationContext()).init();
        mHandler.post(mPollRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after it stops the process for memory.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPollRunnable);
        if (mIsPoller) {
            NotificationManager.getInstance(getApplicationContext()).unlock();
            mIsPoller = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
