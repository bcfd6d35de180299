package com.draratix.mediate;

import android.app.Activity;
import android.content.Intent;

/**
 * The test-mode ad provider. Its ad is a video played by HyprMediateTestModeActivity, which reports
 * back here; the provider hands each step on to its listener, the HyprMediate_HyprAdapter last
 * initialized.
 */
enum HyprTestModeAdProvider {
    INSTANCE;

    private static final String SDK_VERSION = "1.0";

    private HyprTestModeAdProviderListener listener;
    private String userID;
    /**
     * True from showAd until the activity reports finished, so only one test ad is on screen.
     */
    private boolean adOnScreen = false;

    void setListener(HyprTestModeAdProviderListener listener) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.listener = listener;
    }

    void setUserID(String userID) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.userID = userID;
    }

    String getSdkVersion() {
        return SDK_VERSION;
    }

    boolean hasAd() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return listener != null && !adOnScreen;
    }

    void showAd(Activity activity, String videoURL) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        adOnScreen = true;
        Intent intent = new Intent(activity, HyprMediateTestModeActivity.class);
        intent.putExtra(HyprMediate_HyprAdapter.VIDEO_URL_KEY, videoURL);
        activity.startActivity(intent);
        if (listener != null) {
            listener.adStartedDisplaying();
        }
    }

    void adHasReward() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (listener != null) {
            listener.adRewardReceived();
        }
    }

    void adHasError() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (listener != null) {
            listener.adHasError();
        }
    }

    void adHasFinished() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        adOnScreen = false;
        if (listener != null) {
            listener.adFinishedDisplaying();
        }
    }
}
