// Stand-in for the ad network's interstitial, which is not rebuilt here: it is never ready, so
// showAdThen runs the pending action at once.
package adnetwork;

import android.app.Activity;

import net.mivorio.dev230101.app331790.AdState;
import net.mivorio.dev230101.app331790.InterstitialHelperBase;

public class StandInInterstitial extends InterstitialHelperBase {

    @Override
    protected void load() {
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isClosed() {
        return true;
    }

    @Override
    protected boolean canShow() {
        return false;
    }

    @Override
    protected int getState() {
        return AdState.RUN_ON_CLOSE_OR_FAILURE;
    }
}
