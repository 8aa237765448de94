/*
 * Places banners into layouts and owns the one interstitial the whole app shares. Each banner load
 * empties the layout first, so repeated loads never stack banners. The interstitial is built
 * lazily under the class lock. That first call also fills InterstitialHelperBase's static fields
 * (application context, LocalBroadcastManager and audio receiver) before the first load. The
 * interstitial field is package-private, and AdsTest sets and clears it directly.
 */
package net.mivorio.dev230101.app331790;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import adnetwork.StandInBannerView;
import adnetwork.StandInInterstitial;

/**
 * Banners and the app's interstitial, from the ad network in stubs/.
 */
public final class AdHelper {

    /**
     * Null until the first getInterstitial call; while it is null, onInterstitialFinished does
     * nothing.
     */
    static InterstitialHelperBase interstitial;

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdConfig.BannerLocation.CONTENT);
    }

    /**
     * Replaces whatever banner the layout holds, so a later load leaves one banner there.
     */
    public static void loadBanner(Activity activity, LinearLayout layout, AdConfig.BannerLocation location) {
        layout.removeAllViews();
        layout.addView(new StandInBannerView(activity), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The app's interstitial, made and loaded on first use; the audio receiver is registered then.
     */
    static synchronized InterstitialHelperBase getInterstitial(Context context) {
        if (interstitial == null) {
            // Only the application context goes into the static fields, never the activity passed
            // in, so the statics hold no single screen.
            Context app = context.getApplicationContext();
            InterstitialHelperBase.appContext = app;
            InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(app);
            InterstitialHelperBase.audioReceiver = new InterstitialHelperBase.AudioServiceReceiver();
            // Registration sits inside the null check, so it happens once per interstitial however
            // often getInterstitial is called.
            InterstitialHelperBase.broadcastManager.registerReceiver(InterstitialHelperBase.audioReceiver, new IntentFilter(""));
            interstitial = new StandInInterstitial();
            // The first load starts here, before any caller asks to show anything.
            interstitial.load();
        }
        return interstitial;
    }

    /**
     * An interstitial has run its course: load the next one.
     */
    static void onInterstitialFinished() {
        // The field is null before the first getInterstitial call, or after a test clears it, and
        // then there is nothing to reload.
        if (interstitial != null) {
            interstitial.load();
        }
    }
}
