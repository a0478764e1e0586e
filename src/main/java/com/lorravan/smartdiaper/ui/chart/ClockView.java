/*
 * Draws a square clock face whose side is a fraction of the screen height, with a centered image
 * chosen by ChartFragment.img, 60 ticks, 12 labels and the current sensor's daily records shown as
 * radial strokes. The constructor fixes the sizes from the display height and styled attributes,
 * onMeasure reports that fixed square, and onDraw repaints everything through drawClock. Records
 * come from ClockChartDataManager for ChartFragment.mSensorUUID: the night list when the image is
 * clock_moon and the morning list otherwise. Those static fields must therefore be set before the
 * view draws. Each stroke is made by rotating the canvas about the center, drawing a vertical line
 * at the top and rotating back.
 */
package com.lorravan.smartdiaper.ui.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lorravan.smartdiaper.R;

import java.util.ArrayList;

import com.lorravan.smartdiaper.data.local.ClockChartDataManager;
import com.lorravan.smartdiaper.data.local.model.DailyRecord;

public class ClockView extends View {
    /**
     * Side of the square view in px; every rotation pivots on (clockSize / 2, clockSize / 2).
     */
    private float clockSize;
    /**
     * Span of the tick ring; ticks start (clockSize - faceRadius) / 2 below the top edge.
     */
    private float faceRadius;
    /**
     * Smaller span for record strokes, so they start further inside than the ticks.
     */
    private float eventRadius;

    private float tickOffset;
    private float eventStrokeWidth;
    private float tickStrokeWidth;

