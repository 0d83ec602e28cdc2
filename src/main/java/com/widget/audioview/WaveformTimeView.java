package com.widget.audioview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.media.TimeFormatter;

/**
 * One half of the cut screen's waveform, fitted to the view's width: one bar per pixel column,
 * each the peak of the SoundFile frames under it. The upper view (the default) draws bars up from
 * its bottom edge and keeps a band of lineOffset pixels at the top for the playing time; the lower
 * one (setBottomView(true)) mirrors it, with bars hanging from its top edge.
 *
 * <p>The playback mark is a line at setPlayback's column (getWaveLength columns span the whole
 * audio); the bars left of it take the played color. Until the waveform is read, the mark is
 * placed from setCurrentPlayMillisecond and setTotalMillisecond instead.
 */
public class WaveformTimeView extends View {

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private volatile SoundFile soundFile;
    private boolean readAudioComplete;
    private int[] columnGains;
    private int columnsFor = -1;
    private SoundFile columnsOf;
    private int maxGain = 1;

    private int waveColor = Color.parseColor("#CCCCCC");
    private int playedColor = Color.parseColor("#FFC107");
    private int lineColor = Color.parseColor("#1786FA");
    private boolean bottomView;
    private boolean drawTopLine = true;
    private int lineOffset;
    private float density;

    private long totalMillisecond;
    private long currentPlayMillisecond;
    private long playback = -1;
    private int playFinish;

    public WaveformTimeView(Context context) {
        this(context, null);
    }

    public WaveformTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        applyDensity();
    }

    /** Colors of the bars, of the played bars, and of the lines and the playing time. */
    public void setWaveColors(int waveColor, int playedColor, int lineColor) {
        this.waveColor = waveColor;
        this.playedColor = playedColor;
        this.lineColor = lineColor;
        invalidate();
    }

    /** true for the lower, mirrored half. */
    public void setBottomView(boolean bottomView) {
        this.bottomView = bottomView;
        invalidate();
    }

    /** Height in pixels of the band kept free of bars (top of the upper view, bottom of the lower). */
    public void setLine_offset(int lineOffset) {
        this.lineOffset = Math.max(0, lineOffset);
        invalidate();
    }

    /** Whether the line between the band and the bars is drawn. */
    public void setDrawTopLine(boolean drawTopLine) {
        this.drawTopLine = drawTopLine;
        invalidate();
    }

    /** May be called off the main thread; the bars appear once setReadAudioComplete(true). */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        postInvalidate();
    }

    public void setReadAudioComplete(boolean complete) {
        readAudioComplete = complete;
        invalidate();
    }

    /** Screen density for line widths and text size. */
    public void setDensity(float density) {
        if (density > 0) {
            this.density = density;
            applyDensity();
            invalidate();
        }
    }

    public void setTotalMillisecond(long totalMillisecond) {
        this.totalMillisecond = totalMillisecond;
        invalidate();
    }

    public void setCurrentPlayMillisecond(long currentPlayMillisecond) {
        this.currentPlayMillisecond = currentPlayMillisecond;
    }

    /** Column of the playback mark, 0..getWaveLength(); -1 hides it. */
    public void setPlayback(long playback) {
        this.playback = playback;
        invalidate();
    }

    /** 1 when playback reached its end (the mark is hidden), 0 while it runs. */
    public void setPlayFinish(int playFinish) {
        this.playFinish = playFinish;
    }

    /** Number of columns the whole audio spans: the view's width in pixels. */
    public long getWaveLength() {
        return getWidth();
    }

    private void applyDensity() {
        linePaint.setStrokeWidth(Math.max(1f, density));
        textPaint.setTextSize(11 * density);
    }

    /** Peak gain under each pixel column, recomputed when the width or the file changes. */
    private int[] columnGains(SoundFile file, int columns) {
        if (file == columnsOf && columns == columnsFor) {
            return columnGains;
        }
        int[] frames = file.getFrameGains();
        int[] result = new int[columns];
        int max = 1;
        for (int x = 0; x < columns; x++) {
            int start = (int) ((long) frames.length * x / columns);
            int end = Math.max(start + 1, (int) ((long) frames.length * (x + 1) / columns));
            int peak = 0;
            for (int i = start; i < end && i < frames.length; i++) {
                peak = Math.max(peak, frames[i]);
            }
            result[x] = peak;
            max = Math.max(max, peak);
        }
        columnGains = result;
        columnsOf = file;
        columnsFor = columns;
        maxGain = max;
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // The bars' base is the edge shared with the other half; the band is on the far side.
        float base = bottomView ? 0 : height;
        float bandLine = bottomView ? height - lineOffset : lineOffset;
        float maxBar = Math.max(0, height - lineOffset);

        long mark = playback;
        if (mark < 0 && !readAudioComplete && totalMillisecond > 0 && currentPlayMillisecond > 0) {
            mark = currentPlayMillisecond * width / totalMillisecond;
        }
        boolean showMark = mark >= 0 && playFinish == 0;

        SoundFile file = soundFile;
        if (readAudioComplete && file != null && file.getNumFrames() > 0) {
            int[] gains = columnGains(file, width);
            for (int x = 0; x < width; x++) {
                float bar = maxBar * gains[x] / maxGain;
                if (bar <= 0) {
                    continue;
                }
                wavePaint.setColor(showMark && x < mark ? playedColor : waveColor);
                float tip = bottomView ? base + bar : base - bar;
                canvas.drawLine(x + 0.5f, base, x + 0.5f, tip, wavePaint);
            }
        }

        linePaint.setColor(lineColor);
        canvas.drawLine(0, bottomView ? 0.5f : height - 0.5f, width, bottomView ? 0.5f : height - 0.5f, linePaint);
        if (drawTopLine && lineOffset > 0) {
            canvas.drawLine(0, bandLine, width, bandLine, linePaint);
        }
        if (showMark) {
            float x = Math.min(mark, width - 1) + 0.5f;
            canvas.drawLine(x, bottomView ? 0 : bandLine, x, bottomView ? bandLine : height, linePaint);
            if (!bottomView && lineOffset > 0) {
                // The playing time, centered over the mark and kept inside the band and the view.
                String text = TimeFormatter.formatWithMillis(currentPlayMillisecond);
                float half = textPaint.measureText(text) / 2f;
                float tx = Math.max(half, Math.min(width - half, x));
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                float baseline = lineOffset / 2f - (metrics.ascent + metrics.descent) / 2f;
                textPaint.setColor(lineColor);
                canvas.drawText(text, tx, baseline, textPaint);
            }
        }
    }
}
