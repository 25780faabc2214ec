package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Stand-in for MPAndroidChart's LineChart (2.x API; not served): draws the lines of its data sets
 * over a window of x values (setVisibleXRange, moveViewToX), the left and right value axes, the x
 * axis, the legend and the description. Touch gestures are off unless enabled; zoom and drag
 * are not done.
 */
public class LineChart extends View {
    private LineData data;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private String description = "Description";
    private float descriptionTextSize = 9f;
    private int descriptionColor = Color.BLACK;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean drawGridBackground = true;
    private float visibleXRange = -1f;
    private float viewX;
    private float yMin, yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String desc) {
        description = desc != null ? desc : "";
        invalidate();
    }

    /** dp, 6 .. 16 */
    public void setDescriptionTextSize(float size) {
        descriptionTextSize = Math.max(6f, Math.min(16f, size));
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    /**
     * This setter and the drag, scale and pinch-zoom setters below do nothing in this stub, while
     * MPAndroidChart switches those gestures on or off with them.
     */
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Takes in changed data: the value range is worked out again. */
    public void notifyDataSetChanged() {
        float min = 0f, max = 1f;
        if (data != null && !data.getDataSets().isEmpty() && data.getYMax() >= data.getYMin()) {
            min = data.getYMin();
            max = data.getYMax();
        }
        // Both value axes get the range worked out by the left axis here; MPAndroidChart works out
        // each YAxis range on its own, from the data sets bound to it.
        yMin = axisLeft.getAxisMinimum(min);
        yMax = axisLeft.getAxisMaximum(max);
        if (yMax <= yMin)
            yMax = yMin + 1f;
    }

    /** Shows this many x values at once (the larger of the two). */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRange = Math.max(minXRange, maxXRange);
    }

    /** Lets the window of x values start at xIndex (not before 0). */
    public void moveViewToX(float xIndex) {
        viewX = Math.max(0f, xIndex);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean empty = true;
        if (data != null)
            for (LineDataSet set : data.getDataSets())
                empty &= set.getEntryCount() == 0;
        if (empty) {
            if (noDataText != null && noDataText.length() > 0) {
                text.setColor(Color.rgb(247, 189, 51));
                text.setTextSize(12 * d);
                text.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, text);
            }
            return;
        }

        text.setTextSize(10 * d);
        float legendHeight = legend.isEnabled() ? 18 * d : 0f;
        float xLabels = xAxis.isEnabled() ? 14 * d : 0f;
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? text.measureText("100") + 8 * d : 4 * d);
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? text.measureText("100") + 8 * d : 4 * d);
        RectF area = new RectF(left, getPaddingTop() + 8 * d, right, getHeight() - getPaddingBottom() - legendHeight - xLabels - 4 * d);
        if (area.width() <= 0 || area.height() <= 0)
            return;

        Paint grid = new Paint();
        if (drawGridBackground) {
            grid.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, grid);
        }
        grid.setColor(Color.GRAY);
        grid.setStrokeWidth(d / 2);

        // value axes: 5 steps
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (!axis.isEnabled())
                continue;
            text.setTypeface(axis.getTypeface());
            text.setColor(axis.getTextColor());
            boolean isLeft = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
            text.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            // Labels here are the rounded values at five equal steps; MPAndroidChart spaces its
            // labels at rounded intervals from the axis label count and keeps decimals where
            // needed.
            for (int i = 0; i <= 5; i++) {
                float v = yMin + (yMax - yMin) * i / 5f;
                float y = area.bottom - area.height() * i / 5f;
                if (axis.isDrawGridLinesEnabled())
                    canvas.drawLine(area.left, y, area.right, y, grid);
                canvas.drawText(String.valueOf(Math.round(v)), isLeft ? area.left - 4 * d : area.right + 4 * d, y + 4 * d, text);
            }
        }

        // the window of x values
        int count = data.getXValCount();
        float range = visibleXRange > 0 ? visibleXRange : Math.max(1, count - 1);
        float fromX = Math.min(viewX, Math.max(0f, count - 1 - range));
        float toX = fromX + range;
        if (xAxis.isEnabled()) {
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, grid);
            text.setTypeface(xAxis.getTypeface());
            text.setColor(xAxis.getTextColor());
            text.setTextAlign(Paint.Align.CENTER);
            for (int i = (int) Math.ceil(fromX); i <= toX && i < count; i += xAxis.getSpaceBetweenLabels() + 1) {
                float x = area.left + (i - fromX) / range * area.width();
                if (xAxis.isDrawGridLinesEnabled())
                    canvas.drawLine(x, area.top, x, area.bottom, grid);
                String label = data.getXVals().get(i);
                if (xAxis.isAvoidFirstLastClippingEnabled())
                    x = Math.max(area.left + text.measureText(label) / 2, Math.min(area.right - text.measureText(label) / 2, x));
                canvas.drawText(label, x, area.bottom + 12 * d, text);
            }
        }

        canvas.save();
        canvas.clipRect(area);
        for (LineDataSet set : data.getDataSets())
            set.draw(canvas, area, fromX, toX, yMin, yMax, d);
        canvas.restore();

        // legend under the chart
        if (legend.isEnabled()) {
            text.setTypeface(legend.getTypeface());
            text.setColor(legend.getTextColor());
            text.setTextAlign(Paint.Align.LEFT);
            float width = 0f;
            for (LineDataSet set : data.getDataSets())
                width += 20 * d + text.measureText(set.getLabel() == null ? "" : set.getLabel());
            float x = legend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER ? (getWidth() - width) / 2 : legend.getPosition() == Legend.LegendPosition.BELOW_CHART_RIGHT ? getWidth() - getPaddingRight() - width : area.left;
            float y = getHeight() - getPaddingBottom() - legendHeight / 2;
            Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
            mark.setStrokeWidth(3 * d);
            for (LineDataSet set : data.getDataSets()) {
                mark.setColor(set.getColor());
                if (legend.getForm() == Legend.LegendForm.LINE)
                    canvas.drawLine(x, y, x + 10 * d, y, mark);
                else if (legend.getForm() == Legend.LegendForm.CIRCLE)
                    canvas.drawCircle(x + 5 * d, y, 5 * d, mark);
                else
                    canvas.drawRect(x, y - 5 * d, x + 10 * d, y + 5 * d, mark);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x + 14 * d, y + 4 * d, text);
                x += 20 * d + text.measureText(label);
            }
        }

        if (description.length() > 0) {
            text.setTypeface(null);
            text.setColor(descriptionColor);
            text.setTextSize(descriptionTextSize * d);
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, area.right - 4 * d, area.bottom - 4 * d, text);
        }
    }
}
