/*
 * Serves the app's bundled assets through a content provider, treating the URI path without its
 * leading slash as the asset name. Both asset-file methods open that name with
 * AssetManager.openFd, and query opens it only to learn its length. Every URI is reported as a
 * JPEG image, and the write methods do nothing. The asset manager set in onCreate is shared by all
 * the read methods.
 */
package net.mivorio.dev230101.app331790;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate, which the platform calls before any other provider method.
     */
    private AssetManager assetManager;

    /**
     * Formats an app string resource with the URI, for the FileNotFoundException thrown when an
     * asset can't be opened.
     */
    private static String createErrorMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) { // not supported
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so a path of "/img/a.jpg" names the asset "img/a.jpg".
        String filepath = uri.getPath().substring(1);
        if (filepath != null) {
            try {
                // openFd throws IOException if the asset is missing or can't be opened as a
                // descriptor; that ends in the FileNotFoundException below.
                return assetManager.openFd(filepath);
            } catch (IOException e) {
            }
        }
        throw new FileNotFoundException(createErrorMessage(uri));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String filepath = uri.getPath().substring(1);
        if (filepath != null) {
            try {
                return assetManager.openFd(filepath);
            } catch (IOException e) {
            }
        }
        throw new FileNotFoundException(createErrorMessage(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays 0 if the asset can't be opened, which leaves the size column out below.
        long len = 0L;
        String filepath = uri.getPath().substring(1);
        if (filepath != null) {
            try {
                // Opened only to read the length, then closed at once.
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filepath);
                if (assetFileDescriptor != null) {
                    len = assetFileDescriptor.getLength();
                    try {
                        assetFileDescriptor.close();
                    }
                    catch (IOException e) {
                    }
                }
            } catch (IOException e) {
            }
        }

        // The projection, selection and sort order are ignored. A length of 0 gives three columns;
        // any other length adds SIZE for four.
        String[] columns = (len == 0L) ? new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} :
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Values follow the column order chosen above; for "/img/a.jpg" both the name and DATA are
        // "a.jpg".
        Object[] columnValues = (len == 0L) ? new Object[]{uri.getLastPathSegment(),  "image/jpeg", uri.getLastPathSegment()} :
                new Object[]{uri.getLastPathSegment(), len, "image/jpeg", uri.getLastPathSegment()};
        // The cursor always holds exactly one row.
        cursor.addRow(columnValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned whatever the URI names.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { // not supported
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { // not supported
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { // not supported
        return 0;
    }
}
