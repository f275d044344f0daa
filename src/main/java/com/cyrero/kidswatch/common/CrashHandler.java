/*
 * Once init has run, the single instance appends each uncaught exception to crash.log in the app's
 * private files. Each entry is a line with the time in milliseconds and the thread name, followed
 * by the stack trace. The exception is then passed to the handler that was set before init, so
 * init must run before any crash.
 */
package com.cyrero.kidswatch.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to the app's crash.log, then lets the default
 * handler end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler sInstance = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private File mLogFile;

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mLogFile = new File(context.getFilesDir(), "crash.log");
        // Without this check, a second init would store this handler as its own predecessor, and
        // uncaughtException would then call itself endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(mLogFile, true));
            writer.println(System.currentTimeMillis() + " " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "can't write the crash log", e);
        }
        // This is null when no earlier handler existed, and the exception then ends here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
