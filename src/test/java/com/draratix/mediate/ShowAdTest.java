/*
 * Covers showing an ad end to end with the test-mode screen: the video URL and the reward worked
 * out from eCPM and the currency rules, a player error, and the finish bookkeeping when the main
 * activity resumes mid-ad, when a display fails, and when the screen is recreated while its video
 * prepares.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ShowAdTest extends MediateTestSupport {

    @Test
    public void showAdPlaysTheVideoAndDeliversTheReward() throws Exception {
        // 12.5 * 100 / 1000 = 1.25 truncates to 1, and rewardMin raises it to 2.
        provider().addProperty("eCPM", 12.5);
        config.getAsJsonObject("virtualCurrency").addProperty("roundUp", true);
        initialize();

        HyprMediateTestModeActivity screen = showAd();
        assertEquals(provider().get("videoUrl").getAsString(), videoOf(screen).getVideoURIString());
        videoOf(screen).getOnCompletionListener().onCompletion(null);

        // Start, reward and finish are each heard once, in that order.
        assertEquals("[init, started, reward 2 coins, finished]", heard.calls.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRewardIsClampedToRewardMax() throws Exception {
        // 1000 * 100 / 1000 gives 100 coins, above rewardMax 50, so the reward is cut to 50.
        provider().addProperty("eCPM", 1000);
        initialize();

        videoOf(showAd()).getOnCompletionListener().onCompletion(null);
        assertTrue(heard.calls.contains("reward 50 coins"));
    }

    @Test
    public void aPlayerErrorReportsAnErrorThenFinished() throws Exception {
        initialize();

        HyprMediateTestModeActivity screen = showAd();
        // A "what" of 1 is MediaPlayer's unknown-error code; the error is expected, then finished,
        // with no reward.
        videoOf(screen).getOnErrorListener().onError(null, 1, 0);

        assertEquals("[init, started, error HyprMediate stopped having an ad available just before attempting to play an ad., finished]",
                heard.calls.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resumingTheMainActivityDuringAnAdFinishesItOnce() throws Exception {
        initialize();
        HyprMediate.getInstance().showAd();
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing and resuming the main activity while the ad is up is expected to report finished
        // by itself.
        mainController.pause().resume();
        // The test-mode screen's own finish then arrives late and is dropped.
        HyprTestModeAdProvider.INSTANCE.adHasFinished();

        assertEquals(1, Collections.frequency(heard.calls, "finished"));
    }

    @Test
    public void aDisplayFailureLeavesNoAdForTheResumeToFinish() throws Exception {
        JsonObject silent = provider().deepCopy();
        silent.addProperty("providerName", "Silent");
        JsonArray providers = new JsonArray();
        // Here the test-mode provider comes first and the silent copy second, the reverse of the
        // inventory test.
        providers.add(provider());
        providers.add(silent);
        config.add("adProviderConfigurations", providers);
        initialize();
        HyprMediate.getInstance().showAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter reports a display failure and no finish.
        HyprTestModeAdProvider.INSTANCE.adHasError();

        // The silent adapter keeps the availability check open while the main activity resumes.
        HyprMediate.getInstance().checkInventory();
        mainController.pause().resume();
        // With no ad on screen the resume reports no finish, and the open availability check keeps
        // the SDK busy.
        assertFalse(heard.calls.contains("finished"));
        assertTrue(HyprMediate.getInstance().isBusy());

        // Six seconds passes the 5 s timeout; the test-mode provider still marks its ad on screen
        // after adHasError, so it has no ad and the answer is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("canShowAd false", heard.calls.get(heard.calls.size() - 1));
    }

    @Test
    public void theOldScreensPrepareTimeoutIsCancelledWhenTheScreenIsRecreated() throws Exception {
        initialize();
        ActivityController<HyprMediateTestModeActivity> screen = showAdScreen();

        // The video is still preparing when the screen is recreated; the new screen then prepares.
        screen.recreate();
        // Only the recreated screen's video reports prepared; the first screen's video never does.
        videoOf(screen.get()).getOnPreparedListener().onPrepared(null);

        // The timeout runs on a real java.util.Timer.
        Thread.sleep(5500);
        // Had the destroyed screen's prepare timeout still fired, an error or a finish would be
        // heard by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init, started]", heard.calls.toString());
    }
}
