/*
 * Runs the SDK's public flow inside a Robolectric test. It points the configuration request at the
 * server named by the mediation.server property, then initializes, checks inventory and shows an
 * ad. After each step it turns the main looper until the listener has heard one more callback. The
 * ad screen is built from the intent the SDK started, and its video is finished by hand. The test
 * then expects two further callbacks before it changes the user id and waits for the analytics
 * posts.
 */
package com.draratix.mediate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.VideoView;

import com.draratix.mediate.HyprMediate;
import com.draratix.mediate.HyprMediateError;
import com.draratix.mediate.HyprMediateListenerWithInit;
import com.draratix.mediate.HyprMediateReward;
import com.draratix.mediate.HyprMediateTestModeActivity;
import com.draratix.mediate.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, run under Robolectric against the stand-in mediation server (see
 * run-example.sh): initialize, check inventory, show an ad played to completion, change the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Every listener call in the order it arrived. Its size is the only thing idleUntilHeard waits
     * on, so the steps are checked by how many callbacks came, not by which ones.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Each callback only logs and appends a short line, so any callback, an error included, counts
     * toward the next step's target.
     */
    private final HyprMediateListenerWithInit listener = new HyprMediateListenerWithInit() {
        public void hyprMediateInitializationComplete() { hear("initialization complete"); }
        public void hyprMediateCanShowAd(boolean canShowAd) { hear("can show ad: " + canShowAd); }
        public void hyprMediateErrorOccurred(HyprMediateError error) { hear("error: " + error); }
        public void hyprMediateStartedDisplaying() { hear("started"); }
        public void hyprMediateRewardDelivered(HyprMediateReward reward) { hear("reward: " + reward); }
        public void hyprMediateFinishedDisplaying() { hear("finished"); }
    };

    /**
     * Runs on the main looper, because that is where the SDK delivers its callbacks.
     */
    private void hear(String call) {
        System.out.println("app heard " + call);
        heard.add(call);
    }

    /** Runs the main looper until the listener has heard something new. */
    private void idleUntilHeard(int count) throws InterruptedException {
        // Up to 200 rounds, each advancing looper time by 100 ms and sleeping 20 ms of real time.
        // The real sleep lets worker threads, such as the HTTP and advertising id threads, post
        // back. The loop gives up after about 4 s of real time, or 20 s of looper time.
        for (int i = 0; i < 200 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A count still short after the last round fails the test and shows everything heard so
        // far.
        if (heard.size() < count) {
            throw new AssertionError("The SDK did not answer; heard " + heard);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        // The SDK reads its configuration URL from the app's manifest meta-data, so the test
        // writes it into the package info that Robolectric keeps for this app. Without the
        // property, the URL's root is a loopback address.
        metaData.putString("configurationEndpoint", System.getProperty("mediation.server", "http://127.0.0.1:18765") + "/config");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        // The API key comes from the mediation.apiKey property, with a fixed default.
        // Initialization must report back once before inventory is checked.
        HyprMediate.getInstance().initialize(activity, System.getProperty("mediation.apiKey", "sample-api-key"), "example-user", listener);
        idleUntilHeard(1);

        HyprMediate.getInstance().checkInventory();
        idleUntilHeard(2);

        HyprMediate.getInstance().showAd();
        // The ad screen's intent can only be taken after the SDK has started it, so the test waits
        // here first.
        idleUntilHeard(3);
        Intent adScreen = shadowOf(activity).getNextStartedActivity();
        HyprMediateTestModeActivity screen = Robolectric.buildActivity(HyprMediateTestModeActivity.class, adScreen).setup().get();
        // The video plays to its end, as a device's player would report it.
        shadowOf((VideoView) screen.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        // Completion must bring two more callbacks, five in all, before the user id is changed.
        idleUntilHeard(5);

        HyprMediate.getInstance().setUserId("example-user-2");
        System.out.println("app set the user id to example-user-2");
        // The analytics posts are on their way; give them a moment to land before exiting.
        Thread.sleep(1000);
    }
}
