/*
 * Chooses between wallpaper paths from the permission state and the package manager, both read
 * through the application singleton. It can also start the system picker as the fallback.
 */
package net.mivorio.dev230101.app331790;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * The "set as" chooser is preferred when the app may not set the wallpaper itself.
     */
    public static boolean useSetAsChooser() {
        // Any result other than granted counts as not allowed and leads to the chooser.
        return ContextCompat.checkSelfPermission(MivorioApplication.getInstance(), Manifest.permission.SET_WALLPAPER)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the system's wallpaper picker answers ACTION_SET_WALLPAPER.
     */
    public static boolean hasFallbackHandler() {
        MivorioApplication app = MivorioApplication.getInstance();
        // resolveActivity is null when no activity matches, so this is false on a device with no
        // picker. IndexTest registers one to make it true.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(app.getPackageManager()) != null;
    }

    public static void runFallback(Activity activity) {
        // Throws ActivityNotFoundException if nothing answers, so check hasFallbackHandler first.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
