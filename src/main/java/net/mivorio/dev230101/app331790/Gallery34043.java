/*
 * Shows a grid of photo thumbnails from the app's assets and lets the user open one, set it as
 * wallpaper or share it from a long-press menu. A tap goes from PhotoViewHolder.onClick to
 * onIndexChanged, which starts the detail screen with the tapped position. A long-press builds a
 * menu whose item ids are adapter positions and whose group ids choose the action handled in
 * onContextItemSelected. Setting a wallpaper first needs storage write permission, and
 * pendingPosition carries the chosen photo across the permission request. The image is then either
 * streamed straight to WallpaperManager or copied to shared Pictures storage, indexed in
 * MediaStore and offered to other apps through a chooser, while wallpaperPending, shared with
 * WallpaperReceiver, decides whether a success toast appears.
 */
package net.mivorio.dev230101.app331790;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery34043 extends MivorioActivity implements IndexCallback {

    /**
     * Computed once when the class loads and shared by every instance and by the static
     * PhotoViewHolder, which reads it to decide whether to attach a context menu and whether to
     * add the wallpaper entry.
     */
    private static boolean allowWallpaper = !DeviceChecks.isWallpaperDisabled();
    private static boolean allowShare = true;
    private static ParentChecker parentCheck = new ParentChecker();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * Set to 2 before the storage permission request; the same value is the case handled in
     * onRequestPermissionsResult, so both must stay equal for the wallpaper to be applied after
     * the grant.
     */
    int permissionRequestCode;
    int themeResId = -1;
    private int selectedIndex = -1;
    /**
     * Adapter position of the photo chosen for wallpaper, kept because the permission result
     * callback carries no position of its own.
     */
    private int pendingPosition;
    /**
     * Set just before a direct WallpaperManager call and cleared either on failure or by
     * WallpaperReceiver, so the success toast appears once per request.
     */
    private boolean wallpaperPending = false;
    final private BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Square thumbnail edge in pixels, derived from the display size in onCreate and handed to the
     * adapter and each view holder.
     */
    private int thumbWidth = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decorations; 0 or any other value gives a single-column list
     * in onCreate.
     */
    private int layoutType = 1;

    public Gallery34043() {
    }

    /**
     * Copies the photo at this position from assets into Pictures/Lips Wallpapers under a name not
     * yet taken, then asks the media scanner to index it. It returns the target file URI, or null
     * when the asset path is empty. If the copy throws, the partial file is deleted and a failure
     * toast shown, but the target URI is still returned.
     */
    private Uri exportPhoto(int position, boolean isWallpaper) {

        Uri assetUri = null;
        Uri exportTo = null;

        String assetPath = getPhotoAssetPath(position);

        if (assetPath != "") {

            assetUri = Uri.parse(assetPath);

            if (assetUri != null) {

                // Get file extension
                String fileSaveName = assetUri.getLastPathSegment();
                String ext = fileSaveName.substring(fileSaveName.lastIndexOf("."));

                // Wallpaper exports are always named "wallpaper" plus an extension, so repeated
                // exports land as wallpaper.jpg, wallpaper1.jpg and so on through uniqueFileUri.
                if (isWallpaper) {
                    if (fileSaveName != null && !"".equals(fileSaveName)) {
                        ext = fileSaveName.substring(fileSaveName.lastIndexOf("."));
                        fileSaveName = "wallpaper";
                    } else {
                        fileSaveName = "wallpaper";
                        ext = ".jpg";
                    }
                } else if (fileSaveName == null || "".equals(fileSaveName)) {
                    fileSaveName = "image";
                    ext = ".jpg";
                }

                File exportDir = null;

                // From API 8 the public Pictures directory comes from the platform; older versions
                // build the same folder by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Lips Wallpapers");
                } else {
                    exportDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Lips Wallpapers");
                }

                // Make sure it exists:
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }

                String exportPath = exportDir.getAbsolutePath();

                if (exportPath != null) {
                    // Picks the first file name not yet present in the folder, so an earlier
                    // export is never overwritten.
                    String uniqueUri = uniqueFileUri(exportPath, fileSaveName, ext);
                    if (uniqueUri != null) {
                        exportTo = Uri.parse(uniqueUri);
                    }
                }

                if (exportTo != null) {

                    File exportToFile = new File(exportTo.getPath());

                    try {
                        // The copy finishes before the scan broadcast, so the media scanner is
                        // pointed at a complete file.
                        copyAsset(getResources().getAssets().openFd(assetPath), exportToFile);

                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(exportTo);
                        sendBroadcast(mediaScanIntent);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // Deleting the partial file frees its name for the next export.
                        exportToFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return exportTo;
    }

    /**
     * Maps a file on disk to a MediaStore images content URI by matching its absolute path against
     * the DATA column. If a row matches, its _ID is appended to the external images URI; if none
     * does but the file exists, a new row is inserted; otherwise the result is null.
     */
    private static Uri findMediaUri(Context context, File file) {

        String filePath = file.getAbsolutePath();

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = new String[]{filePath};

        Uri mediaContentUri = null;
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            int rowID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            mediaContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(rowID));
        } else if (file.exists()) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DATA, filePath);
            mediaContentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        }
        // The cursor is closed on every path, including when no row matched.
        if (cursor != null) {
            cursor.close();
        }
        return mediaContentUri;
    }

    private static String uniqueFileUri(String wallpaperDir, String originalName, String extension) {

        String alternateName = originalName+extension;

        File newFile = new File(wallpaperDir, alternateName);

        int ctr = 0;

        while (newFile.exists()) {

            ctr++;
            alternateName = originalName + ctr + extension;
            newFile = new File(wallpaperDir, alternateName);
        }

        return "file://" + wallpaperDir + File.separator + alternateName;
    }

    /**
     * Streams the asset through an 8 KiB buffer into dstFile, creating or truncating it. Any
     * IOException is logged and rethrown, so exportPhoto can delete the partial file and show its
     * failure toast.
     */
    private static void copyAsset(AssetFileDescriptor assetFd, File dstFile) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8 * 1024];
            int bufferLength;

            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            // Only bufferLength bytes are written each pass, so the last, shorter chunk is not
            // padded with stale buffer data.
            while ((bufferLength = in.read(buffer)) != -1) {
                out.write(buffer, 0, bufferLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes it, so the final bytes reach the file
            // only in this block.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds the asset path of the full-size photo at index from the photo_files array, for
     * example entry "a.jpg" gives "Gallery34043/gallery_0/a.jpg", and an empty entry gives "",
     * which callers take as no photo. The index comes from adapter positions over the thumbnail
     * array, so both arrays are read at the same positions.
     */
    private String getPhotoAssetPath(int index) {

        String assetPath = null;

        String[] photoFiles = getResources().getStringArray(R.array.Gallery34043_photo_files);

        if (!"".equals(photoFiles[index])) {

            StringBuilder builder = new StringBuilder("Gallery34043");
            builder.append("/").append("gallery_0");
            builder.append("/").append(photoFiles[index]);

            assetPath = builder.toString();
        } else {
            assetPath = "";
        }

        return assetPath;
    }

    /**
     * Only before Gingerbread, and only when PermissionHelper does not ask for the chooser, is the
     * asset streamed straight to WallpaperManager; every other case goes through
     * setWallpaperViaChooser.
     */
    private void applyWallpaper(int index) {

        if (allowWallpaper) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.useSetAsChooser()) {

                String path = getPhotoAssetPath(index);

                if (path != "") {
                    try {
                        // Flag that this request is pending so we can intercept
                        // the change callback from the system.
                        wallpaperPending = true;

                        InputStream is = getResources().getAssets().open(path);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            // Replacing the wallpaper makes the system broadcast
                            // ACTION_WALLPAPER_CHANGED, which WallpaperReceiver turns into the
                            // success toast while wallpaperPending is set; the stream is closed in
                            // the finally block even if setStream throws.
                            manager.setStream(is);
                        } finally {
                            is.close();
                        }

                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        // Clearing the flag on failure stops a later wallpaper change from showing
                        // the success toast for this request.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperViaChooser(index);
            }
        }
    }

    /**
     * Copies the photo out through exportPhoto, finds or creates its MediaStore entry and sends an
     * ACTION_ATTACH_DATA chooser so another app can use the image. When no app accepts it, either
     * PermissionHelper's fallback runs or the asset is streamed to WallpaperManager as in
     * applyWallpaper.
     */
    private void setWallpaperViaChooser(int index) {

        if (allowWallpaper) {
            String path = getPhotoAssetPath(index);
            if (path != "") {
                Uri exportUri = exportPhoto(index, allowWallpaper);
                File exportDest = new File(exportUri.getPath());
                // The file is looked up or registered in MediaStore so the intent carries a
                // content URI, which is what the read and write grant flags below apply to.
                Uri mediaUri = findMediaUri(this, exportDest);

                if (mediaUri != null) {
                    // ACTION_ATTACH_DATA with an image type lets other apps offer to use the
                    // picture, for example as wallpaper.
                    Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setIntent.setDataAndType(mediaUri, "image/*");
                    setIntent.putExtra("mimeType", "image/*");
                    setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        // Reached only when no app can take the chooser intent.
                        if (PermissionHelper.hasFallbackHandler()) {
                            PermissionHelper.runFallback(this);
                        } else {
                            // No app takes the image, so set the wallpaper directly.
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;

                                        InputStream is = getResources().getAssets().open(path);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        try {
                                            manager.setStream(is);
                                        } finally {
                                            is.close();
                                        }

                                        getActivityTitleForAnalytics();

                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                                // Ignored.
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The detail activity class is resolved by name at runtime, so if it cannot be found the tap
     * does nothing. CLEAR_TOP brings back an existing instance in the task instead of stacking
     * another, and "index_position" carries the tapped position.
     */
    @Override
    public final void onIndexChanged(int position) {
        try {
            Class cls = Class.forName("net.mivorio.dev230101.app331790.Gallery34043_Content");

            Intent photoIntent = new Intent(this, cls);
            photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            photoIntent.putExtra("index_position", position);
            ActivityLauncher.launch(this, photoIntent);
        } catch (ClassNotFoundException ex) {
            // Ignored.
        }
    }

    // Override to return the activity title to report for analytics.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery34043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported together with the title above.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the adapter position and the group id carries the action (1
        // wallpaper, 3 share), as set in onCreateContextMenu.
        int position = item.getItemId();

        // getAdapterPosition gives NO_POSITION (-1) for a holder that was not bound when the menu
        // was built, so such items go to the superclass.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Group 1 is the wallpaper entry.
            case 1:
                if (allowWallpaper) {
                    permissionRequestCode = 2;
                    pendingPosition = position;

                    // Export the wallpaper to external storage.
                    // Request permission to do this if not yet granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // When the user has declined before, a dialog explains the request; only
                        // the positive button asks again, so cancelling leaves pendingPosition set
                        // but unused.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            final String msg = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery34043.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    } else {
                        // Permission is already granted, so the wallpaper is applied at once.
                        applyWallpaper(pendingPosition);
                    }
                }
                break;

            // onCreateContextMenu never adds group 2, so this case only consumes such an item and
            // returns true.
            case 2:
                break;

            case 3:
                if (allowShare) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");

                    String path = getPhotoAssetPath(position);
                    if (path != "") {
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev230101.app331790.provider.FileAssetProvider/" + path));
                        share = Intent.createChooser(share, getString(R.string.share_using));
                    } else {
                        share = null;
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver stays active while the
        // activity is paused behind the chooser or the system wallpaper screen.
        IntentFilter wallpaperChanged = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperChanged);

        // The theme id is looked up only while it still holds the -1 default.
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeResId(this);
        }

        setToolbarTitle(R.string.Gallery34043_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // A cell is a third of the shorter display side. On a 1080x1920 screen this gives 360
            // and exactly 3 columns; on 1920x1080 it gives 360 and 1920/360 = 5 columns, which the
            // check below raises to 6.
            thumbWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbWidth;

            // Add a column when the width is not an exact multiple of the thumbnail size.
            if (columnCount < (double) display.getWidth() / thumbWidth) {
                columnCount++;
            }

            // Recomputing the width from the final count makes the columns fill the display width
            // up to integer rounding: 1920/6 = 320 in the landscape example.
            thumbWidth = display.getWidth() / columnCount;

            // The item count is fixed by the resource array, so content changes never resize the
            // list.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;

                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;

                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            // The activity is passed as the IndexCallback, so taps on cells reach onIndexChanged.
            adapter = new PhotoAdapter(this, thumbWidth, this);

            if (layoutType == 1) {
                // Spacing is added only in grid mode.
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver must not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Matches permissionRequestCode; an empty grantResults, as after an interrupted
            // request, skips the wallpaper.
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pendingPosition);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Non-static inner class, so it reads and clears the activity's wallpaperPending; any
     * wallpaper change that arrives while the flag is set counts as success.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Binds thumbnails listed in the photo_index_files array; the item count is that array's
     * length, and each position is later used to read the full-size photo_files array.
     */
    public final static class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        Resources resources;
        int filesArrayId = R.array.Gallery34043_photo_index_files;
        String[] photoFiles;
        private ImageCache imageCache = null;
        private IndexCallback clickListener;
        private int thumbSize;

        public PhotoAdapter(Context context, int size, IndexCallback callback) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(filesArrayId);
            thumbSize = size;
            clickListener = callback;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

            if (photoHolder != null && photoHolder.thumbnail != null) {
                StringBuilder builder = new StringBuilder("Gallery34043");
                builder.append("/").append("gallery_0");
                builder.append("/").append(photoFiles[position]);
                String assetPath = builder.toString();

                ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, assetPath);
                // The view is tagged with its path before the cache lookup; on a synchronous cache
                // hit the drawable is shown and the tag cleared, while a null result leaves the
                // tag and hands the view and path to the load task.
                photoHolder.thumbnail.setTag(assetPath);
                BitmapDrawable result = imageCache.getDrawable(assetPath, task);

                if (result != null) {
                    photoHolder.thumbnail.setImageDrawable(result);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(v, thumbSize, clickListener);
        }

        // Custom ViewHolder provides a reference to the UI elements inside the index_grid_entry layout file
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private IndexCallback listener;

            /**
             * Holds the cell's thumbnail and forwards taps and long-presses; the context menu
             * listener is attached only when at least one menu action is enabled.
             */
            public PhotoViewHolder(View itemView, int size, IndexCallback callback) {
                super(itemView);

                listener = callback;
                itemView.setOnClickListener(this);
                if (allowWallpaper || allowShare) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square size-by-size thumbnail, so every cell matches the column
                    // width computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time rather than at bind time, so it stays
                    // correct after items move.
                    int position = getAdapterPosition();
                    listener.onIndexChanged(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Each entry stores the adapter position as its item id and the action as its
                // group id, which onContextItemSelected reads back.
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);

                if (allowWallpaper) {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (allowShare) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
