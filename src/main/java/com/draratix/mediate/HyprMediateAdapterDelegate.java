package com.draratix.mediate;

/**
 * How an adapter reports back to HyprMediate. Every call is made on the main looper.
 */
public interface HyprMediateAdapterDelegate {

    void mediateAdapterErrorOccurred(HyprMediateAdapter fromAdapter, HyprMediateError error);

    void mediateAdapterFailedToDisplay(HyprMediateAdapter fromAdapter, HyprMediateError error);

    void mediateAdapterFailedToInitializeWithError(HyprMediateAdapter fromAdapter, String description);

    void mediateAdapterFinishedDisplaying(HyprMediateAdapter fromAdapter);

    void mediateAdapterRewardReceived(HyprMediateAdapter fromAdapter);

    void mediateStartedDisplaying(HyprMediateAdapter fromAdapter);
}
