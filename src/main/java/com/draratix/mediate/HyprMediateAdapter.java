package com.draratix.mediate;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * An ad provider's adapter. HyprMediate loads it by name (com.draratix.mediate.<providerName>_HyprAdapter)
 * and calls it on the main looper only.
 */
public interface HyprMediateAdapter {

    /**
     * The ad provider SDK's version, matched by sdkBlacklistRegex as "adapterVersion|sdkVersion".
     */
    String adProviderSdkVersion();

    /**
     * Answers once, on the main looper, whether an ad can be shown now.
     */
    void canShowAd(HyprMediate.CanShowAdCallback callback);

    /**
     * Returns the adapter ready to use, or null after telling the delegate why it failed.
     */
    HyprMediateAdapter init(Activity mainActivity, JsonObject configuration, String userID, HyprMediateAdapterDelegate delegate);

    /**
     * The adapter API version this adapter was written for. HyprMediate accepts version 2 only.
     */
    int requiredAdapterAPIVersion();

    void setUserId(String userID);

    void showAd(Activity activity);

    int version();

    void onPause(Activity activity);

    void onResume(Activity activity);
}
