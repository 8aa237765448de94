/*
 * Reports the theme resource in force for a context, asking the package manager for an activity's
 * manifest entry.
 */
package net.mivorio.dev230101.app331790;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme in force: the activity's own from the manifest, else the application's.
     */
    public static int getThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                // getThemeResource gives the activity's own theme when the manifest sets one, else
                // the application's.
                return context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException ex) {
                // Fall back to the application's theme.
            }
        }
        // Contexts that are not activities come straight here.
        return context.getApplicationInfo().theme;
    }
}
