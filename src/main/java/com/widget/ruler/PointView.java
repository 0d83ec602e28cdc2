/*
 * Draws one progress marker: a vertical line with a dot at each end and a time label below it. The
 * marker sits at value out of maxValue across the view's width minus its margins and padding.
 * setRange supplies the maximum and a dp padding, and setValue stores the value and posts a
 * recalculation of pointX. On its first pass, onDraw fills the cached insets, then drawMarker
 * paints at pointX.
 */
package com.widget.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.media.TimeFormatter;

/**
 * 进度提示View
 */
public class PointView extends View {
    /**
     * Current progress, in the same units as maxValue; it is also passed to TimeFormatter for the
     * label.
     */
    long value;

    public PointView(Context context) {
        super(context);
        initPaints(context);
    }

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public PointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private int toPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }


    Paint circlePaint;

    /**
     * The dots use a fixed radius of 8 px, not dp. The text is centred on pointX by the CENTER
     * alignment and uses the bottom edge as its baseline.
     */
    private void drawMarker(Canvas canvas) {
        String text = TimeFormatter.formatDurationMillis(value);
        canvas.drawCircle(pointX, toPx(5), 8, circlePaint);
        canvas.drawCircle(pointX, getHeight() - toPx(13), 8, circlePaint);
        canvas.drawText(text, pointX, getMeasuredHeight(), textPaint);
        canvas.drawLine(pointX, toPx(5), pointX, getHeight() - toPx(10), linePaint);

    }

    private Paint textPaint;
    private Paint linePaint;
    private int strokeWidth;

    private void initPaints(Context context) {
        // initSizes must run first because linePaint takes strokeWidth, which would otherwise
        // still be 0.
        initSizes();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(toPx(12));
        textPaint.setColor(Color.parseColor("#1786FA"));
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.parseColor("#1786FA"));

        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#1786FA"));
        circlePaint.setAntiAlias(true);
    }

    int paddingDp;
    long maxValue;

    /**
     * 数据最大值
     *
     * @param padding dp 相对于左边 0点位置
     */
    public void setRange(long max, int padding) {
        // The padding is only read when onDraw computes the insets, so it should be set before the
        // first draw.
        maxValue = max;
        paddingDp = padding;
    }

    /**
     * 设置进度值
     */
    public void setValue(final long value) {
        this.value = value;
        // Posted so that the calculation runs after pending layout, when the measured width is
        // known; it reuses the insets that onDraw cached.
        post(new Runnable() {
            @Override
            public void run() {
                // The product is computed in long arithmetic before the cast, so it does not
                // overflow int. Example: value 30000, width 1000, insets of 50 each and maxValue
                // 60000 give 30000*900/60000 + 50 = 500.
                float offset = (float) (value * (getMeasuredWidth() - leftInset - rightInset));
                pointX = leftInset + offset / maxValue;
                invalidate();
            }
        });

    }

    float pointX;
    private int endPadding;
    private int leftInset = -1;
    private int rightInset = -1;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // If the layout params are null, the insets stay -1 and this block runs again on the next
        // draw.
        if (leftInset == -1 || maxScroll == -1) {
            if (marginLayoutParams != null) {
                leftInset = marginLayoutParams.leftMargin + toPx(paddingDp);
                rightInset = marginLayoutParams.rightMargin + toPx(paddingDp);
            }
            // On first draw the marker is placed from the current value, using the insets just read.
            float offset = (float) (value * (getMeasuredWidth() - leftInset - rightInset));
            this.pointX = maxValue > 0 ? leftInset + offset / maxValue : leftInset;
            // Once maxScroll is no longer -1, later draws skip this block and keep the pointX set
            // by setValue.
            maxScroll = endPadding - getWidth() + leftInset + rightInset;
        }
        drawMarker(canvas);//画点

    }

    private int maxScroll = -1;

    private void initSizes() {
        this.strokeWidth = toPx(1f);
        toPx(24f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = heightSize;
        int fixedHeight = toPx(54);
        // wrap_content (AT_MOST) gets a fixed 54dp height; other modes keep the spec size, and the
        // width always takes the spec size.
        if (heightMode == MeasureSpec.AT_MOST) {
            height = fixedHeight;
        }
        setMeasuredDimension(widthSize, height);
    }


}
