package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (2.x API; not served): the x axis under the chart, its
 * labels the data's x values, every (space + 1)th one shown.
 */
public class XAxis extends AxisBase {
    protected boolean avoidFirstLastClipping;
    protected int spaceBetweenLabels = 4;

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    /** Number of labels left out between two shown ones. */
    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = Math.max(0, characters);
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
