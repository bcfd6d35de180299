/*
 * Checks when analytics events reach the server: outside test mode, one checkInventory posts an
 * availability-requested event and an availability-response event, the first under the
 * configuration's analytics key, while in test mode the configuration fetch is the only request
 * the server sees.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class AnalyticsTest extends MediateTestSupport {

    @Test
    public void outsideTestModeEventsArePostedWithTheAnalyticsKey() throws Exception {
        initialize();
        HyprMediate.getInstance().checkInventory();
        waitToHear("canShowAd true");

        RecordedRequest event = lastRequestTo("/analytics/events/mediate_availability_requested");
        assertEquals("analytics-key", event.getHeader("Authorization"));
        assertEquals("canShowAd", json(event).get("context").getAsString());
        assertEquals("HyprMediate", json(lastRequestTo("/analytics/events/availability_response_true")).get("ad_provider_name").getAsString());
    }

    @Test
    public void inTestModeNothingIsPosted() throws Exception {
        config.addProperty("testMode", true);
        initialize();
        HyprMediate.getInstance().checkInventory();
        waitToHear("canShowAd true");

        // requests() waits for posts still under way, so a late analytics event would still be
        // counted here.
        assertEquals(1, requests().size());
        assertEquals("/config", requests().get(0).getPath());
    }
}
