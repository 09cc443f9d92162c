/*
 * Custom view that draws a stroked arc. The setters store min, max, progress or colour and
 * invalidate the view, and onDraw turns progress into a sweep angle over the view's bounds.
 */
package com.belnovo.oops.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top in proportion to progress between min and max.
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress = 0;
    private int min = 0;
    private int max = 100;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 8 dp, converted to pixels with the screen density.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Any float is stored, and the change appears on the next draw.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke so the ring is not clipped at the view's edges.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The sweep is 360 times the fraction of the range: min 0, max 100 and progress 25 give 90
        // degrees. When max is not above min, nothing is drawn, which avoids dividing by zero.
        // Progress outside the range is not clamped.
        float sweep = max > min ? 360f * (progress - min) / (max - min) : 0;
        // -90 starts the arc at the top, a positive sweep runs clockwise, and false draws no lines
        // to the centre.
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
