package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ads library's AdView (not served; no ad network is reached): a plain banner
 * view that shows a placeholder word where the ad would be, until it is destroyed.
 */
public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        // Unlike the real AdView, this stub shows fixed placeholder text before any ad loads.
        setText("Anzeige");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /** The ad unit whose ads the banner would show. */
    public void setAdUnitId(String adUnitId) {
        setContentDescription("Anzeige " + adUnitId);
    }

    /** Frees the banner: it shows nothing from then on. */
    public void destroy() {
        setText("");
    }
}
