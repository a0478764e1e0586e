/*
 * Draws a circle outline centered in the view as two stroked arcs, plus a small dot at the top of
 * the circle. All drawing happens in onDraw, which builds its paints and gradient again on every
 * frame. The radius comes from the view size: a quarter of the height in landscape, or the width
 * divided by 2.1 otherwise. For example, 400×200 gives a radius of 50 and 200×400 gives about
 * 95.2. The arcs share one bounding square around the view center, so the arc ends and the dot
 * line up.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lorravan.smartdiaper.R;

public class SemiCircleLoadingView  extends View {

    public SemiCircleLoadingView(Context context) {
        super(context);
    }

    public SemiCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SemiCircleLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float radius;
        // Only a strictly wider view takes the height branch, so a square view uses width / 2.1.
        if(width>height) {
            radius = height / 4;
        }else{
            radius = width / 2.1f;
        }
        Path path1 = new Path();
        path1.addCircle(width,height, radius, Path.Direction.CW);

        Paint myPaint = new Paint();
        myPaint.setColor(getResources().getColor(R.color.colorPrimary));
        Color color=new Color();
        myPaint.setStrokeWidth(10);
        myPaint.setAlpha(200);
        myPaint.setStyle(Paint.Style.FILL);

        Paint myPaint2 = new Paint();
        myPaint2.setStrokeWidth(10);
        myPaint2.setAlpha(200);
        myPaint2.setStyle(Paint.Style.FILL);

        // The vertical gradient runs from fully transparent at the top to the primary color at the
        // bottom. MIRROR only matters outside that span, which stays within the view height.
        Shader shader = new LinearGradient(0,0,0,getHeight(),Color.parseColor("#00FFFFFF"), getResources().getColor(R.color.colorPrimary), Shader.TileMode.MIRROR);
        myPaint2.setShader(shader);

        RectF arcRect = new RectF();
        // Both paints were set to FILL above and are switched to STROKE here. The arcs are drawn
        // as 10 px outlines rather than filled wedges.
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint2.setStyle(Paint.Style.STROKE);

        float oX;
        oX = (float) (width / 2.0);
        float oY;
        oY = (float) (height / 2.0);

        arcRect.set(oX - radius, oY - radius, oX + radius, oY + radius);
        // Angles start at 3 o'clock and run clockwise, so the gradient arc covers right to bottom
        // (0–90°). The solid arc covers bottom through left to top (90–270°). The top-right
        // quarter, 270–360°, is left open.
        canvas.drawArc(arcRect, 0, 90, false, myPaint2);
        canvas.drawArc(arcRect, 90, 180, false, myPaint);

        // At 270° cos is 0 and sin is −1, so (x1, y1) is (oX, oY − radius), the top point where
        // the solid arc ends.
        double x1 = oX + radius * Math.cos(Math.toRadians(270));
        double y1 = oY + radius * Math.sin(Math.toRadians(270));
        double x2 = oX + radius * Math.cos(Math.toRadians(450));
        double y2 = oY + radius * Math.sin(Math.toRadians(450));

        Paint dotPaint = new Paint();
        dotPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        dotPaint.setStrokeWidth(5);
        dotPaint.setStyle(Paint.Style.FILL);

        // A 7 px filled dot marks the end of the solid arc at the top of the circle.
        canvas.drawCircle((float) x1, (float) y1, 7, dotPaint);

    }
}
