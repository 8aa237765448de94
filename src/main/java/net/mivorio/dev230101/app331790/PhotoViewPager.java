/*
 * A ViewPager plus the activeView field; the two constructors serve creation from code and from
 * XML.
 */
package net.mivorio.dev230101.app331790;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PhotoViewPager extends ViewPager {

    /** The page view in use; the viewer clears it when another page is selected. */
    View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
