/*
 * Exercises HyprMediate.initialize against the mock server: it fetches the configuration with the
 * app key and loads an adapter for each usable provider, a second call while busy is dropped,
 * error replies are posted to the error endpoint, and replies that fail validation, an eCPM floor
 * or a blacklist either skip adapters or are kept out.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Collections;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class InitializeTest extends MediateTestSupport {

    @Test
    public void initializeRequestsTheConfigurationAndLoadsItsAdapters() throws Exception {
        initialize();

        assertEquals("app-key", lastRequestTo("/config").getHeader("Authorization"));
        assertEquals(1, HyprMediate.getInstance().adapters().size());
        assertTrue(HyprMediate.getInstance().adapters().get(0) instanceof HyprMediate_HyprAdapter);
        assertEquals("[init]", heard.calls.toString());
    }

    @Test
    public void aSecondInitializeWhileBusyIsDropped() throws Exception {
        configBody = config.toString();
        // Both calls are made back to back before the looper runs, so the second arrives while the
        // first fetch is still under way.
        HyprMediate.getInstance().initialize(activity, "app-key", "user-1", heard);
        HyprMediate.getInstance().initialize(activity, "app-key", "user-2", heard);
        waitToHear("init");
        // Two more seconds of looper time give a queued second call room to show up as another
        // fetch or another init, had it not been dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        int configRequests = 0;
        for (RecordedRequest request : requests()) {
            configRequests += request.getPath().equals("/config") ? 1 : 0;
        }
        assertEquals(1, configRequests);
        assertEquals(1, Collections.frequency(heard.calls, "init"));
    }

    @Test
    public void anErrorReplyIsRecordedAsAConfigurationError() throws Exception {
        initialize();
        // initialize() writes config into configBody each time, so the second call is served this
        // 401 and error body.
        configStatus = 401;
        config = JsonParser.parseString("{\"status\":\"error\",\"message\":\"bad key\"}").getAsJsonObject();
        initialize();

        RecordedRequest error = lastRequestTo("/errors/events/error");
        assertEquals("configurationError", json(error).get("error_type").getAsString());
        assertEquals("bad key", json(error).get("error_description").getAsString());
        // The error reply has no errorReportingConfiguration, so this key comes from the
        // configuration accepted earlier.
        assertEquals("errors-key", error.getHeader("Authorization"));
    }

    @Test
    public void a406ReplyWithAnInvalidConfigurationDisablesTheSdk() throws Exception {
        configStatus = 406;
        config.remove("virtualCurrency");
        initialize();

        // The test expects showAd to answer through the listener with the disabled error as its
        // latest call.
        HyprMediate.getInstance().showAd();
        assertEquals("error The SDK is disabled", heard.calls.get(heard.calls.size() - 1));
    }

    @Test
    public void aFailedValidationLeavesThePreviousSettingsInForce() throws Exception {
        initialize();
        config.getAsJsonObject("virtualCurrency").addProperty("name", "gems");
        // An exchange rate of 0 fails validation, so the rename to gems in the same reply must not
        // take effect either.
        config.getAsJsonObject("virtualCurrency").addProperty("exchangeRate", 0);
        initialize();

        assertEquals("coins", HyprMediateHelper.getInstance().virtualCurrencyName());
        assertEquals(100.0, HyprMediateHelper.getInstance().virtualCurrencyExchangeRate(), 0.0);
        assertEquals("coins", HyprMediateHelper.getInstance().appConfig().getAsJsonObject("virtualCurrency").get("name").getAsString());
    }

    @Test
    public void aProviderBelowTheMinimumECPMIsSkipped() throws Exception {
        // rewardMin 2 at 100 per 1000 needs an eCPM of at least 20.
        provider().addProperty("eCPM", 19.9);
        initialize();

        assertTrue(HyprMediate.getInstance().adapters().isEmpty());
    }

    @Test
    public void aMatchingBlacklistSkipsTheAdapterAndAnInvalidOneKeepsTheConfigurationOut() throws Exception {
        // The test-mode adapter is "1|1.0": adapter version 1, provider SDK 1.0.
        provider().addProperty("sdkBlacklistRegex", "^1\\|1\\.0$");
        initialize();
        // The pattern matches the adapter's version string, so its only adapter is skipped while
        // the rest of the configuration is kept.
        assertTrue(HyprMediate.getInstance().adapters().isEmpty());
        assertEquals("Sample", HyprMediateHelper.getInstance().appConfig().get("appName").getAsString());

        // "(" is an unclosed group and does not compile as a regular expression; the test expects
        // the whole reply refused, so the appName "Renamed" never lands.
        provider().addProperty("sdkBlacklistRegex", "(");
        config.addProperty("appName", "Renamed");
        initialize();
        assertEquals("Sample", HyprMediateHelper.getInstance().appConfig().get("appName").getAsString());
    }
}
