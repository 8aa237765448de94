/*
 * Builds one pager page from its arguments Bundle, which holds the path, the texts and the caption
 * flag, and survives recreation. The image comes from ImageCache at once when cached; otherwise an
 * ImageLoadTask fills it in later, matched through the view's tag. setCaptionState writes the flag
 * back into the arguments, so a page rebuilt later shows the latest choice.
 */
package net.mivorio.dev230101.app331790;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the viewer: the photo, with its title and caption over it when captions are on.
 */
public class PhotoViewerFragment extends Fragment {

    /**
     * Bundle keys. Saved arguments are read back under these same names after recreation, so they
     * must not change.
     */
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_STATE = "captionState";

    /**
     * Kept outside the arguments, so a recreated fragment starts with it null until onCreate
     * refills it.
     */
    private ImageCache imageCache;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionState, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_STATE, captionState);
        fragment.setArguments(args);
        // Set directly on the new object, so an instance the framework recreates never gets it
        // from here.
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (imageCache == null) {
            // Recreated by the pager from saved state.
            imageCache = ImageCache.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // The stored flag decides the first visibility without animation.
        captionPanel.setVisibility(args.getBoolean(ARG_CAPTION_STATE) ? View.VISIBLE : View.GONE);

        ImageView photo = view.findViewById(R.id.photo);
        String path = args.getString(ARG_PATH);
        // The tag is set before the load starts, so the task's check in onPostExecute finds this
        // path.
        photo.setTag(path);
        // A new task is built for every view, but it is executed only on a cache miss.
        BitmapDrawable cached = imageCache.getDrawable(path, new ImageLoadTask(photo, path));
        if (cached != null) {
            photo.setImageDrawable(cached);
        }
        // A long press on the photo opens the hosting activity's context menu.
        registerForContextMenu(photo);
        return view;
    }

    public void setCaptionState(boolean enabled, boolean animate) {
        // Stored first, so the choice holds even when no view exists yet.
        getArguments().putBoolean(ARG_CAPTION_STATE, enabled);
        // captionPanel is null before onCreateView; then only the argument changes, and the next
        // view reads it.
        if (captionPanel != null) {
            captionPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (animate) {
                // Fades 0 to 1 when showing and 1 to 0 when hiding, over 300 ms.
                AlphaAnimation fade = new AlphaAnimation(enabled ? 0f : 1f, enabled ? 1f : 0f);
                fade.setDuration(300);
                captionPanel.startAnimation(fade);
            }
        }
    }
}
