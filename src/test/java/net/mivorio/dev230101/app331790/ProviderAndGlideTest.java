/*
 * Checks, under Robolectric, that a content provider serves the app's bundled assets by content
 * URI to any ContentResolver client, and that Glide decodes an asset photo into an ARGB_8888
 * bitmap. The provider tests compare the bytes read through the resolver with IndexTest.asset for
 * the same path. They read an asset's details back through a query cursor and confirm that write
 * calls change nothing. A missing path must fail with the app's own FileNotFoundException message,
 * while its query still answers with a name. The Glide test starts an asynchronous load and pumps
 * the main looper until the callback delivers the bitmap.
 */
package net.mivorio.dev230101.app331790;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProviderAndGlideTest {

    /**
     * The text after this prefix is an asset path, so "Gallery34043/gallery_0/photo_1.jpg"
     * appended here must yield that asset's bytes.
     */
    private static final String BASE = "content://net.mivorio.dev230101.app331790.provider.FileAssetProvider/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every call goes through the ContentResolver, so the provider is reached by authority as any
     * client would reach it, not by calling it directly.
     */
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Drains the whole descriptor into memory; closing the stream from createInputStream also
     * closes the descriptor it wraps.
     */
    private static byte[] read(AssetFileDescriptor descriptor) throws Exception {
        try (InputStream in = descriptor.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anotherAppReadsTheSharedAssetAndItsDetails() throws Exception {
        Uri uri = Uri.parse(BASE + "Gallery34043/gallery_0/photo_1.jpg");
        byte[] asset = IndexTest.asset("Gallery34043/gallery_0/photo_1.jpg");
        assertArrayEquals(asset, read(resolver.openAssetFileDescriptor(uri, "r")));
        assertArrayEquals(asset, read(resolver.openTypedAssetFileDescriptor(uri, "image/*", null)));
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            // The DATA column holds only the file name, not the full asset path.
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        }

        // The provider is read-only: insert returns null, and update and delete report 0 rows; the
        // reread below proves the bytes did not change.
        assertNull(resolver.insert(uri, new ContentValues()));
        assertEquals(0, resolver.update(uri, new ContentValues(), null, null));
        assertEquals(0, resolver.delete(uri, null, null));
        assertArrayEquals(asset, read(resolver.openAssetFileDescriptor(uri, "r")));
    }

    @Test
    public void aMissingAssetIsNotFoundByNameAndHasNoSize() throws Exception {
        Uri uri = Uri.parse(BASE + "Gallery34043/gallery_0/missing.jpg");
        // The expected message is the string resource with the URI formatted into it, and both
        // open calls must throw exactly this text.
        String expected = app.getString(R.string.unable_to_open_file, uri);
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException ex) {
            assertEquals(expected, ex.getMessage());
        }
        try {
            resolver.openTypedAssetFileDescriptor(uri, "image/*", null);
            fail();
        } catch (FileNotFoundException ex) {
            assertEquals(expected, ex.getMessage());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // A missing asset has no SIZE column at all (-1), not a null value, while DISPLAY_NAME
            // is still taken from the last path segment.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void glideStartedInTheAppDecodesPhotosAsArgb8888() throws Exception {
        // A one-element array lets the anonymous callback hand back its result, because a captured
        // local must stay effectively final.
        final Bitmap[] loaded = new Bitmap[1];
        Glide.with(app).load(Uri.parse("file:///android_asset/Gallery34043/gallery_0/photo_2.jpg")).asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = resource;
                    }
                });
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
        // time so Glide's delivery posted there can run; on timeout loaded[0] stays null and the
        // next line throws.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
        assertEquals(IndexTest.assetPixel("Gallery34043/gallery_0/photo_2.jpg"), loaded[0].getPixel(0, 0));
    }
}
