package com.draratix.mediate;

/**
 * Implemented by the app to hear from HyprMediate. Every call is made on the main looper.
 */
public interface HyprMediateListener {

    /**
     * The answer to HyprMediate.checkInventory.
     */
    void hyprMediateCanShowAd(boolean canShowAd);

    void hyprMediateErrorOccurred(HyprMediateError error);

    void hyprMediateStartedDisplaying();

    void hyprMediateRewardDelivered(HyprMediateReward reward);

    void hyprMediateFinishedDisplaying();
}
