// Stand-in for the ad library's banner AdView, which is not served here: a loaded request shows
// the plain word "Ad" in the banner's place, and destroy clears it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The real AdView is a ViewGroup, not a TextView.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }

    public void destroy() {
        setText("");
    }
}
