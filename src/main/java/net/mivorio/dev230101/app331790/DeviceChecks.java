/*
 * Asks the system whether wallpaper changes are forbidden, through the application singleton. It
 * therefore needs MivorioApplication.onCreate to have run.
 */
package net.mivorio.dev230101.app331790;

import android.app.WallpaperManager;
import android.os.Build;

public final class DeviceChecks {

    private DeviceChecks() {
    }

    /**
     * True when the system does not let this app set a wallpaper (a device policy, say).
     */
    public static boolean isWallpaperDisabled() {
        // isSetWallpaperAllowed exists from API 24, so older devices are reported as not disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        return !WallpaperManager.getInstance(MivorioApplication.getInstance()).isSetWallpaperAllowed();
    }
}
