package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's AxisBase (2.x API; not served): an axis, with or without grid
 * lines.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }
}
