/*
 * Robolectric checks of the ad flow: banners placed by both screens, when each showAdThen policy
 * runs its action, opening a photo behind the interstitial, and the paused-audio broadcast. Tests
 * plant a Policy in AdHelper's shared field, and the @After method clears it, so no test inherits
 * another's interstitial.
 */
package net.mivorio.dev230101.app331790;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** An interstitial whose policy and readiness a test sets; it counts its loads. */
    static final class Policy extends InterstitialHelperBase {
        /**
         * The AdState code that the base class reads through getState.
         */
        final int state;
        final boolean ready;
        int loads;

        Policy(int state, boolean ready) {
            this.state = state;
            this.ready = ready;
        }

        /**
         * load only counts, so a test can assert how many loads a path asked for.
         */
        @Override protected void load() { loads++; }
        @Override protected boolean isReady() { return ready; }
        /**
         * Showing succeeds exactly when the policy is ready.
         */
        @Override protected boolean showAd(Activity activity) { return ready; }
        @Override protected boolean isClosed() { return false; }
        @Override protected boolean canShow() { return ready; }
        @Override protected int getState() { return state; }
    }

    /**
     * runs[0] counts the action's runs across a whole test, so the checks below are cumulative.
     */
    private final int[] runs = new int[1];
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs[0]++;
        }
    };

    /**
     * Without this reset the static field keeps the last Policy, and getInterstitial in a later
     * test would return it instead of building its own.
     */
    @After
    public void forgetTheAppsInterstitial() {
        AdHelper.interstitial = null;
    }

    private Policy install(int state, boolean ready) {
        Policy policy = new Policy(state, ready);
        AdHelper.interstitial = policy;
        return policy;
    }

    /**
     * Expects one banner right after create. After start, resume and visible, it expects still one
     * banner, but a different view, with the text Ad.
     */
    private static <T extends Activity> void assertOneFreshBanner(ActivityController<T> controller) {
        LinearLayout adLayout = controller.get().findViewById(R.id.contentAdLayout);
        assertEquals(1, adLayout.getChildCount());
        View fromCreate = adLayout.getChildAt(0);
        // visible attaches the window, so the posted onDelayedAdLoad runs, and the banner must
        // then have been replaced rather than added.
        controller.start().resume().visible();
        assertEquals(1, adLayout.getChildCount());
        assertNotSame(fromCreate, adLayout.getChildAt(0));
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void bothScreensShowOneBannerAfterTheDelayedLoad() {
        assertOneFreshBanner(Robolectric.buildActivity(Gallery34043.class).create());
        assertOneFreshBanner(Robolectric.buildActivity(Gallery34043_Content.class).create());
    }

    @Test
    public void theActionRunsWhenEachPolicySays() {
        // RUN_BEFORE_SHOW runs the action inside showAdThen. A later close does not run it again:
        // runs goes from 0 to 1 and stays at 1.
        Policy before = install(AdState.RUN_BEFORE_SHOW, true);
        assertTrue(before.showAdThen(action));
        assertEquals(1, runs[0]);
        before.onAdClosed();
        assertEquals(1, runs[0]);

        // RUN_AFTER_SHOW also runs it within the call, making 2.
        assertTrue(install(AdState.RUN_AFTER_SHOW, true).showAdThen(action));
        assertEquals(2, runs[0]);

        // When the ad is not ready, showAdThen returns false yet still runs the action, making 3.
        // It also asks for exactly one load.
        Policy notReady = install(AdState.RUN_ON_CLOSE, false);
        assertFalse(notReady.showAdThen(action));
        assertEquals(3, runs[0]);
        assertEquals(1, notReady.loads);

        // Ready and waiting for close: a failure leaves runs at 3, the first close makes 4, and
        // the second close adds nothing. By then the Policy has counted three loads.
        Policy onClose = install(AdState.RUN_ON_CLOSE, true);
        assertTrue(onClose.showAdThen(action));
        onClose.onAdFailed();
        assertEquals(3, runs[0]);
        onClose.onAdClosed();
        onClose.onAdClosed();
        assertEquals(4, runs[0]);
        assertEquals(3, onClose.loads);

        // This code waits for close or failure: the first failure runs the action (5), and a
        // second failure does not.
        Policy onFailure = install(AdState.RUN_ON_CLOSE_OR_FAILURE, true);
        onFailure.showAdThen(action);
        assertEquals(4, runs[0]);
        onFailure.onAdFailed();
        onFailure.onAdFailed();
        assertEquals(5, runs[0]);
    }

    @Test
    public void openingAPhotoWaitsForTheAppsInterstitial() throws Exception {
        // The index screen is created first and the Policy installed after, so the tap below uses
        // the Policy.
        Activity index = StartApp.startLauncher();
        Policy policy = install(AdState.RUN_ON_CLOSE, true);
        IndexTest.cell(index, 1).performClick();
        // The tap goes through the interstitial, so nothing has started before the close.
        assertNull(shadowOf(index).getNextStartedActivity());
        policy.onAdClosed();
        // After the close, the start arrives carrying the tapped position 1.
        assertEquals(1, shadowOf(index).getNextStartedActivity().getIntExtra("index_position", -1));
    }

    @Test
    public void aPausedBroadcastStoresTheItemOnlyWhileAwaited() throws Exception {
        Activity index = StartApp.startLauncher();
        // The tap makes getInterstitial build the app's interstitial, which registers the receiver
        // that the broadcasts below reach.
        IndexTest.cell(index, 0).performClick();
        assertNotNull(AdHelper.interstitial);

        // The state and the item are read under the same hidden name "", so the item read back is
        // null whenever the state is there.
        Intent paused = new Intent("").putExtra("", AudioService.AudioState.Paused.name());
        // sendBroadcastSync delivers at once on this thread, so the state can be checked on the
        // next line.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        InterstitialHelperBase.lastAudioItem = new AudioItem();
        InterstitialHelperBase.awaitingAudioResume = false;
        // With nothing awaited, the broadcast leaves the stored item in place.
        broadcasts.sendBroadcastSync(paused);
        assertNotNull(InterstitialHelperBase.lastAudioItem);

        InterstitialHelperBase.awaitingAudioResume = true;
        // While a resume is awaited, the same broadcast clears both the flag and the item.
        broadcasts.sendBroadcastSync(paused);
        assertFalse(InterstitialHelperBase.awaitingAudioResume);
        assertNull(InterstitialHelperBase.lastAudioItem);
    }
}
