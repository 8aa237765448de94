/*
 * Drives the index screen under Robolectric with native graphics, so assets really decode and
 * pixels can be compared. Helpers find grid cells by adapter position, pick context-menu items,
 * unwrap chooser intents and read raw asset bytes. The tests cover grid sizing, thumbnail loading
 * and caching, opening the viewer, the storage-permission flow, wallpaper export and set-as, the
 * fallback paths, sharing, and adapter release on destroy.
 */
package net.mivorio.dev230101.app331790;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexTest {

    /**
     * The storage permission that the wallpaper action requests before exporting.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    static View cell(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a position that is not laid out. The tests loop over
        // all four cells and expect each one present.
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the view and picks the context menu's item at itemIndex. */
    static void chooseFromContextMenu(View view, int itemIndex) {
        // true means a listener consumed the long press. The context menu then shows as the latest
        // dialog, which is read here as an AlertDialog.
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(itemIndex);
        // Idling the main looper runs whatever the menu choice posted, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent inside the chooser that the activity started last, whose title is checked. */
    static Intent chosen(Activity activity, int titleRes) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(titleRes), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The real target intent travels inside the chooser under EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    static int assetPixel(String path) throws Exception {
        byte[] bytes = asset(path);
        // The top-left pixel, decoded straight from the asset, is the reference that shown bitmaps
        // must match.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(0, 0);
    }

    @Test
    public void startShowsTitleAndGridSizedFromDisplay() throws Exception {
        Activity activity = StartApp.startLauncher();
        assertTrue(activity instanceof Gallery34043);
        assertEquals(app.getString(R.string.Gallery34043_activity_title),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Cells are a third of the shorter side wide, and the column count rounds up to fill the
        // width. For example, 320 x 470 px gives 320 / 3 = 106 and 320 / 106.0 = 3.02, so 4
        // columns.
        int columns = (int) Math.ceil(width / (double) (Math.min(width, metrics.heightPixels) / 3));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(columns, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Four items, matching the four cells checked below.
        assertEquals(4, recycler.getAdapter().getItemCount());
        // SpacingItemDecoration: 4 dp between neighbours, half on each side.
        assertEquals((int) (4 * metrics.density / 2), recycler.getLayoutManager().getLeftDecorationWidth(cell(activity, 0)));
        for (int i = 0; i < 4; i++) {
            ImageView thumbnail = cell(activity, i).findViewById(R.id.thumbnail);
            // Each thumbnail is width / columns wide in integer pixels: 320 / 4 = 80 in that
            // example.
            assertEquals(width / columns, thumbnail.getLayoutParams().width);
            // Every thumbnail already holds a drawable once startLauncher returns.
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void eachCellShowsItsOwnThumbnailThenTheCachedOneAtOnce() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Gallery34043_photo_index_files);
        StartApp.startLauncher();
        // A second index screen in the same process, after the first filled ImageCache.
        Activity again = Robolectric.buildActivity(Gallery34043.class).setup().get();
        for (int i = 0; i < files.length; i++) {
            ImageView thumbnail = cell(again, i).findViewById(R.id.thumbnail);
            // The test expects no tag on a cell of the second screen.
            assertNull(thumbnail.getTag());
            Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            // Matching each cell against its own file shows that no cell got a neighbour's image.
            assertEquals(assetPixel("Gallery34043/gallery_0/" + files[i]), shown.getPixel(0, 0));
        }
    }

    @Test
    public void loadTaskSetsTheImageOnlyWhileTheTagNamesItsAsset() throws Exception {
        String path = "Gallery34043/gallery_0/thumb_3.jpg";
        // This view still waits for thumb_3.
        ImageView waiting = new ImageView(app);
        waiting.setTag(path);
        // This view was re-tagged for thumb_1, as a recycled cell would be.
        ImageView recycled = new ImageView(app);
        recycled.setTag("Gallery34043/gallery_0/thumb_1.jpg");
        new ImageLoadTask(waiting, path).execute();
        new ImageLoadTask(recycled, path).execute();
        // Both tasks must have completed before the checks below.
        StartApp.finishImageLoads();
        assertEquals(assetPixel(path), ((BitmapDrawable) waiting.getDrawable()).getBitmap().getPixel(0, 0));
        // The task for thumb_3 still finishes, but it leaves the re-tagged view empty.
        assertNull(recycled.getDrawable());
    }

    @Test
    public void tapOpensTheViewerAtThatCell() throws Exception {
        Activity activity = StartApp.startLauncher();
        // Cell 2 in a grid of four.
        cell(activity, 2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery34043_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
        // FLAG_ACTIVITY_CLEAR_TOP is set, so an existing viewer in the task is reached by
        // finishing what sits above it, not stacked again.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void wallpaperAsksForStorageAndGoesOnOnlyWhenGranted() throws Exception {
        Activity activity = StartApp.startLauncher();
        ShadowActivity shadow = shadowOf(activity);

        // Item 0 is the wallpaper action. With the permission missing and no rationale due, it
        // requests the permission under request code 2.
        chooseFromContextMenu(cell(activity, 0), 0);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE}, shadow.getLastRequestedPermission().requestedPermissions);

        // From now on a rationale should be shown, so choosing wallpaper opens the rationale
        // dialog instead of requesting at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        chooseFromContextMenu(cell(activity, 0), 0);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        rationaleButton(AlertDialog.BUTTON_NEGATIVE);
        // Negative dismisses without a new request, so the last request is still the earlier one.
        assertSame(first, shadow.getLastRequestedPermission());
        chooseFromContextMenu(cell(activity, 0), 0);
        rationaleButton(AlertDialog.BUTTON_POSITIVE);
        // Positive asks again, as a new request with the same code 2.
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        // Empties the queue, so only starts caused by the results below are seen.
        shadow.clearNextStartedActivities();
        activity.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result starts nothing.
        assertNull(shadow.getNextStartedActivity());
        activity.onRequestPermissionsResult(2, new String[]{WRITE}, new int[0]);
        // An empty grant array, which a cancelled request delivers, starts nothing either.
        assertNull(shadow.getNextStartedActivity());
        shadowOf(app).grantPermissions(WRITE);
        // Only a granted result, with the permission really granted, lets the flow go on to a
        // chooser.
        activity.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
    }

    /** Clicks a button of the storage rationale dialog, an appcompat AlertDialog. */
    static void rationaleButton(int which) {
        // The rationale is an appcompat AlertDialog, not the framework class the context menu
        // uses, hence the fully qualified cast.
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_save_permission_request),
                ((android.widget.TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wallpaperExportsScansAndOffersTheSetAsChooser() throws Exception {
        // Granted up front, so the wallpaper choice goes straight to exporting.
        shadowOf(app).grantPermissions(WRITE);
        Activity activity = StartApp.startLauncher();
        // The export folder under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lips Wallpapers");

        chooseFromContextMenu(cell(activity, 1), 0);
        File first = new File(dir, "wallpaper.jpg");
        // Cell 1 is exported byte for byte from photo_2.jpg as wallpaper.jpg.
        assertArrayEquals(asset("Gallery34043/gallery_0/photo_2.jpg"), Files.readAllBytes(first.toPath()));
        // The last broadcast asks the media scanner to index the new file by its path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(first).getPath(), scan.getData().getPath());

        Intent setAs = chosen(activity, R.string.set_as_chooser_title);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        assertTrue(setAs.getData().toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        // A second export keeps the first file: the new one gets a numeric suffix, wallpaper1.jpg.
        chooseFromContextMenu(cell(activity, 1), 0);
        assertTrue(new File(dir, "wallpaper1.jpg").exists());
    }

    @Test
    public void withNoAppForSetAsTheFallbackOrWallpaperManagerTakesThePhoto() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // checkActivities(true) makes startActivity fail when nothing resolves, so the set-as
        // chooser has no taker.
        shadowOf(app).checkActivities(true);
        Activity activity = StartApp.startLauncher();

        // No picker is registered yet, so the photo goes through WallpaperManager.
        chooseFromContextMenu(cell(activity, 3), 0);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The system wallpaper holds cell 3's image, photo_4.jpg.
        assertEquals(assetPixel("Gallery34043/gallery_0/photo_4.jpg"), wallpaper.getPixel(0, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Two WALLPAPER_CHANGED broadcasts still yield a single toast with the success text.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "Picker";
        // Registering an activity for ACTION_SET_WALLPAPER makes hasFallbackHandler true.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        chooseFromContextMenu(cell(activity, 3), 0);
        // Now the same choice starts the system picker instead of setting the wallpaper directly.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shareOffersTheProviderUriOfThatCell() throws Exception {
        Activity activity = StartApp.startLauncher();
        // Item 1 of the context menu is share.
        chooseFromContextMenu(cell(activity, 2), 1);
        Intent send = chosen(activity, R.string.share_using);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream is a content URI of the app's FileAssetProvider authority with the asset path
        // appended; cell 2 is photo_3.jpg.
        assertEquals(Uri.parse("content://net.mivorio.dev230101.app331790.provider.FileAssetProvider/Gallery34043/gallery_0/photo_3.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theGridDropsItsAdapterWhenTheScreenGoes() throws Exception {
        ActivityController<Gallery34043> controller = Robolectric.buildActivity(Gallery34043.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // The grid is a DetachingRecyclerView.
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertNotNull(recycler.getAdapter());
        controller.pause().stop().destroy();
        // Its adapter, present after setup, is null once the screen is destroyed.
        assertNull(recycler.getAdapter());
    }
}
