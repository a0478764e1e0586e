// Stand-in for MPAndroidChart 3.0.0-beta1: a View that draws the bars it is given, grouped, with x labels from the XAxis formatter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private boolean grouped;
    private float groupFromX;
    private float groupSpace;
    private float barSpace;

    private String description;
    private String noDataText;
    private String noDataTextDescription;
    private boolean pinchZoom;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;
    private boolean touchEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private int maxVisibleValueCount = 100;

    /**
     * The chart has no touch handling, axes, grid, legend, description or value labels here, all
     * of which MPAndroidChart draws or handles.
     */
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(BarData data) {
        this.data = data;
        grouped = false;
    }

    /** Lays the i-th entries of all data sets side by side, one group per x unit of group width. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Only the spacing is recorded and positions are worked out in onDraw; MPAndroidChart's
        // groupBars instead rewrites the entries' x values and throws when no data is set.
        grouped = true;
        this.groupFromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
    }

    /**
     * This and the setters below only store the value; MPAndroidChart applies them to its zooming,
     * touch and drawing.
     */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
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

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int groups = 0;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 1f;
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) {
                groups = Math.max(groups, set.getEntries().size());
                for (BarEntry e : set.getEntries()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        // Empty data sets also show the no-data text here; MPAndroidChart shows it only when no
        // data is set.
        if (groups == 0) {
            if (noDataText != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }

        float barWidth = data.getBarWidth();
        int sets = data.getDataSets().size();
        float groupWidth = sets * (barWidth + barSpace) + groupSpace;
        float fromX = grouped ? groupFromX : minX - barWidth / 2;
        float toX = grouped ? groupFromX + groups * groupWidth : maxX + barWidth / 2;

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + paint.getTextSize();
        float bottom = getHeight() - getPaddingBottom() - paint.getTextSize() * 1.5f;
        float xScale = (right - left) / (toX - fromX);
        float yScale = (bottom - top) / maxY;

        for (int s = 0; s < sets; s++) {
            BarDataSet set = data.getDataSets().get(s);
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry e = set.getEntries().get(i);
                float barLeft = grouped
                        ? groupFromX + i * groupWidth + groupSpace / 2 + s * (barWidth + barSpace) + barSpace / 2
                        : e.getX() - barWidth / 2;
                canvas.drawRect(left + (barLeft - fromX) * xScale, bottom - e.getY() * yScale,
                        left + (barLeft + barWidth - fromX) * xScale, bottom, paint);
            }
        }

        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            paint.setColor(Color.BLACK);
            float labelY = getHeight() - getPaddingBottom() - paint.getTextSize() * 0.25f;
            int labels = grouped ? groups : data.getDataSets().get(0).getEntries().size();
            for (int i = 0; i < labels; i++) {
                float x = grouped ? groupFromX + (i + 0.5f) * groupWidth : data.getDataSets().get(0).getEntries().get(i).getX();
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x, xAxis), left + (x - fromX) * xScale, labelY, paint);
            }
        }
    }
}
