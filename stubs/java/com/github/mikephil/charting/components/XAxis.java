// Stand-in for MPAndroidChart 3.0.0-beta1: the x axis (its position is stored; labels are drawn below the bars).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * MPAndroidChart also offers TOP, BOTH_SIDED and inside positions.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
