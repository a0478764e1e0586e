/*
 * Draws a decorative ring inside the view on each onDraw call, with no fields or outside state.
 * The radius comes from the view size and the ring is centered in the view. Three quarters of it
 * are stroked with two paints: the lower-right quarter with a vertical gradient and the left half
 * with colorPrimary. A small filled dot in colorPrimaryDark marks the top of the ring, where the
 * undrawn upper-right quarter begins, and every paint and shape is rebuilt each frame.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lorravan.smartdiaper.R;

public class SemiCircleLoadingView extends View {

    public SemiCircleLoadingView(Context context) {
        super(context);
    }

    public SemiCircleLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SemiCircleLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onDraw (Canvas canvas) {

        super.onDraw(canvas);

        float center_x, center_y;
        final RectF oval = new RectF();
        float strokeWidth = 5;
        // center_x and center_y first hold the full width and height, used only to size the
        // radius; they are reset to the real center further down, before anything is drawn.
        center_x = getWidth();
        center_y = getHeight();
        float radius = 0;
        // The radius depends on the view's shape. A 200x100 view gives radius = 25, and a 100x200
        // view gives radius = 100 / 2.1 ≈ 47.6.
        if(center_x > center_y){
            radius = center_y/4;
        }else {
            radius = center_x/2.1f;
        }

        Path path = new Path();
        path.addCircle(center_x, center_y, radius, Path.Direction.CW);

        Paint myPaint = new Paint();
        myPaint.setColor(getResources().getColor(R.color.colorPrimary));
        new Color();
        myPaint.setStrokeWidth(10);
        myPaint.setAlpha(200);
        myPaint.setStyle(Paint.Style.FILL);

        Paint circlePaint = new Paint();
        circlePaint.setStrokeWidth(10);
        circlePaint.setAlpha(200);
        circlePaint.setStyle(Paint.Style.FILL);
        // The gradient runs down the y axis from the top of the view to its bottom, ending in
        // colorPrimary; the ring always lies inside the view, so the MIRROR tiling outside that
        // span is never reached.
        Shader shader = new LinearGradient(0, 0, 0, getHeight(), Color.parseColor("#00FFFFFF"), getResources().getColor(R.color.colorPrimary),Shader.TileMode.MIRROR);
        circlePaint.setShader(shader);

        // These overwrite the FILL style set above, so both arcs are drawn as 10-pixel outlines
        // rather than filled wedges.
        myPaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStyle(Paint.Style.STROKE);
        center_x = getWidth()/2f;
        center_y = getHeight()/2f;
        // Bounding square of side 2 * radius around the view center; for a 200x100 view with
        // radius 25 it spans (75, 25) to (125, 75).
        oval.set(center_x -radius, center_y -radius,
                center_x+ radius,
                center_y+ radius);

        // Angles are degrees clockwise from the 3 o'clock position, so start 0 with sweep 90
        // covers the lower-right quarter; useCenter false keeps it an open arc instead of a wedge.
        canvas.drawArc(oval, 0, 90, false,
                circlePaint);

        // Start 90 with sweep 180 runs from the bottom through the left side to the top, which is
        // the left half of the ring.
        canvas.drawArc(oval, 90, 180, false,
                myPaint);
        float progress = 50;
        float percentages = 100;
        float angle = 360 * progress / percentages;
        float start = 270;
        Paint mPaint;

        // At start = 270, cos is 0 and sin is -1, so the dot sits at (center_x, center_y - radius),
        // the top of the ring.
        double x1 = center_x + radius* Math.cos(Math.toRadians(start));
        double y1 = center_y + radius* Math.sin(Math.toRadians(start));

        double x2 = center_x + radius * Math.cos(Math.toRadians(start + angle));
        double y2 = center_y + radius* Math.sin(Math.toRadians(start + angle));

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStyle(Paint.Style.FILL);

        // The 7-pixel dot is centered on the top of the ring, which is where the left-half arc
        // ends.
        float circleRadius = 7;

        // Dot at the start point (top) of the circle
        canvas.drawCircle((float) x1, (float) y1, circleRadius,
                mPaint);

    }

}
