/*
 * Decodes an asset on a worker thread and stores the drawable in ImageCache from there. It then
 * hands the drawable to the view on the main thread, but only if the view still wants it. A failed
 * open or decode yields null, which onPostExecute ignores, so the view keeps whatever it showed.
 */
package net.mivorio.dev230101.app331790;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset off the main thread and caches it. The view gets it only while its tag still
 * names that asset, so a recycled view keeps the image it waits for now.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * Weak, so a pending task does not keep a departed screen's view alive.
     */
    private final WeakReference<ImageView> viewRef;
    private final Context context;
    private final String assetPath;

    public ImageLoadTask(ImageView view, String assetPath) {
        viewRef = new WeakReference<ImageView>(view);
        // Only the application context is kept, taken while still on the constructing thread, so
        // the task holds no activity.
        context = view.getContext().getApplicationContext();
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it cannot decode. Nothing is cached then, so a
            // later miss tries again.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // The drawable is cached before returning, so the work is kept even when the view has
            // gone or moved on to another asset.
            ImageCache.getInstance(context).put(assetPath, drawable);
            return drawable;
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                // Ignored.
            }
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView view = viewRef.get();
        // A collected view means the screen has gone. A tag that now names another path means the
        // view was reused. Calling equals on assetPath also rejects a null tag.
        if (drawable != null && view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
