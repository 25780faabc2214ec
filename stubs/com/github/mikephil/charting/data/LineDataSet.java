package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (2.x API; not served): one line of a LineChart, its
 * entries and how it is drawn (colour, width, cubic smoothing, filled area, circles, values).
 */
public class LineDataSet {
    final List<Entry> entries;
    String label;
    boolean drawCubic;
    boolean drawFilled;
    float cubicIntensity = 0.2f;
    boolean drawCircles = true;
    int color = Color.rgb(140, 234, 255);
    float lineWidth = 1f;
    float circleSize = 4f;
    int fillAlpha = 85;
    int fillColor = Color.rgb(140, 234, 255);
    int valueTextColor = Color.BLACK;
    float valueTextSize = 7f;
    boolean drawValues = true;

    public LineDataSet(List<Entry> yVals, String label) {
        this.entries = yVals != null ? yVals : new ArrayList<Entry>();
        this.label = label;
    }

    /**
     * Ignored in this stub, so every set is drawn against the chart's one range; MPAndroidChart
     * scales the set by the axis named here.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    /** 0.05 .. 1 */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** dp, 0.2 .. 10 */
    public void setLineWidth(float width) {
        lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    /** dp */
    public void setCircleSize(float size) {
        circleSize = size;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** dp */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    void addEntry(Entry e) {
        entries.add(e);
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries)
            min = Math.min(min, e.getVal());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries)
            max = Math.max(max, e.getVal());
        return max;
    }

    /**
     * Draws the entries with x index in [fromX, toX] into area, x mapped from fromX..toX and y
     * from yMin..yMax (bottom to top); sizes in dp are scaled by density. (The chart calls it.)
     */
    public void draw(Canvas canvas, RectF area, float fromX, float toX, float yMin, float yMax, float density) {
        List<PointF> points = new ArrayList<PointF>();
        List<Entry> shown = new ArrayList<Entry>();
        for (Entry e : entries)
            if (e.getXIndex() >= fromX && e.getXIndex() <= toX) {
                float x = area.left + (toX > fromX ? (e.getXIndex() - fromX) / (toX - fromX) : 0f) * area.width();
                float v = Math.max(yMin, Math.min(yMax, e.getVal()));
                float y = area.bottom - (yMax > yMin ? (v - yMin) / (yMax - yMin) : 0f) * area.height();
                points.add(new PointF(x, y));
                shown.add(e);
            }
        if (points.isEmpty())
            return;
        Path line = new Path();
        line.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            PointF p = points.get(i), prev = points.get(i - 1);
            if (drawCubic) {
                // control points along the neighbours' slopes, as far as the intensity says
                PointF before = points.get(Math.max(0, i - 2)), after = points.get(Math.min(points.size() - 1, i + 1));
                line.cubicTo(prev.x + (p.x - before.x) * cubicIntensity, prev.y + (p.y - before.y) * cubicIntensity, p.x - (after.x - prev.x) * cubicIntensity, p.y - (after.y - prev.y) * cubicIntensity, p.x, p.y);
            } else
                line.lineTo(p.x, p.y);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (drawFilled && points.size() > 1) {
            Path fill = new Path(line);
            fill.lineTo(points.get(points.size() - 1).x, area.bottom);
            fill.lineTo(points.get(0).x, area.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(fillAlpha);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            if (drawCircles)
                canvas.drawCircle(p.x, p.y, circleSize * density / 2, paint);
            if (drawValues) {
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setColor(valueTextColor);
                text.setTextSize(valueTextSize * density);
                text.setTextAlign(Paint.Align.CENTER);
                // Values are drawn rounded to whole numbers here; MPAndroidChart's default
                // formatter keeps the decimal places it picks from the data's range.
                canvas.drawText(String.valueOf(Math.round(shown.get(i).getVal())), p.x, p.y - 4 * density, text);
            }
        }
    }
}
