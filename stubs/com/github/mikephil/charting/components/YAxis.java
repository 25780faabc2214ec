package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (2.x API; not served): a value axis at the left or right
 * of the chart; its range is fixed by setAxisMin/MaxValue or else taken from the data.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    protected final AxisDependency side;
    protected float axisMin = Float.NaN;
    protected float axisMax = Float.NaN;
    protected boolean startAtZero = true;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }

    /** The lower end for data whose smallest value is dataMin. */
    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(axisMin))
            return axisMin;
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** The upper end for data whose largest value is dataMax. */
    public float getAxisMaximum(float dataMax) {
        // Data maxima get no top space here; by default MPAndroidChart adds ten percent of the
        // range above them.
        return !Float.isNaN(axisMax) ? axisMax : dataMax;
    }
}
