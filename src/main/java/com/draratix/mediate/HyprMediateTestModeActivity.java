package com.draratix.mediate;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a basic video player activity
 * that plays the test mode video ad.
 */
public class HyprMediateTestModeActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Milliseconds, as Timer.schedule expects. Preparation has 5 seconds before the ad is closed
     * with an error.
     */
    private static final long VIDEO_PREPARE_TIMEOUT = 5000;

    private VideoView videoView;
    private int currentPosition = 0;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Close the video as something went wrong.
     */
    private void closeVideoWithError() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Tells the provider about the error before reporting finished, then closes the activity.
        videoView.stopPlayback();

        HyprTestModeAdProvider.INSTANCE.adHasError();
        HyprTestModeAdProvider.INSTANCE.adHasFinished();

        finish();
    }

    /**
     * Start a timeout timer.
     */
    private void startTimer() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Each call makes a new Timer. stopTimerTask cancels the one held in the field.
        timer = new Timer();

        timerTask = new TimerTask() {
            public void run() {
                // The timer fires on its own thread. The close is posted back to the UI thread
                // because closeVideoWithError asserts the main looper.
                HyprMediateTestModeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeVideoWithError();
                    }
                });
            }
        };
        timer.schedule(timerTask, VIDEO_PREPARE_TIMEOUT);
    }

    /**
     * Stop the timeout timer.
     */
    private void stopTimerTask() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // The field is cleared after cancel, so a second call does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Prevents the user from going back to the app while
     * the ad is being shown.
     */
    @Override
    public void onBackPressed() {}

    /**
     *
     * Stop the timeout timer and return to the mediate implementation.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        stopTimerTask();

        // The reward is reported before finished.
        HyprTestModeAdProvider.INSTANCE.adHasReward();
        HyprTestModeAdProvider.INSTANCE.adHasFinished();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hypr_mediate_test_mode);

        Intent intent = getIntent();
        // Uri.parse throws on null, so the launching intent must carry a "videoUrl" extra.
        String videoURL = intent.getStringExtra("videoUrl");

        videoView = findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        videoView.setVideoURI(Uri.parse(videoURL));

        // The timeout starts before start() so that it covers the whole prepare phase.
        startTimer();

        /*
        * The following starts preparing the video asynchronously.
        * */
        videoView.start();
    }

    /**
     *
     * Stop the timeout timer and return to the mediate implementation.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        HyprTestModeAdProvider.INSTANCE.adHasError();
        HyprTestModeAdProvider.INSTANCE.adHasFinished();
        // The timer is cancelled so it cannot also report an error and finished after this one.
        stopTimerTask();

        finish();

        /*
         * Returning "true" will prevent the onCompletion() callback
         * from being called, which would cause the listeners to be
         * called multiple times.
         */
        return true;
    }

    /**
     * Remember the playback position so the video can continue
     * when the app returns to the foreground.
     */
    @Override
    public void onPause() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        super.onPause();
        // The position is read before pausing. onResume seeks back to it.
        currentPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Every close ends here, so the timeout is cancelled even when it fired itself or the
        // screen is destroyed while preparing; it cannot close a later ad.
        stopTimerTask();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Preparation finished in time, so the pending timeout is cancelled and will not close
        // playback.
        stopTimerTask();
    }

    /**
     * If the user comes back after backgrounding the app, start
     * the activity where it left off
     */
    @Override
    public void onResume() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        super.onResume();
        // On the first resume after onCreate the position is still 0, so playback starts from the
        // beginning.
        videoView.seekTo(currentPosition);
        videoView.start();
    }

}
