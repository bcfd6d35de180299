/*
 * Drives the shared mediation singleton through MediateTestSupport's helpers and checks two
 * things: how setUserId behaves before and after initialize, as seen in the events posted to the
 * server, and that setListener redirects later answers.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class UserAndListenerTest extends MediateTestSupport {

    @Test
    public void setUserIdWorksOnlyAfterInitializeAndReachesTheEvents() throws Exception {
        // Called before initialize; the test requires only that this call leaves the SDK
        // uninitialized.
        HyprMediate.getInstance().setUserId("user-0");
        assertFalse(HyprMediate.getInstance().hasBeenInitialized());

        initialize();
        HyprMediate.getInstance().setUserId("user-2");
        HyprMediate.getInstance().checkInventory();
        waitToHear("canShowAd true");

        RecordedRequest event = lastRequestTo("/analytics/events/mediate_availability_requested");
        assertEquals("user-2", json(event).get("user_id").getAsString());
    }

    @Test
    public void anEmptyUserIdIsReportedAndNotStored() throws Exception {
        initialize();
        HyprMediate.getInstance().setUserId("");

        RecordedRequest error = lastRequestTo("/errors/events/error");
        assertEquals("invalidArgument", json(error).get("error_type").getAsString());
        // The error still names user-1, so the empty id must not replace the stored one.
        assertEquals("user-1", json(error).get("user_id").getAsString());
    }

    @Test
    public void aReplacedListenerHearsTheNextAnswer() throws Exception {
        initialize();
        Heard replacement = new Heard();
        HyprMediate.getInstance().setListener(replacement);
        HyprMediate.getInstance().checkInventory();

        waitFor(() -> replacement.calls.contains("canShowAd true"));
        // The original listener keeps only its init call: the canShowAd answer must reach the
        // replacement alone.
        assertEquals("[init]", heard.calls.toString());
    }
}
