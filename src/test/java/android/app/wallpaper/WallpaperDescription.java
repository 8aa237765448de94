// Stand-in for a class of Android 16 that Robolectric 4.18.1's ShadowWallpaperManager names in its
// method signatures; android-all 15 lacks it, and WallpaperManager fails to load without it.
package android.app.wallpaper;

/**
 * Declares no members; only its presence on the test classpath matters.
 */
public final class WallpaperDescription {
}
