// Stand-in for MPAndroidChart 3.0.0-beta1: the legend settings (stored only).
package com.github.mikephil.charting.components;

public class Legend {

    /**
     * MPAndroidChart's enum has several more positions.
     */
    public enum LegendPosition {
        ABOVE_CHART_CENTER
    }

    public enum LegendForm {
        CIRCLE
    }

    private LegendPosition position = LegendPosition.ABOVE_CHART_CENTER;
    private LegendForm form = LegendForm.CIRCLE;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
