/*
 * Checks checkInventory's answers: true with the test-mode provider, held back while an earlier
 * adapter stays silent until the configured timeout, and false once the daily view limit is used
 * up.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;

public class InventoryTest extends MediateTestSupport {

    @Test
    public void checkInventoryAnswersTrueWithTheTestModeProvider() throws Exception {
        initialize();
        HyprMediate.getInstance().checkInventory();

        waitToHear("canShowAd true");
    }

    @Test
    public void anEarlierAdapterThatNeverAnswersHoldsTheAnswerUntilItTimesOut() throws Exception {
        // A copy renamed Silent is placed ahead of the test-mode provider; the test expects it
        // never to answer.
        JsonObject silent = provider().deepCopy();
        silent.addProperty("providerName", "Silent");
        JsonArray providers = new JsonArray();
        providers.add(silent);
        providers.add(provider());
        config.add("adProviderConfigurations", providers);
        initialize();
        assertEquals(2, HyprMediate.getInstance().adapters().size());

        HyprMediate.getInstance().checkInventory();
        // canShowAdTimeoutInSeconds is 5: at 4 seconds the answer is still held, and by 6 the
        // silent adapter has timed out and the second adapter's true comes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(heard.calls.contains("canShowAd true"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("canShowAd true", heard.calls.get(heard.calls.size() - 1));
    }

    @Test
    public void theDailyViewLimitStopsTheNextAd() throws Exception {
        // With a limit of 1, one completed ad uses up the day, so the next check answers false.
        config.addProperty("dailyViewLimit", 1);
        initialize();
        videoOf(showAd()).getOnCompletionListener().onCompletion(null);
        waitToHear("finished");

        HyprMediate.getInstance().checkInventory();
        waitToHear("canShowAd false");
    }
}
