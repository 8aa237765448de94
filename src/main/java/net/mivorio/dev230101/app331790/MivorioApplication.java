/*
 * Publishes the running Application as a static singleton. getInstance returns null until onCreate
 * sets it, so DeviceChecks and PermissionHelper must be called after that.
 */
package net.mivorio.dev230101.app331790;

import android.app.Application;

public class MivorioApplication extends Application {

    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
