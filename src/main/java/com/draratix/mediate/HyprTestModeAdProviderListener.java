package com.draratix.mediate;

/**
 * Hears the test-mode ad provider's ad as it plays. Called on the main looper.
 */
interface HyprTestModeAdProviderListener {

    void adStartedDisplaying();

    void adRewardReceived();

    void adFinishedDisplaying();

    void adHasError();
}
