// Stand-in for the ad network's banner, which is not rebuilt here: a plain view with the word "Ad".
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class StandInBannerView extends TextView {

    public StandInBannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
