/*
 * Connects the mediation layer to the HyprTestModeAdProvider singleton for test-mode ads. init
 * checks that the configuration holds a valid video URL, then registers this adapter as the
 * provider's listener and keeps the delegate. showAd hands the stored URL to the provider. The
 * provider's started, reward, finished and error callbacks are passed on to the delegate. Every
 * method except canShowTestAd and the empty lifecycle hooks first asserts that it runs on the main
 * looper.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * This class represents a test ad provider.
 */
public class HyprMediate_HyprAdapter implements HyprMediateAdapter, HyprTestModeAdProviderListener {

    /**
     * The configuration key that init reads; its value must be a JSON string primitive holding a
     * valid URL.
     */
    public static final String VIDEO_URL_KEY = "videoUrl";
    private static final String ADAPTER_NAME = "HyprMediate";
    /**
     * Matches the adapter_api_version value 2 that the analytics manager adds to events.
     */
    private static final int REQUIRED_MEDIATION_API_VERSION = 2;
    private static final int ADAPTER_VERSION = 1;

    /**
     * Set only after a successful init, so callbacks that arrive before init, or after a failed
     * init, are dropped by the null checks.
     */
    protected HyprMediateAdapterDelegate delegate;
    private String videoURL = null;

    @Override
    public void adFinishedDisplaying() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (delegate != null) {
            delegate.mediateAdapterFinishedDisplaying(this);
        }
    }

    @Override
    public void adHasError() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (delegate != null) {
            delegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR,
                    ADAPTER_NAME, "HyprMediate stopped having an ad available just before " +
                    "attempting to play an ad."));
        }
    }

    @Override
    public String adProviderSdkVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return HyprTestModeAdProvider.INSTANCE.getSdkVersion();
    }

    @Override
    public void adRewardReceived() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (delegate != null) {
            delegate.mediateAdapterRewardReceived(this);
        }
    }

    @Override
    public void adStartedDisplaying() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (delegate != null) {
            delegate.mediateStartedDisplaying(this);
        }
    }

    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback receiver) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The answer is delivered to the receiver at once, inside this call.
        receiver.OnResult(canShowTestAd());
    }

    protected boolean canShowTestAd() {
        return HyprTestModeAdProvider.INSTANCE.hasAd();
    }

    @Override
    public HyprMediateAdapter init(Activity mainActivity,
                                   JsonObject configuration,
                                   String userID, HyprMediateAdapterDelegate delegate) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String errorMsg = "";
        // The do/while(false) lets each check break out with its own message, so the first failing
        // check decides the error; for example, a videoUrl of 5 stops at the string check.
        do {
            if (false == configuration.has(VIDEO_URL_KEY)) {
                errorMsg = "HyprMediate_HyprAdapter could not initialize - videoURL is a required field";
                break;
            }
            JsonElement jsonElement = configuration.get(VIDEO_URL_KEY);
            if (!jsonElement.isJsonPrimitive() || !jsonElement.getAsJsonPrimitive().isString()) {
                errorMsg = "HyprMediate_HyprAdapter could not initialize - videoURL is not a string";
                break;
            }
            videoURL = jsonElement.getAsString();
            if (false == URLUtil.isValidUrl(videoURL)) {
                errorMsg = "HyprMediate_HyprAdapter could not initialize - videoURL is malformed";
                break;
            }
        } while (false);

        // A failure is reported through the delegate parameter, not the field, and null is
        // returned, so the field stays unset and the provider is never given this listener.
        if (!TextUtils.isEmpty(errorMsg)) {
            delegate.mediateAdapterFailedToInitializeWithError(this, errorMsg);
            return null;
        }

        // The listener and user ID are passed to the provider only after every check has passed.
        HyprTestModeAdProvider.INSTANCE.setListener(this);
        HyprTestModeAdProvider.INSTANCE.setUserID(userID);

        this.delegate = delegate;

        return this;
    }

    @Override
    public int requiredAdapterAPIVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return REQUIRED_MEDIATION_API_VERSION;
    }

    @Override
    public void setUserId(String userID) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprTestModeAdProvider.INSTANCE.setUserID(userID);
    }

    @Override
    public void showAd(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprTestModeAdProvider.INSTANCE.showAd(activity, videoURL);
    }

    @Override
    public int version() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return ADAPTER_VERSION;
    }

    /**
     * Playback pause and resume are handled by the test mode activity itself, so these hooks do
     * nothing.
     */
    @Override
    public void onPause(Activity activity) {}

    @Override
    public void onResume(Activity activity) {}

}
