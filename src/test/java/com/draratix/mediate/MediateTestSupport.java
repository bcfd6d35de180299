/*
 * Shared Robolectric harness for the SDK tests: each test starts from reset singletons and a
 * MockWebServer that serves the test's current configuration on /config and answers every other
 * path with 201. Tests edit config, call initialize() to serialise and fetch it, then drive the
 * SDK and read back listener calls through heard and server traffic through requests(). The main
 * looper runs only when the helpers idle it, so waitFor advances its clock in steps until a
 * condition holds.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * An app's side of the SDK under Robolectric: a main activity whose configurationEndpoint
 * meta-data points at a MockWebServer standing in for the mediation server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MediateTestSupport {

    protected MockWebServer server;
    protected ActivityController<Activity> mainController;
    protected Activity activity;
    protected JsonObject config;
    /**
     * volatile, as is configBody, because the dispatcher reads both on the server's thread while
     * the test thread sets them.
     */
    protected volatile int configStatus = 200;
    protected volatile String configBody;
    /**
     * Collects requests across calls to requests(), because takeRequest removes each one from the
     * server's queue.
     */
    protected final List<RecordedRequest> requests = new ArrayList<>();
    protected final Heard heard = new Heard();

    /** Records every listener call as a word, such as "reward 2 coins". */
    protected static class Heard implements HyprMediateListenerWithInit {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        public void hyprMediateInitializationComplete() { calls.add("init"); }
        public void hyprMediateCanShowAd(boolean canShowAd) { calls.add("canShowAd " + canShowAd); }
        public void hyprMediateErrorOccurred(HyprMediateError error) { calls.add("error " + error.errorDescription()); }
        public void hyprMediateStartedDisplaying() { calls.add("started"); }
        public void hyprMediateRewardDelivered(HyprMediateReward reward) { calls.add("reward " + reward); }
        public void hyprMediateFinishedDisplaying() { calls.add("finished"); }
    }

    @Before
    public void startServerAndApp() throws Exception {
        // Clears the SDK's singletons so each test starts uninitialized; the fields are reached
        // directly from the same package.
        HyprMediate.HyprMediateSharedInstance = null;
        HyprMediateHelper.sharedInstance = null;
        HyprMediateAnalyticsManager.sharedInstance = null;
        HyprUtilities.sharedInstance = null;
        // The enum provider outlives each test, so its listener is cleared first, and
        // adHasFinished then resets its on-screen flag without telling anyone.
        HyprTestModeAdProvider.INSTANCE.setListener(null);
        HyprTestModeAdProvider.INSTANCE.adHasFinished();

        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/config")) {
                    return new MockResponse().setResponseCode(configStatus).setBody(configBody);
                }
                // Analytics and error posts, and any other path, get a 201 with a small JSON body.
                return new MockResponse().setResponseCode(201).setBody("{\"created\":true}");
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        // Gson's lenient parser accepts the single quotes, and toString writes standard JSON. Each
        // B/ becomes the server's base URL, so analytics, errors and videoUrl all point here. The
        // blacklist value ^0\| matches only version strings starting "0|", so the test-mode
        // adapter is kept.
        config = JsonParser.parseString(("{'testMode':false,'appConfigRefreshInterval':3600,'canShowAdTimeoutInSeconds':5,"
                + "'logFullConfig':false,'generationNumber':1,'appId':7,'appName':'Sample','distributorId':3,"
                + "'distributorName':'Sample Games',"
                + "'virtualCurrency':{'name':'coins','exchangeRate':100,'rewardMin':2,'rewardMax':50,'roundUp':false},"
                + "'analyticsConfiguration':{'endpoint':'B/analytics','APIKey':'analytics-key'},"
                + "'errorReportingConfiguration':{'endpoint':'B/errors','APIKey':'errors-key'},"
                + "'adProviderConfigurations':[{'providerName':'HyprMediate','eCPM':30,'providerID':1,"
                + "'sdkBlacklistRegex':'^0\\\\|','videoUrl':'B/ad.mp4'}]}").replace("B/", base + "/")).getAsJsonObject();

        mainController = Robolectric.buildActivity(Activity.class).setup();
        activity = mainController.get();
        // The endpoint goes into the application's meta-data on the package manager's shadow,
        // after the activity exists.
        Bundle metaData = new Bundle();
        metaData.putString("configurationEndpoint", base + "/config");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected JsonObject provider() {
        // The live first provider object inside config, so edits to it reach the next
        // initialize().
        return config.getAsJsonArray("adProviderConfigurations").get(0).getAsJsonObject();
    }

    /** Idles the main looper, advancing its clock, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 100 ms of looper time, 50 seconds in all; the real 5 ms sleep gives
        // other threads, such as the server's, time to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a timeout fails with the calls heard so far.
        assertTrue("timed out; heard " + heard.calls, condition.getAsBoolean());
    }

    protected void waitToHear(String call) throws InterruptedException {
        waitFor(() -> heard.calls.contains(call));
    }

    /** Serves the configuration as it stands now and initializes the SDK as an app does. */
    protected void initialize() throws InterruptedException {
        configBody = config.toString();
        int before = heard.calls.size();
        HyprMediate.getInstance().initialize(activity, "app-key", "user-1", heard);
        // Only an init heard after this call counts, so a test's second initialize waits for its
        // own completion, not the first one's.
        waitFor(() -> heard.calls.subList(before, heard.calls.size()).contains("init"));
    }

    /** Shows an ad and returns the test-mode screen that the SDK started. */
    protected HyprMediateTestModeActivity showAd() {
        return showAdScreen().get();
    }

    /** Shows an ad and returns the controller of the test-mode screen that the SDK started. */
    protected ActivityController<HyprMediateTestModeActivity> showAdScreen() {
        HyprMediate.getInstance().showAd();
        // Idling runs showAd's posted work, which starts the test-mode screen; Robolectric records
        // that intent without launching it, so the screen is built and set up here from the
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(HyprMediateTestModeActivity.class, intent).setup();
    }

    protected ShadowVideoView videoOf(HyprMediateTestModeActivity screen) {
        return shadowOf((VideoView) screen.findViewById(R.id.videoView));
    }

    protected static JsonObject json(RecordedRequest request) {
        // clone() reads a copy of the buffered body, so one request can be parsed more than once.
        return JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
    }

    /** Every request the server has received so far, after the posts under way have landed. */
    protected List<RecordedRequest> requests() throws InterruptedException {
        // takeRequest waits up to 300 ms for each next request and returns null when none comes,
        // which ends the loop.
        for (RecordedRequest request; (request = server.takeRequest(300, TimeUnit.MILLISECONDS)) != null; ) {
            requests.add(request);
        }
        return requests;
    }

    /**
     * The latest request to the path, or null if there is none.
     */
    protected RecordedRequest lastRequestTo(String path) throws InterruptedException {
        RecordedRequest found = null;
        for (RecordedRequest request : requests()) {
            if (request.getPath().equals(path)) {
                found = request;
            }
        }
        return found;
    }
}
