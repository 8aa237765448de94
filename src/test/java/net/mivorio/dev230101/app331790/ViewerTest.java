/*
 * Drives the photo viewer activity the way a user reaches it, by tapping a cell in the launcher's
 * index and starting the intent that tap records. The helpers build on each other: tapOnIndex
 * captures the intent, openViewer builds the viewer from it and drains image loads, and page,
 * toolbarMenu and choose reach into the result. The tests cover paging and up navigation, then the
 * wallpaper path from permission request to export, chooser or WallpaperManager fallback. They
 * also cover sharing through FileProvider, the long-press menu and the caption state across
 * recreation. Each test relies on the @Before reset so that FileProvider resolves roots against
 * that test's own files directory.
 */
package net.mivorio.dev230101.app331790;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /**
     * Used for the shadow grant and in the permission result arrays, so both name the same
     * permission.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches each authority's roots statically; every test has its own files dir.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private; if it is renamed, getDeclaredField throws NoSuchFieldException and
        // every test fails during setup.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The intent that a tap on the index's cell at this position starts. */
    private static Intent tapOnIndex(int position) throws Exception {
        android.app.Activity index = StartApp.startLauncher();
        IndexTest.cell(index, position).performClick();
        // getNextStartedActivity returns and removes the intent the click started, or null if it
        // started nothing.
        return shadowOf(index).getNextStartedActivity();
    }

    private static Gallery34043_Content openViewer(int position) throws Exception {
        Gallery34043_Content viewer = Robolectric.buildActivity(Gallery34043_Content.class, tapOnIndex(position)).setup().get();
        // Pages are created during setup, but their photos arrive through AsyncTasks, so these are
        // drained before any pixel is read.
        StartApp.finishImageLoads();
        return viewer;
    }

    private static PhotoViewerFragment page(Gallery34043_Content viewer, int position) {
        return (PhotoViewerFragment) viewer.pagerAdapter.fragmentRefs.get(position).get();
    }

    private static Menu toolbarMenu(Gallery34043_Content viewer) {
        return ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
    }

    private static void choose(Gallery34043_Content viewer, int itemId) {
        // performIdentifierAction returns false when the item is absent or not handled, so this
        // also fails if the item was removed from the menu; idling runs any work the action
        // posted.
        assertTrue(toolbarMenu(viewer).performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesEveryPhotoFromTheTappedOneWithTitleCaptionAndUp() throws Exception {
        Gallery34043_Content viewer = openViewer(2);
        String[] titles = app.getResources().getStringArray(R.array.Gallery34043_photo_titles);
        String[] captions = app.getResources().getStringArray(R.array.Gallery34043_photo_captions);
        // Four photos in all, and the pager opens on the tapped position.
        assertEquals(4, viewer.pager.getAdapter().getCount());
        assertEquals(2, viewer.pager.getCurrentItem());
        // 16dp converted to pixels and truncated by the cast; at Robolectric's default mdpi
        // density of 1.0 this is 16 px.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, app.getResources().getDisplayMetrics()),
                viewer.pager.getPageMargin());
        // With page 2 current and ViewPager's default offscreen limit of 1, pages 1, 2 and 3 exist
        // and page 0 is not checked; asset names run one above positions, so page 1 shows
        // photo_2.jpg.
        for (int i = 1; i <= 3; i++) {
            View view = page(viewer, i).getView();
            assertEquals(titles[i], ((TextView) view.findViewById(R.id.photo_title)).getText().toString());
            assertEquals(captions[i], ((TextView) view.findViewById(R.id.photo_caption)).getText().toString());
            BitmapDrawable photo = (BitmapDrawable) ((android.widget.ImageView) view.findViewById(R.id.photo)).getDrawable();
            assertEquals(IndexTest.assetPixel("Gallery34043/gallery_0/photo_" + (i + 1) + ".jpg"), photo.getBitmap().getPixel(0, 0));
        }

        ActionBar bar = viewer.getSupportActionBar();
        assertEquals(app.getString(R.string.Gallery34043_activity_title), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // AppCompat handles up by navigating to the manifest's parent.
        assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
        // The parent intent names the index activity, which is where up leads.
        assertEquals(Gallery34043.class.getName(), viewer.getSupportParentActivityIntent().getComponent().getClassName());

        // Built without the tap's intent, the viewer starts at page 0; the index is top level and
        // shows no up arrow.
        Gallery34043_Content plain = Robolectric.buildActivity(Gallery34043_Content.class).setup().get();
        assertEquals(0, plain.pager.getCurrentItem());
        Gallery34043 index = Robolectric.buildActivity(Gallery34043.class).setup().get();
        assertEquals(0, index.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void wallpaperAsksForStorageAndGoesOnOnlyWhenGranted() throws Exception {
        Gallery34043_Content viewer = openViewer(1);
        ShadowActivity shadow = shadowOf(viewer);
        choose(viewer, R.id.set_as_wallpaper);
        // Without the permission, choosing wallpaper requests it with code 2, the code the results
        // below reuse.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        // With a rationale required, the viewer shows a dialog first: the negative button leaves
        // the last request unchanged (the same object), and the positive one makes a new request,
        // again with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        choose(viewer, R.id.set_as_wallpaper);
        IndexTest.rationaleButton(AlertDialog.BUTTON_NEGATIVE);
        assertSame(first, shadow.getLastRequestedPermission());
        choose(viewer, R.id.set_as_wallpaper);
        IndexTest.rationaleButton(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        // Clears earlier started intents so the null check below sees only what the denied result
        // starts.
        shadow.clearNextStartedActivities();
        viewer.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        // Granted in the shadow application as well as in the result array, so both report the
        // same state before the chooser is expected.
        shadowOf(app).grantPermissions(WRITE);
        viewer.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void wallpaperExportsTheCurrentPageAndOffersTheSetAsChooser() throws Exception {
        // Granting before opening lets the choice below go straight to the export with no
        // permission request.
        shadowOf(app).grantPermissions(WRITE);
        Gallery34043_Content viewer = openViewer(3);
        choose(viewer, R.id.set_as_wallpaper);
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lips Wallpapers/wallpaper.jpg");
        // Page 3 holds photo_4.jpg, and the export must copy its bytes unchanged.
        assertArrayEquals(IndexTest.asset("Gallery34043/gallery_0/photo_4.jpg"), Files.readAllBytes(exported.toPath()));
        // The latest broadcast must be the media-scanner request naming the exported file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(exported.getPath(), scan.getData().getPath());
        Intent setAs = IndexTest.chosen(viewer, R.string.set_as_chooser_title);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The set-as intent carries a MediaStore images content URI, not the exported file's path.
        assertTrue(setAs.getData().toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void withNoAppForSetAsWallpaperManagerTakesThePhotoAndTheReceiverToastsOnce() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // Makes startActivity throw ActivityNotFoundException when no activity matches, as on a
        // device with no app for set-as, which leaves the WallpaperManager route.
        shadowOf(app).checkActivities(true);
        Gallery34043_Content viewer = openViewer(0);
        choose(viewer, R.id.set_as_wallpaper);
        // Page 0 holds photo_1.jpg; the wallpaper's first pixel must match that asset's.
        assertEquals(IndexTest.assetPixel("Gallery34043/gallery_0/photo_1.jpg"),
                shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        // Two wallpaper-changed broadcasts, delivered when the main looper idles, must still
        // produce exactly one toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperItemsAreGoneWhenTheSystemForbidsSettingOne() throws Exception {
        // The tap is taken before wallpapers are forbidden, so only the viewer built afterwards
        // sees the restriction.
        Intent tap = tapOnIndex(0);
        shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
        Gallery34043_Content viewer = Robolectric.buildActivity(Gallery34043_Content.class, tap).setup().get();
        assertNull(toolbarMenu(viewer).findItem(R.id.set_as_wallpaper));
        View photo = page(viewer, 0).getView().findViewById(R.id.photo);
        assertTrue(photo.performLongClick());
        // The long-press list shrinks to one entry, against the wallpaper and share pair used in
        // the long-press test below.
        assertEquals(1, ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void shareSendsACopyThroughTheFileProviderWithAReadGrant() throws Exception {
        Gallery34043_Content viewer = openViewer(2);
        android.view.MenuItem share = toolbarMenu(viewer).findItem(R.id.share);
        assertNotNull(share.getIcon());
        // requiresActionButton is true only for an always-shown item, so share sits in the toolbar
        // as an icon rather than in the overflow.
        assertTrue(((android.support.v7.view.menu.MenuItemImpl) share).requiresActionButton());
        choose(viewer, R.id.share);
        Intent send = IndexTest.chosen(viewer, R.string.share_using);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // This is the FileProvider authority, not the asset provider's authority used in
        // ProviderAndGlideTest; the URI points at a copy of page 2's photo_3.jpg.
        assertEquals("net.mivorio.dev230101.app331790.provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(IndexTest.asset("Gallery34043/gallery_0/photo_3.jpg"), in.readAllBytes());
        }
        // With no room for the copy, sharing starts nothing.
        File files = viewer.getFilesDir();
        // File.delete fails on a non-empty directory, so the contents go first; a plain file of
        // the same name then blocks writing the copy.
        for (File f : files.listFiles()) f.delete();
        assertTrue(files.delete() && files.createNewFile());
        choose(viewer, R.id.share);
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void longPressOnThePhotoOffersWallpaperAndShareForTheCurrentPage() throws Exception {
        Gallery34043_Content viewer = openViewer(1);
        View photo = page(viewer, 1).getView().findViewById(R.id.photo);
        // Entry 1 is share, entry 0 is wallpaper; sharing from page 1 must send photo_2.jpg.
        IndexTest.chooseFromContextMenu(photo, 1);
        Intent send = IndexTest.chosen(viewer, R.string.share_using);
        try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(IndexTest.asset("Gallery34043/gallery_0/photo_2.jpg"), in.readAllBytes());
        }
        IndexTest.chooseFromContextMenu(photo, 0);
        // Without the storage permission, the wallpaper entry ends in the same code-2 request as
        // the toolbar item.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
    }

    @Test
    public void captionStateStartsHiddenSurvivesRecreationAndReachesPagesOnSelect() throws Exception {
        Intent tap = tapOnIndex(1);
        ActivityController<Gallery34043_Content> first = Robolectric.buildActivity(Gallery34043_Content.class, tap).setup();
        assertNull(toolbarMenu(first.get()).findItem(R.id.captions));
        assertEquals(View.GONE, page(first.get(), 1).getView().findViewById(R.id.caption_panel).getVisibility());
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        // getBoolean defaults to true here, so reading false proves the activity wrote the key.
        assertFalse(saved.getBoolean("CaptionState", true));

        // A build with captions enabled saves true; the restored pages still carry false.
        saved.putBoolean("CaptionState", true);
        Gallery34043_Content second = Robolectric.buildActivity(Gallery34043_Content.class, tap).setup(saved).get();
        // Jumps to page 2 without animation; idling lets the selection reach the pages. Pages 1
        // and 3 beside it show the panel too, not only the selected one.
        second.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i <= 3; i++) {
            assertEquals(View.VISIBLE, page(second, i).getView().findViewById(R.id.caption_panel).getVisibility());
        }
    }
}