    private float majorTickLength;
    private float minorTickLength;
    private float numberTextSize;

    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClockView);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // size.y * 4 / 11 is integer arithmetic, so it is truncated before becoming a float: a
        // 1920 px tall display gives 7680 / 11 = 698, then faceRadius 558.4 and eventRadius 488.6.
        clockSize = size.y * 4 / 11;
        faceRadius = clockSize * 8 / 10;
        eventRadius = clockSize * 7 / 10;

        // A set attribute is already in px; an absent one falls back to a default converted as dp.
        // For example, 2 at density 2.0 gives 4 px. Values are whole pixels.
        tickOffset = typedArray.getDimensionPixelSize(R.styleable.ClockView_tickOffset, dpToPx(getContext(), 2));
        eventStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ClockView_eventStrokeWidth, dpToPx(getContext(), 3));
        tickStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ClockView_tickStrokeWidth, dpToPx(getContext(), 1));
        majorTickLength = typedArray.getDimensionPixelSize(R.styleable.ClockView_majorTickLength, dpToPx(getContext(), 16));
        minorTickLength = typedArray.getDimensionPixelSize(R.styleable.ClockView_minorTickLength, dpToPx(getContext(), 8));
        numberTextSize = typedArray.getDimensionPixelSize(R.styleable.ClockView_numberTextSize, dpToPx(getContext(), 20));

        // Returns the TypedArray for reuse; it must not be read after this.
        typedArray.recycle();
    }

    /**
     * Scales by the display density and truncates: 3 dp at density 2.625 gives 7.875, returned as
     * 7.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    public void drawClock(Canvas canvas) {
        Paint blankPaint = new Paint();
        blankPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Decoded and scaled on every draw; the image becomes a clockSize / 2 square placed in the
        // middle.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ChartFragment.img);
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) clockSize / 2, (int) clockSize / 2, true);
        // Uses the width for both offsets, which holds because the scaled bitmap is square.
        canvas.drawBitmap(bitmap, clockSize / 2 - bitmap.getWidth() / 2,
                clockSize / 2 - bitmap.getWidth() / 2, null);

        // draw ticks
        Paint tickPaint = new Paint();
        tickPaint.setAntiAlias(true);

        // Each pass draws one tick at twelve o'clock and turns the canvas 6 degrees about the
        // center, so 60 passes cover the full circle and bring the canvas back to its starting
        // angle; every fifth tick is major.
        for (int i = 0; i < 60; ++i) {
            float length;
            if (i % 5 == 0) { // major tick
                tickPaint.setStrokeWidth(tickStrokeWidth);
                tickPaint.setColor(Color.BLACK);
                length = majorTickLength;
            } else { // minor tick
                tickPaint.setStrokeWidth(tickStrokeWidth);
                tickPaint.setColor(Color.GRAY);
                length = minorTickLength;
            }

            float padding = (clockSize - faceRadius) / 2;
            // The x terms reduce to clockSize / 2 and the y terms to padding + tickOffset and
            // padding + length. With clockSize 698 and faceRadius 558.4, padding is 69.8, so a
            // major tick runs from y = 69.8 + tickOffset to 69.8 + majorTickLength.
            canvas.drawLine(faceRadius / 2 + padding,
                    faceRadius / 2 - faceRadius / 2 + tickOffset + padding,
                    faceRadius / 2 + padding,
                    faceRadius / 2 - faceRadius / 2 + length + padding, tickPaint);

            canvas.rotate(6, clockSize / 2, clockSize / 2);
        }

        // draw numbers with the tick paint
        tickPaint.setTextSize(numberTextSize);

        // Labels are indexed clockwise from the top, one every 30 degrees, so the array needs at
        // least 12 entries.
        String[] timeText = getContext().getResources().getStringArray(R.array.clock);

        // centerX puts the left edge of a label as wide as timeText[1] at the horizontal center.
        // centerY reduces to (clockSize - faceRadius) * 0.2, which is 27.92 for the sizes above.
        // radius is the distance from that point to the view center.
        float centerX = clockSize / 2 - tickPaint.measureText(timeText[1]) / 2;
        float centerY = clockSize / 2 - clockSize / 2 + (clockSize - faceRadius) * 2 / 10;
        float radius = (float) Math.sqrt(Math.pow(clockSize / 2 - centerX, 2) + Math.pow(clockSize / 2 - centerY, 2));

        tickPaint.setColor(Color.parseColor("#666666"));

        for (int i = 0; i < 12; ++i) {
            // Positions trace a circle of that radius around (centerX, centerY + radius): i = 0
            // gives the top point and i = 3 gives (centerX + radius, centerY + radius). drawText
            // treats each point as the left end of the baseline.
            float numberX = (float) (centerX + Math.sin(Math.PI / 6 * i) * radius);
            float numberY = (float) (centerY + radius - Math.cos(Math.PI / 6 * i) * radius);

            // Labels 0, 10 and 11 move left and down by a quarter of their own width; the others
            // only move down by half their width.
            if (i != 11 && i != 10 && i != 0) {
                numberY = (float) (numberY + tickPaint.measureText(timeText[i]) / 2);
            } else {
                numberX = (float) (numberX - tickPaint.measureText(timeText[i]) / 4);
                numberY = (float) (numberY + tickPaint.measureText(timeText[i]) / 4);
            }

            canvas.drawText(timeText[i], numberX, numberY, tickPaint);
        }

        ArrayList<DailyRecord> dayPeriodList;
        // The moon image selects NIGHT records; any other image selects MORNING.
        if (ChartFragment.img == R.drawable.clock_moon) {
            dayPeriodList = ClockChartDataManager.getInstance().getDailyRecord(ChartFragment.mSensorUUID,
                    ClockChartDataManager.DailyRecordType.NIGHT);
        }
        else {
            dayPeriodList = ClockChartDataManager.getInstance().getDailyRecord(ChartFragment.mSensorUUID,
                    ClockChartDataManager.DailyRecordType.MORNING);
        }

        // A null list skips all record strokes; an empty one draws none.
        if (dayPeriodList != null) {
            // diaper change
            Paint changePaint = new Paint();
            changePaint.setAntiAlias(true);
            changePaint.setColor(Color.parseColor("#49bdcb"));

            // Only records whose type equals the DIAPER ordinal are drawn here; getAngle() goes to
            // canvas.rotate, which takes degrees.
            for (DailyRecord event : dayPeriodList) {
                if (event.getType() == DailyRecord.ChangeType.DIAPER.ordinal()) {
                    canvas.rotate(event.getAngle(), clockSize / 2, clockSize / 2);
                    changePaint.setStrokeWidth(eventStrokeWidth);

                    // Diaper strokes reach twice the major tick length from the ring top, so they
                    // stay longer than soilage strokes.
                    float length = majorTickLength * 2;
                    float padding = (clockSize - eventRadius) / 2;

                    canvas.drawLine(eventRadius / 2 + padding,
                            eventRadius / 2 - eventRadius / 2 + tickOffset + padding,
                            eventRadius / 2 + padding,
                            eventRadius / 2 - eventRadius / 2 + length + padding, changePaint);
                    // Undoing the rotation keeps every later stroke measured from twelve o'clock.
                    canvas.rotate(-event.getAngle(), clockSize / 2, clockSize / 2);
                }
            }

            // soilage
            Paint soilagePaint = new Paint();
            soilagePaint.setAntiAlias(true);
            soilagePaint.setColor(Color.parseColor("#f7765d"));

            // A second pass draws soilage after all diaper strokes, so at a shared angle the
            // soilage stroke lies on top.
            for (DailyRecord event : dayPeriodList) {
                if (event.getType() == DailyRecord.ChangeType.SOILAGE.ordinal()) {
                    canvas.rotate(event.getAngle(), clockSize / 2, clockSize / 2);
                    soilagePaint.setStrokeWidth(eventStrokeWidth);

                    // Soilage strokes stop at majorTickLength, covering only the outer part of a
                    // diaper stroke at the same angle.
                    float length = majorTickLength;
                    float padding = (clockSize - eventRadius) / 2;

                    canvas.drawLine(eventRadius / 2 + padding,
                            eventRadius / 2 - eventRadius / 2 + tickOffset + padding,
                            eventRadius / 2 + padding,
                            eventRadius / 2 - eventRadius / 2 + length + padding, soilagePaint);
                    canvas.rotate(-event.getAngle(), clockSize / 2, clockSize / 2);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything, including the bitmap decode and the record lookup, is repeated on each
        // redraw.
        drawClock(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and always reports the fixed square, replacing the size that
        // super computed.
        setMeasuredDimension((int) clockSize, (int) clockSize);
    }
}
