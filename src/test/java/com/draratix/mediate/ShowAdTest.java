package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;

import org.junit.Test;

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

        assertEquals("[init, started, reward 2 coins, finished]", heard.calls.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRewardIsClampedToRewardMax() throws Exception {
        provider().addProperty("eCPM", 1000);
        initialize();

        videoOf(showAd()).getOnCompletionListener().onCompletion(null);
        assertTrue(heard.calls.contains("reward 50 coins"));
    }

    @Test
    public void aPlayerErrorReportsAnErrorThenFinished() throws Exception {
        initialize();

        HyprMediateTestModeActivity screen = showAd();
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

        mainController.pause().resume();
        // The test-mode screen's own finish then arrives late and is dropped.
        HyprTestModeAdProvider.INSTANCE.adHasFinished();

        assertEquals(1, Collections.frequency(heard.calls, "finished"));
    }
}
