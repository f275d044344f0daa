/*
 * Polls a condition every 10 ms for up to ten seconds, running the main looper's due tasks between
 * checks so posted network answers get delivered; a timeout or any exception from the condition
 * fails with an AssertionError.
 */
package com.cyrero.kidswatch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits in tests for the app's network answers, which arrive on the main looper.
 */
public class Robo {

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
