package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineData (2.x API; not served): the x values of a LineChart and
 * its data sets.
 */
public class LineData {
    private final List<String> xVals = new ArrayList<String>();
    private final List<LineDataSet> dataSets = new ArrayList<LineDataSet>();

    public LineData() {
    }

    /** Sets the value text colour of every data set (those there now). */
    public void setValueTextColor(int color) {
        for (LineDataSet set : dataSets)
            set.setValueTextColor(color);
    }

    /** null when there is no data set at that index. */
    public LineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(LineDataSet set) {
        if (set != null)
            dataSets.add(set);
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public void addEntry(Entry e, int dataSetIndex) {
        LineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null && e != null)
            set.addEntry(e);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : dataSets)
            min = Math.min(min, set.getYMin());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets)
            max = Math.max(max, set.getYMax());
        return max;
    }
}
