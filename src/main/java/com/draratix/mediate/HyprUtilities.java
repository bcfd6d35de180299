package com.draratix.mediate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

/**
 * Checks shared by the SDK's classes.
 */
class HyprUtilities {

    protected static HyprUtilities sharedInstance;

    /**
     * Set by HyprMediate.initialize: true in a debuggable app, so that misuse throws there.
     */
    private volatile boolean canThrowException = false;

    static synchronized HyprUtilities getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HyprUtilities();
        }
        return sharedInstance;
    }

    /**
     * State of the SDK is confined to the main looper. Off it, this throws an
     * IllegalStateException when exceptions may be thrown, and logs an error otherwise.
     */
    void assertMyLooperIsMainLooper() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            String message = "HyprMediate must be called on the main looper, not from thread " + Thread.currentThread().getName();
            if (getCanThrowException()) {
                throw new IllegalStateException(message);
            }
            HyprMediateLog.e(message);
        }
    }

    void setCanThrowException(boolean canThrowException) {
        this.canThrowException = canThrowException;
    }

    boolean getCanThrowException() {
        return canThrowException;
    }

    static boolean isAppDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
