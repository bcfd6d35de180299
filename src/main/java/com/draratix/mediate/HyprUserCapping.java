package com.draratix.mediate;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts the ads handed to an adapter today, against the configuration's dailyViewLimit. The count
 * is kept in the main activity's shared preferences under today's date, so it starts again each
 * day.
 */
class HyprUserCapping {

    private static final String PREFERENCES_NAME = "HyprUserCapping";

    private static SharedPreferences preferences() {
        return HyprMediateHelper.getInstance().mainActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static int todaysViewCount() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return preferences().getInt(today(), 0);
    }

    /**
     * Earlier days' counts are dropped as today's is written.
     */
    static void incrementTodaysViewCount() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        int count = todaysViewCount() + 1;
        preferences().edit().clear().putInt(today(), count).apply();
    }

    /**
     * Without a dailyViewLimit in the configuration there is no cap.
     */
    static boolean atViewLimit() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        Long limit = HyprMediateHelper.getInstance().dailyViewLimit();
        return limit != null && todaysViewCount() >= limit;
    }
}
