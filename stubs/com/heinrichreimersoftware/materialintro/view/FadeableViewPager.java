package com.heinrichreimersoftware.materialintro.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Stand-in for material-intro's FadeableViewPager (not served): the intro's page pager, whose
 * swipe to the next page (a "right" swipe in the intro's words) can be blocked.
 */
public class FadeableViewPager extends ViewPager {
    private boolean swipeRightEnabled = true;
    private float downX;

    public FadeableViewPager(Context context) {
        super(context);
    }

    public FadeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeRightEnabled(boolean enabled) {
        swipeRightEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return allowed(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return allowed(ev) && super.onTouchEvent(ev);
    }

    /** A move whose finger goes left (towards the next page) is dropped while that swipe is blocked. */
    private boolean allowed(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return true;
        }
        return swipeRightEnabled || ev.getActionMasked() != MotionEvent.ACTION_MOVE || ev.getX() >= downX;
    }
}
