/*
 * Circular progress view. onDraw strokes a full ring in one colour and then, in a second colour,
 * an arc starting at the top that sweeps clockwise by progress percent. setProgress writes a
 * volatile field and calls postInvalidate, so the next draw on the UI thread reads the latest
 * value.
 */
package com.weltario.extremspeedup.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0..100). setProgress may be called
 * from any thread.
 */
public class TasksCompletedView extends View {
    private static final int MAX_PROGRESS = 100;
    private static final int RING_COLOR = 0xFFE5E5E5;
    private static final int PROGRESS_COLOR = 0xFFF70046;

    /**
     * Volatile so a value written on a worker thread is visible when onDraw reads it.
     */
    private volatile int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public TasksCompletedView(Context context) {
        super(context);
    }

    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TasksCompletedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** 设置进度 */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twelfth of the smaller side, and the oval is inset by half a stroke so
        // the line stays inside the view. For 120×120 that gives a stroke of 10 and an oval of
        // 5..115.
        float stroke = size / 12f;
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(RING_COLOR);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(PROGRESS_COLOR);
        // -90 degrees is the top, and values above 100 are capped to a full circle. Progress 25
        // sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * Math.min(progress, MAX_PROGRESS) / MAX_PROGRESS, false, paint);
    }
}
