/*
 * Holds only the banner placement enum that AdHelper.loadAd passes on.
 */
package net.mivorio.dev230101.app331790;

public final class AdConfig {

    public enum BannerLocation {
        CONTENT
    }

    private AdConfig() {
    }
}
