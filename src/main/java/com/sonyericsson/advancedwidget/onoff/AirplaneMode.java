/*
 * Keeps one process-wide earliest time, in elapsed realtime, at which airplane mode may be
 * switched again.
 */
package com.sonyericsson.advancedwidget.onoff;

import android.os.SystemClock;

/**
 * Airplane mode takes a while to switch the radios, so it is not switched again before the next
 * click time.
 */
public class AirplaneMode {

    private static final long CLICK_INTERVAL = 3000;
    /**
     * Starts at 0, which puts no limit on the first switch. For example, a switch at 10000 ms sets
     * it to 13000.
     */
    private static long sNextClickTime;

    /** @return the elapsed realtime before which airplane mode may not be switched. */
    public static long getNextClickTime() {
        return sNextClickTime;
    }

    /** Moves the next click time forward after a switch. */
    public static void onSwitched() {
        sNextClickTime = SystemClock.elapsedRealtime() + CLICK_INTERVAL;
    }
}
