/*
 * Shows the gallery's bundled asset photos in a swipeable pager and lets the user toggle captions,
 * share the current photo or set it as wallpaper. Photo paths, titles and captions come from
 * string-array resources indexed by page position; the adapter builds one viewer fragment per page
 * and keeps weak references so caption changes can reach live pages. The wallpaper path runs menu,
 * then requestStoragePermission, then onRequestPermissionsResult if asked, then setWallpaper,
 * which either streams the asset to WallpaperManager or exports it to public storage and opens a
 * "set as" chooser. Sharing copies the asset into internal storage and sends a provider URI. The
 * wallpaperPending flag is shared with a WALLPAPER_CHANGED receiver that is registered in onCreate
 * and unregistered in onDestroy.
 */
package net.mivorio.dev230101.app331790;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery34043_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one checker serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int lastPosition = -1;
    /**
     * Never reassigned here, so onCreate always honours the "index_position" extra.
     */
    private boolean restorePosition = true;
    /**
     * Fixed when the activity is constructed; it gates the wallpaper menu entries and both
     * wallpaper code paths.
     */
    private boolean wallpaperEnabled = !DeviceChecks.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Being false, onCreateOptionsMenu removes the captions item, and a fresh start (no saved
     * state) begins with captions off.
     */
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared by the receiver or on
     * IOException, so only a wallpaper change this activity started produces the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility shared by every page: new fragments read it in getItem, scrolling pushes
     * it to visible pages, and it survives recreation under the "CaptionState" key.
     */
    private boolean captionState = captionsEnabled;
    private ImageCache imageCache = null;
    /**
     * Set to 2 before any permission request so the dialog's callback uses the same code that
     * onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery34043_activity_title);

        // With saved state the default for a missing key is true; without it the start value is
        // captionsEnabled, i.e. false.
        captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        imageCache = ImageCache.getInstance(this);

        // Registered before any wallpaper can be set so the receiver sees every change; the
        // matching unregister is in onDestroy and the two must stay paired.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
        // px.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(spacing);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // -1 is the "no start index" value, leaving the pager on page 0; a real index jumps there
        // without animation.
        if (restorePosition) {
            Bundle extras = getIntent().getExtras();
            int item = -1;
            if (extras != null) {
                item = extras.getInt("index_position", -1);
            }
            if (item != -1) {
                pager.setCurrentItem(item, false);
            }
        }

        // The same banner load is repeated in onDelayedAdLoad.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentLayout, AdConfig.BannerLocation.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    private Uri exportImage(int index, boolean isWallpaper) {
        String assetName = getPhotoPath(index);
        Uri localUri = null;
        if (assetName != "") {
            Uri assetUri = Uri.parse(assetName);
            if (assetUri != null) {
                String targetFileName = assetUri.getLastPathSegment();
                // Keeps the text from the last dot on, e.g. "rose.jpg" gives ".jpg".
                String targetExtension = targetFileName.substring(targetFileName.lastIndexOf("."));
                // Wallpaper exports are renamed "wallpaper" with the original extension, e.g.
                // "rose.png" becomes "wallpaper.png"; other exports keep their name.
                if (isWallpaper) {
                    if (targetFileName != null && !"".equals(targetFileName)) {
                        targetExtension = targetFileName.substring(targetFileName.lastIndexOf("."));
                        targetFileName = "wallpaper";
                    } else {
                        targetFileName = "wallpaper";
                        targetExtension = ".jpg";
                    }
                } else {
                    if (targetFileName == null || "".equals(targetFileName)) {
                        targetFileName = "image";
                        targetExtension = ".jpg";
                    }
                }

                File targetPath = null;
                // API 8 and later use the public Pictures directory API; older releases build the
                // same path by hand from external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Lips Wallpapers");
                }
                else {
                    targetPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Lips Wallpapers");
                }

                // Creates the folder on the first export.
                if (!targetPath.exists()) {
                    targetPath.mkdirs();
                }

                String targetPathString = targetPath.getAbsolutePath();
                if (targetPathString != null) {
                    targetPathString = uniqueFileName(targetPathString, targetFileName, targetExtension);
                }

                Uri targetUri = null;
                File targetFile = null;
                if (targetPathString != null) {
                    targetUri = Uri.parse(targetPathString);
                    if (targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                }

                if (targetFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK. Otherwise
                        // it throws an IOException, which the catch below reports.
                        AssetFileDescriptor sourceDescriptor = getResources().getAssets().openFd(assetName);
                        copyFile(sourceDescriptor, targetFile);
                        // Lets MediaStore index the new file; getMediaUri later looks the file up
                        // there by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                localUri = targetUri;
            }
        }

        return localUri;
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * content URI plus its _ID, e.g. id 42 gives ".../images/media/42". If no row matches but the
     * file exists, inserts a row holding just the path and returns the inserted URI; otherwise
     * null. The cursor is closed on both branches.
     */
    private static Uri getMediaUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Uri result = null;
        Cursor cursor  = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
        }
        else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    private static String uniqueFileName(String targetPath, String targetFileNameBase, String targetExtension) {
        String targetFileName = targetFileNameBase + targetExtension;
        File file = new File(targetPath, targetFileName);
        int index = 0;
        while (file.exists()) {
            index++;
            targetFileName = targetFileNameBase + index + targetExtension;
            file = new File(targetPath, targetFileName);
        }

        return "file://" + targetPath + File.separator + targetFileName;
    }

    /**
     * Entry point for both wallpaper menus. With write-storage permission already granted it sets
     * the current page as wallpaper at once; otherwise it shows a rationale dialog or asks
     * directly, and onRequestPermissionsResult continues on a grant. Choosing cancel in the dialog
     * ends the flow with nothing set.
     */
    private void requestStoragePermission() {
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field so the result arrives under the same code the
                                    // result handler checks.
                                    ActivityCompat.requestPermissions(Gallery34043_Content.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    }
                );
            }
            else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else {
            // Reads the page at this moment, so the wallpaper is whatever page is showing.
            setWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay! Do the
                    // task you need to do.
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id chosen below is how the item is recognised, because every context entry is
        // added with item id 0.
        int currentIndex = pager.getCurrentItem();
        if (currentIndex != -1) {
            // Group ids match those added in onCreateContextMenu: 1 sets wallpaper, 3 shares;
            // group 2 is consumed with no action.
            switch (item.getGroupId()) {
                case 1:
                    // set wallpaper
                    if (wallpaperEnabled) {
                        requestStoragePermission();
                    }
                    break;

                case 2:
                    break;

                case 3:
                    // share image
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups fall through to the superclass instead of being reported as
                    // handled.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.captions:
                handled = true;
                // Flips the shared state first so later-created fragments also pick it up in
                // getItem.
                captionState = !captionState;
                int currentIndex = pager.getCurrentItem();
                // Only the visible page animates its change; the loop below updates other live
                // pages without animation.
                updateFragment(currentIndex, captionState, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Pages never created have no entry and destroyed pages have cleared
                    // references, so both are skipped here.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment frag = ref != null ? (PhotoViewerFragment) ref.get() : null;
                    if (i != currentIndex && frag != null) {
                        frag.setCaptionState(captionState, false);
                    }
                }

                break;
            case R.id.set_as_wallpaper:
                handled = true;
                requestStoragePermission();
                break;
            case R.id.share:
                handled = true;
                Intent chooser = createShareChooser(pager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                break;
        }

        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Since captionsEnabled is false, the captions toggle is removed from the inflated
            // menu.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share action is added in code, not in the menu resource, and is always shown in
            // the toolbar with an icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery34043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Indices outside 0 to count - 1 are ignored, e.g. index + 1 while on the last page.
     * instantiateItem returns the fragment already held for the position or creates one through
     * getItem, which also refreshes the weak reference.
     */
    private void updateFragment(int index, boolean captionEnabled, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (frag != null) {
                frag.setCaptionState(captionEnabled, animate);
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int index) {

    }

    @Override
    public void onPageScrolled(int index, float offset, int offsetPixels) {
        // While scrolling, the page and its right neighbour can both be on screen, so both get the
        // current caption state.
        updateFragment(index, captionState, false);
        updateFragment(index + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int index) {
        pager.activeView = null;
        updateFragment(index, captionState, false);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams in finally.
     * IOExceptions are logged and rethrown, so exportImage can delete the partial file and show
     * its error.
     */
    private static void copyFile(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buffer = new byte[8192];
            int size;
            do {
                size = in.read(buffer);
                if (size == -1) {
                    break;
                }
                out.write(buffer, 0, size);
            }
            while (true);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by the whichButton value.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .create()
            .show();
    }

    /**
     * Copies the asset into the app's internal files directory as "<current millis><extension>",
     * e.g. "<millis>.jpg", so every share gets a new file. It then attaches a FileProviderWrapper
     * URI with read permission granted. Returns null when sharing is off, the index has no asset,
     * or any exception occurs during the copy.
     */
    private Intent createShareIntent(int position) {
        Intent i = null;
        if (shareEnabled) {
            i = new Intent(Intent.ACTION_SEND);
            i.setType("image/*");
            String asset = getPhotoPath(position);
            if (asset != "") {
                String extension = asset.substring(asset.lastIndexOf("."));
                // The timestamp name avoids clashing with files from earlier shares.
                String filename = System.currentTimeMillis() + extension;
                File localFile = new File(getFilesDir(), filename);

                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    in = getAssets().open(asset);
                    byte[] buffer = new byte[1024];
                    int read;
                    fos = new FileOutputStream(localFile);

                    // Stops at the first read that returns 0 or -1.
                    while ((read = in.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                    fos.close();
                    in.close();

                    // The authority string is the package name plus ".provider".
                    Uri imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider",
                            localFile);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.putExtra(Intent.EXTRA_STREAM, imageUri);
                }
                catch (Exception e) {
                    i = null;
                }
                finally {
                    // Also reached when the copy fails part way. Closing twice does nothing.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    }
                    catch (IOException ex) {
                        // Ignored.
                    }
                }
            }
            else {
                i = null;
            }
        }

        return i;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using. Returns null when sharing is
     * off or the intent could not be built, and both callers check for that.
     */
    private Intent createShareChooser(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Inner (non-static) so it can use the activity's resources, captionState and imageCache.
     * fragmentRefs maps position to a weak reference of the live fragment, letting the caption
     * toggle reach pages without keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing makes get() return null, so the caption loop skips destroyed pages.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) result;
                // Replaces any older reference for this position with the fragment now held.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }

                fragmentRefs.put(position, new WeakReference<>(frag));
            }

            return result;
        }

        @Override
        public int getCount() {
            // Page count is the file array's length; getItem indexes the titles and captions
            // arrays by the same position, so each must be at least this long.
            return getResources().getStringArray(R.array.Gallery34043_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery34043_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery34043_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery34043_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The path prefix must match the one in getPhotoPath so viewing, sharing and
                    // wallpaper all read the same asset.
                    String photoPath = "Gallery34043/gallery_0/" + files[position];
                    String photoTitle = titles[position];
                    String photoCaption = captions[position];
                    // New pages start with the current caption state so they match pages already
                    // shown.
                    return PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, captionState, imageCache);
                }
            }

            return null;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the asset path for index, or "" when the index is outside the array or the entry is
     * empty; each caller checks for "" before using the path.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery34043_photo_files);
        if ((index >= 0 && index < photoFiles.length) && (!"".equals(photoFiles[index]))) {
            return "Gallery34043/gallery_0/" + photoFiles[index];
        }
        else {
            return "";
        }
    }

    /**
     * Below Gingerbread, and only when PermissionHelper.useSetAsChooser() is false, the asset is
     * streamed straight into WallpaperManager. Every other case goes through startSetAsIntent.
     * Nothing happens when wallpaper support is off.
     */
    private void setWallpaper(int index) {
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !PermissionHelper.useSetAsChooser()) {
                String assetName = getPhotoPath(index);
                if (assetName != "") {
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // shows the success toast.
                        wallpaperPending = true;
                        InputStream resource = getResources().getAssets().open(assetName);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(resource);
                        } finally {
                            resource.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                startSetAsIntent(index);
            }
        }
    }

    /**
     * Exports the asset as "wallpaper<n>.<ext>", gets a MediaStore content URI for the file and
     * opens an ATTACH_DATA chooser with read and write grants. If no activity can handle it, runs
     * the PermissionHelper fallback when one exists, otherwise sets the wallpaper directly as
     * setWallpaper does.
     */
    private void startSetAsIntent(int index) {
        if (wallpaperEnabled) {
            String assetName = getPhotoPath(index);
            if (assetName != "") {
                // wallpaperEnabled is true at this point, so the export uses the "wallpaper" file
                // name.
                Uri exportUri = exportImage(index, wallpaperEnabled);
                File imageFile = new File(exportUri.getPath());
                // A null URI (no MediaStore row and no file on disk) skips the chooser without a
                // message.
                Uri photoUri = getMediaUri(this, imageFile);
                if (photoUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);

                    setAsIntent.setDataAndType(photoUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        if (PermissionHelper.hasFallbackHandler()) {
                            PermissionHelper.runFallback(this);
                        } else {
                            try {
                                if (assetName != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream resource = getResources().getAssets().open(assetName);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        try {
                                            manager.setStream(resource);
                                        } finally {
                                            resource.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        // Clearing the flag keeps a later, unrelated wallpaper
                                        // change from showing the success toast.
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException npe) {

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentLayout, AdConfig.BannerLocation.CONTENT);
    }

    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs for every wallpaper change on the device but only toasts when wallpaperPending shows
     * this activity set it, then clears the flag so one change gives one toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Same key read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }
}
