package com.cyrero.kidswatch.common.Logger;

/**
 * Helpers for log lines.
 */
public class CommonFunction {

    /**
     * "[File.java:line] " of the caller, to start a log message with.
     */
    public static String _LINE_() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        return "[" + caller.getFileName() + ":" + caller.getLineNumber() + "] ";
    }
}
