/*
 * Draws a horizontal time ruler of evenly spaced ticks hanging from the top edge, with a longer,
 * labelled tick at every stepSize-th position. configure turns a start-to-end span into at most 40
 * ticks, a value-per-tick scale and one label string per major tick. onDraw then spreads the ticks
 * over the width minus startInset on each side, and drawTicks paints them from left to right.
 * drawTicks takes the labels in order, relying on isMajorTick and the label loop in configure
 * choosing the same positions.
 */
package com.widget.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.media.TimeFormatter;

public class RulerDisplayView extends View {

    /**
     * Returns an empty string when position is out of range, for example before configure, when
     * labels is empty but tickCounts defaults to 40. Stored labels are parsed back to int before
     * formatting.
     */
    public String getLabel(int position) {
        if (position < 0 || position >= labels.size())
            return "";
        return TimeFormatter.formatMinutesSeconds(Integer.parseInt(labels.get(position)));
    }

    /**
     * Index of the last stepSize block reported as major; -1 means none yet in the current pass.
     */
    private int lastTick = -1;

    public boolean isMajorTick(int pos) {
        // Stateful: returns true only for the first pos seen in each stepSize block, so callers
        // must pass every pos in rising order. With stepSize 5, pos 0, 5 and 10 are major.
        // onDraw resets lastTick before each pass.
        int index = pos / stepSize;
        if (lastTick != index) {
            lastTick = index;
            return true;
        }
        return false;
    }

    public int getCounts() {
        return tickCounts;
    }

    private Paint textPaint;
    private Paint linePaint;
    private int strokeWidth;

    private int shortTick;
    private int longTick;
    private List<String> labels;
    private int strokeOffset;

    private void initPaints(Context context) {
        // initSizes runs before the paints because linePaint takes strokeWidth.
        labels = new ArrayList<String>();
        initSizes();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(toPx(10));
        textPaint.setColor(Color.parseColor("#cccccc"));
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.parseColor("#dddddd"));

    }

    private int toPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }


    private void drawTicks(Canvas canvas) {

        int count = getCounts();
        int i = 0;
        lastTick = -1;
        // The inclusive bound draws count + 1 lines, so both ends of the ruler get a tick.
        for (int pos = 0; pos <= count; pos++) {
            boolean isMajor = isMajorTick(pos);

            float cx = pos * (tickSpacing + strokeWidth) + startInset;

            if (isMajor) {
                //主刻度 绘画文字
                String strValue = getLabel(i++);
                float textCX = cx;
                // With no start inset, the end ticks sit on the view edges, where a centred label
                // would be half clipped, so the label is moved 15dp inward. The last label only
                // moves when count is a multiple of stepSize, since only then is that tick major.
                if (pos == 0 && startInset == 0) {
                    //首个  文字向右偏移一点
                    textCX = cx + toPx(15);
                } else if (pos == count && startInset == 0) {
                    //最后一个 文字向左偏移一点
                    textCX = cx - toPx(15);
                }
                // The label baseline sits 10dp below the end of a long tick.
                canvas.drawText(strValue, textCX, toPx(10) + longTick + strokeOffset, textPaint);
            }
            canvas.drawLine(cx, 0, cx, tickLength(isMajor), linePaint);
        }
    }

    private int startInset;

    private int tickLength(boolean isMajor) {
        if (isMajor)
            return longTick + strokeOffset;
        return shortTick + strokeOffset;
    }

    public RulerDisplayView(Context context) {
        super(context);
        initPaints(context);
    }

    public RulerDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }


    public RulerDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Ticks per labelled block; configure replaces it with timeSpacing and also uses it as the
     * step of the label loop.
     */
    int stepSize = 5;//秒

    /**
     * 配置刻度范围
     *
     * @param timeSpacing 秒
     * @param orinMargin  dp
     */
    public void configure(int start, int to, int timeSpacing, int orinMargin, int viewWidth) {
        labels.clear();
        stepSize = timeSpacing;
        this.startInset = toPx(orinMargin);
        // stepSize was just set to timeSpacing, so for any nonzero timeSpacing stepPx is 1 and
        // totalSteps is simply to - start.
        int stepPx = this.stepSize / timeSpacing;
        int max = to - start;
        this.totalSteps = max / stepPx;

        // Compared with the 40 tick cap. For example, 0 to 120 with spacing 5 gives 120 > 40, so
        // 40 ticks and scale 3, with labels 0, 15, ..., 120.
        if (totalSteps > 40) {
            tickCounts = 40;
            scale = totalSteps * 1f / 40;
        } else {
            // Under the cap each tick is one unit. For example, 60 to 90 with spacing 5 gives 30
            // ticks, scale 1 and labels 60, 65, ..., 90.
            tickCounts = totalSteps;
            scale = 1;
        }


        // Visits the same positions that isMajorTick marks as major (0, stepSize, 2*stepSize, up
        // to the tick count), giving one label per major tick.
        for (int pos = 0; pos <= getCounts(); pos += stepSize) {
            int newValue = start + (int) (scale * pos);
            labels.add(String.valueOf(newValue));
        }

        // onDraw replaces rulerWidth from getWidth() whenever endOffset is -1, and endOffset is
        // never assigned in this class, so the spacing is recomputed on every draw.
        this.rulerWidth = viewWidth;
        invalidate();


    }


    private float tickSpacing;
    private int totalSteps;
    private int endOffset = -1;
    private int startMargin = -1;
    private int rulerWidth;
    float scale = 1;
    int tickCounts = 40;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for an empty span, such as to equal to start; this also keeps a zero
        // count out of the divisor below.
        if (getCounts() <= 0) return;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();

        if (startMargin == -1 || endOffset == -1) {
            if (marginLayoutParams != null) {
                startMargin = marginLayoutParams.leftMargin;
            }
            if (startInset > 0) {
                rulerWidth = getWidth() - startInset * 2;
            } else {
                rulerWidth = getWidth();
            }
            // The stroke is subtracted so that each tick step equals rulerWidth / count. Example:
            // width 1000, startInset 20, 40 ticks and a 3 px stroke give rulerWidth 960, a step of
            // 24 and the last tick at 980.
            tickSpacing = rulerWidth * 1f / getCounts() - strokeWidth;
        }

        drawTicks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = heightSize;
        int wrapHeight = toPx(54);
        if (heightMode == MeasureSpec.AT_MOST) {
            height = wrapHeight;
        }

        setMeasuredDimension(widthSize, height);
    }

    private void initSizes() {
        this.strokeWidth = toPx(1f);
        this.shortTick = toPx(10f);
        this.longTick = toPx(17f);
        this.strokeOffset = toPx(0.5f);
    }


}
