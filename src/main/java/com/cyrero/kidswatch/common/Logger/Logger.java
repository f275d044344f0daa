package com.cyrero.kidswatch.common.Logger;

import android.util.Log;

/**
 * One shared logger over android.util.Log. Messages without a tag use the tag set last; verbose
 * messages are written only while debugging is on.
 */
public class Logger {
    private static final Logger sInstance = new Logger();

    private String mTag = "KidsWatch";
    private boolean mDebug = false;

    public static Logger getInstance() {
        return sInstance;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void e(String msg) {
        Log.e(mTag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void v(String tag, String msg) {
        if (mDebug) {
            Log.v(tag, msg);
        }
    }
}
