/*
 * Routes every activity start through the app's shared interstitial. launch wraps startActivity in
 * a Runnable and hands it to showAdThen, whose policy decides when the start happens.
 */
package net.mivorio.dev230101.app331790;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity behind the app's interstitial.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(final Activity activity, final Intent intent) {
        AdHelper.getInterstitial(activity).showAdThen(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
