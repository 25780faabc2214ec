package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (2.x API; not served): the data sets' labels with a
 * colour mark each, drawn by the chart at the given position.
 */
public class Legend extends ComponentBase {

    public enum LegendPosition {
        /**
         * Below-chart positions only; MPAndroidChart's LegendPosition also has right- and
         * left-of-chart ones.
         */
        BELOW_CHART_LEFT, BELOW_CHART_RIGHT, BELOW_CHART_CENTER
    }

    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    protected LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    protected LegendForm form = LegendForm.SQUARE;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }
}
