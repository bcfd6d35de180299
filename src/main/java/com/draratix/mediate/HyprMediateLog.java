/*
 * Sends the SDK's debug, info, warning and error messages to android.util.Log under one shared
 * tag.
 */
package com.draratix.mediate;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
class HyprMediateLog {

    private static final String TAG = "HyprMediate";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * Log.e with a throwable adds the exception's stack trace after the message.
     */
    static void e(String message, Exception exception) {
        Log.e(TAG, message, exception);
    }
}
