package de.zenrotec.dreamepg;

import android.view.View;

/**
 * Click listener that hands every click to the activity's handleButtonClick.
 */
final class MainActivity$23 implements View.OnClickListener {
    final MainActivity mainActivity;

    MainActivity$23(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(final View view) {
        this.mainActivity.handleButtonClick();
    }
    
}
