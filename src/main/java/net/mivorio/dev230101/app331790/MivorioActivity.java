/*
 * Fixes the order that every screen's onCreate follows: theme overlay, super, the subclass's
 * content view, toolbar setup, then a posted ad hook. Subclasses steer each step through the
 * abstract questions they answer. ParentChecker resolves candidate parent class names at run time.
 */
package net.mivorio.dev230101.app331790;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of both screens: theme overrides for detail screens, the content view, the toolbar as
 * action bar with an up arrow when the parent can be reached, and a delayed ad load once the
 * window shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // The overlay must be applied before super.onCreate, because AppCompat reads theme
            // attributes while it sets up the window.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // When isToolbarEnabled is true, the layout set here must contain R.id.toolbar, since the
        // next block looks it up.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Up goes to the manifest's parent through AppCompat's onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // post queues the hook behind the main-thread work already waiting. The isFinishing check
        // skips it for a screen that was finished during creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Falls back to the activity title when no toolbar was installed as the action bar.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected int getDetailOverridesResId() {
        // Used only when isDetailActivity is true; subclasses override it to pick another overlay.
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Empty by default; screens that show ads override it.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    public static class ParentChecker {

        /**
         * True when the activity names a parent class that loads and is not the activity's own.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The activity's own class name is skipped, so a screen that lists itself does not
            // count as reachable. The first other name that Class.forName loads returns true.
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException ex) {
                    // Not part of this build.
                }
            }
            return false;
        }
    }
}
