// Stand-in for MPAndroidChart 3.0.0-beta1: a y axis (no settings beyond AxisBase).
package com.github.mikephil.charting.components;

/**
 * MPAndroidChart's YAxis has many settings of its own.
 */
public class YAxis extends AxisBase {
}
