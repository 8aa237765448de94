/*
 * Base for interstitial ads that runs one queued action at the point chosen by getState: before
 * showing, after showing, on close, or on close or failure. Subclasses report the ad's end through
 * onAdClosed and onAdFailed, and each exit path notifies AdHelper. It also holds static state for
 * an audio-service receiver.
 */
package net.mivorio.dev230101.app331790;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
    boolean adsEnabled = true;
    /**
     * Runs at most once, because runPendingAction nulls it after running.
     */
    private Runnable pendingAction;
    protected abstract void load();
    protected abstract boolean isReady();
    protected abstract boolean showAd(Activity activity);
    protected abstract boolean isClosed();
    protected abstract boolean canShow();
    protected abstract int getState();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Runs the queued action only in the two close states, then tells AdHelper the interstitial is
     * done.
     */
    protected final void onAdClosed() {
        if (getState() == AdState.RUN_ON_CLOSE || getState() == AdState.RUN_ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }

    /**
     * In RUN_ON_CLOSE a failure leaves the action queued; only RUN_ON_CLOSE_OR_FAILURE runs it
     * here.
     */
    protected final void onAdFailed() {
        if (getState() == AdState.RUN_ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }

    /**
     * In RUN_BEFORE_SHOW the action runs first; if canShow then returns false, runPendingAction
     * finds nothing left, though AdHelper is notified again. Returns canShow's result.
     */
    public final boolean showAdThen(Runnable pendingActionRunnable) {
        pendingAction = pendingActionRunnable;
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }

        boolean shown = canShow();
        if (!shown || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }
        return shown;
    }

    public String getPlacementName() {
        return "developer_forgot_about_this_one";
    }

    // When set, the audio item of the next pause broadcast is stored
    static boolean awaitingAudioResume;
    static AudioItem lastAudioItem;
    static Context appContext;
    static LocalBroadcastManager broadcastManager;
    static AudioServiceReceiver audioReceiver;

    /**
     * For a matching broadcast it parses the state extra with valueOf and acts only on Paused,
     * storing the item once when awaitingAudioResume is set.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("");
                AudioService.AudioState state = AudioService.AudioState.valueOf(stateString);

                switch (state) {
                    case Paused:
                        if (awaitingAudioResume) {
                            lastAudioItem = intent.getParcelableExtra("");
                            awaitingAudioResume = false;
                        }
                        break;
                }
            }
        }
    }
}
