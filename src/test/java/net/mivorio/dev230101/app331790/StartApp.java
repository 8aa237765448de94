/*
 * Starts the app the way a launcher does, by resolving the package's launch intent and building
 * that activity through its full start-up. It then drains the image loads the activity queued, so
 * its views show their bitmaps. The test renders the resulting window into a PNG, while ViewerTest
 * reuses startLauncher and finishImageLoads to reach a loaded index and viewer.
 */
package net.mivorio.dev230101.app331790;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as a launcher would, and saves its window to target/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the manifest's launcher activity and lets its image loads finish. */
    static Activity startLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's MAIN/LAUNCHER activity; a null intent here, if none is declared,
        // fails on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Robolectric's setup() runs create, start, postCreate, resume and visible, so the layout
        // exists before the loads are drained.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        finishImageLoads();
        return activity;
    }

    /** Waits for every AsyncTask started so far, then delivers their results. */
    static void finishImageLoads() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this no-op marker
        // completes only after every task queued before it; tasks sent to another executor are not
        // waited for.
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // Throws TimeoutException if the earlier tasks take longer than 10 seconds.
        marker.get(10, TimeUnit.SECONDS);
        // AsyncTask results are posted to the main looper, so idling it delivers them to the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        View root = startLauncher().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream fails if the
        // target directory does not exist.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
