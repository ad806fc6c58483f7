/*
 * Draws a 270-degree white arc and advances it 8 degrees each frame, scheduling the next frame
 * only while the view is shown.
 */
package com.jallera.cartoonartlib.progressviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc, turning while it is shown.
 */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        // A 5 dp stroke, converted to pixels for the screen density.
        paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting the oval by the stroke width keeps the stroke inside the view bounds.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, startAngle, 270, false, paint);
        // Stays within 0–359; for example 356 + 8 gives 4.
        startAngle = (startAngle + 8) % 360;
        // Once hidden, the view stops scheduling frames, and spinning resumes only when something
        // invalidates it again.
        if (isShown()) postInvalidateOnAnimation();
    }
}
