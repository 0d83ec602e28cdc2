/*
 * Only draws: setRange and setProgress store values and invalidate, and onDraw turns them into x
 * positions through toX, shading the two outer parts and marking both edges with lines.
 */
package com.widget.audioview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The selection over the cut screen's waveform: the parts outside start..end are shaded and the
 * two ends are marked by lines. Positions map linearly onto the view's width.
 */
public class WaveRangeSeekBar extends View {

    private final Paint shadePaint = new Paint();
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These defaults give a 0..100 range with all of it selected, so nothing is shaded until
     * callers set their values.
     */
    private float minValue = 0f;
    private float maxValue = 100f;
    private float startValue = 0f;
    private float endValue = 100f;

    public WaveRangeSeekBar(Context context) {
        this(context, null);
    }

    public WaveRangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadePaint.setColor(0x88000000);
        edgePaint.setColor(Color.parseColor("#1786FA"));
        // Edge lines are about 1 dp wide but never thinner than 1 pixel.
        edgePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max;
        invalidate();
    }

    /** The selected part, in the units of setRange. */
    public void setProgress(float start, float end) {
        startValue = start;
        endValue = end;
        invalidate();
    }

    /**
     * Clamps the rate to 0..1, so values outside the range pin to an edge; with max at or below
     * min every position maps to x 0. Example: range 0..200, value 50, width 400 gives rate 0.25
     * and x 100.
     */
    private float toX(float value) {
        float span = maxValue - minValue;
        if (span <= 0f) {
            return 0f;
        }
        float rate = Math.max(0f, Math.min(1f, (value - minValue) / span));
        return rate * getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        float startX = toX(startValue);
        // An end before the start is drawn at the start, so the whole width is shaded and the two
        // lines coincide.
        float endX = toX(Math.max(startValue, endValue));
        canvas.drawRect(0, 0, startX, height, shadePaint);
        canvas.drawRect(endX, 0, getWidth(), height, shadePaint);
        canvas.drawLine(startX, 0, startX, height, edgePaint);
        canvas.drawLine(endX, 0, endX, height, edgePaint);
    }
}
