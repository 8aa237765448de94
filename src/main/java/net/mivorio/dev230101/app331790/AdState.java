/*
 * Four int codes that a getState implementation returns. They choose at which point the action
 * given to showAdThen runs, and AdsTest traces each one.
 */
package net.mivorio.dev230101.app331790;

/**
 * When InterstitialHelperBase.showAdThen runs its pending action.
 */
public final class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_CLOSE = 2;
    public static final int RUN_ON_CLOSE_OR_FAILURE = 3;

    private AdState() {
    }
}
