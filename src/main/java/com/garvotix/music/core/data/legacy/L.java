/*
 * Sends the legacy data layer's messages to Android's log under one fixed tag; the throwable
 * variants also pass the exception, so its stack trace is logged.
 */
package com.garvotix.music.core.data.legacy;

import android.util.Log;

/** Log facade of the legacy data layer. */
public final class L {

    private static final String TAG = "music";

    private L() {
    }

    public static void v(String message) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.v(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void w(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
