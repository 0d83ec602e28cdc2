/*
 * Draws an audio waveform as a custom view: samples passed to addSamples are stored as absolute
 * amplitudes, and onDraw moves the origin to the vertical middle, draws a baseline there, then one
 * vertical stroke per sample, symmetric about the baseline and scaled against max. At
 * construction, attributes from the WaveView styleable set the colours, stroke width, max, spacing
 * and invalidateTime, and initPaints then builds the three paints. Setters that change paint
 * inputs rebuild the paints through refreshPaints. setPlayPos repaints, while addSamples, setSpace
 * and setMax leave redrawing to the caller.
 */
package com.widget.audioview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solvavio.audiocut.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleAudioWaveView extends View {

    /**
     * Holds absolute sample values in arrival order; entry i is drawn at column i, so only the
     * first getTotalPos() entries are ever shown.
     */
    private ArrayList<Short> samples = new ArrayList<Short>();

    private float waveWidth;
    private float waveHeight;
    /**
     * Amplitude that maps to half the view height; addSamples raises it unless maxConstant is set.
     */
    private short max = 300;
    private Paint wavePaint;
    private Paint baseLinePaint;
    private float space = 1;
    private int waveColor = Color.BLACK;
    private int baseLineColor = Color.BLACK;
    private float waveStrokeWidth = 2;
    private int invalidateTime = 10;
    private boolean maxConstant = false;
    private Paint playPosPaint;
    /**
     * Initialised before the constructor body runs, so the colour is already set when
     * initAttributes calls initPaints.
     */
    int playPosColor = this.getResources().getColor(R.color.highlight_color);
    /**
     * Sample index marked by the play cursor; initAttributes sets it to -1 so no column matches
     * until setPlayPos is called.
     */
    int playPos;
    boolean playing;

    public SimpleAudioWaveView(Context context) {
        this(context, null);
    }

    public SimpleAudioWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleAudioWaveView(Context context, AttributeSet attrs, int defAttr) {
        super(context, attrs, defAttr);
        initAttributes(attrs, defAttr);
    }

    private void drawBaseLine(Canvas canvas) {
        // Runs after onDraw has translated the canvas, so y 0 is the vertical middle of the view.
        canvas.drawLine(0, 0, waveWidth, 0, baseLinePaint);
    }

    private void drawWaves(Canvas canvas) {
        float yCoordinateDis;
        int totalPoints = (int) (waveWidth / space);
        for (int i = 0; i < totalPoints && i < samples.size(); i++) {
            float coordinateX = i * space + waveStrokeWidth;

            // With max 300, height 200 and a sample of 150, the half-length is 150/300*100 = 50,
            // so the stroke runs from y -50 to 50.
            yCoordinateDis = samples.get(i) / (float) max * waveHeight / 2;
            canvas.drawLine(coordinateX, -yCoordinateDis, coordinateX, yCoordinateDis, wavePaint);

            // The cursor runs from -waveHeight to waveHeight, past both edges, so after the
            // translation it covers the full height.
            if (i == playPos && playing) {
                canvas.drawLine(coordinateX, -waveHeight, coordinateX, waveHeight, playPosPaint);
            }
        }
    }

    private void initAttributes(AttributeSet attrs, int defAttrs) {
        // The indices passed to the getters below are positions in the WaveView styleable; each
        // getter falls back to the field's current value when the attribute is absent.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WaveView, defAttrs, 0);
        waveColor = typedArray.getColor(4, waveColor);
        baseLineColor = typedArray.getColor(0, baseLineColor);
        waveStrokeWidth = typedArray.getDimension(5, waveStrokeWidth);
        max = (short) typedArray.getInt(2, max);
        invalidateTime = typedArray.getInt(1, invalidateTime);
        space = typedArray.getDimension(3, space);
        playPos = -1;
        typedArray.recycle();
        initPaints();
    }

    private void initPaints() {
        wavePaint = new Paint();
        wavePaint.setColor(waveColor);
        wavePaint.setStrokeWidth(waveStrokeWidth);
        wavePaint.setAntiAlias(true);
        wavePaint.setFilterBitmap(true);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
        wavePaint.setStyle(Paint.Style.FILL);

        baseLinePaint = new Paint();
        baseLinePaint.setColor(baseLineColor);
        baseLinePaint.setStrokeWidth(1);
        baseLinePaint.setAntiAlias(true);
        baseLinePaint.setFilterBitmap(true);
        baseLinePaint.setStyle(Paint.Style.FILL);

        playPosPaint = new Paint();
        playPosPaint.setColor(playPosColor);
        playPosPaint.setAntiAlias(true);
        playPosPaint.setStrokeWidth(2);
    }

    public void addSamples(List<Short> shorts) {
        for (Short sample : shorts) {
            // Negative samples are mirrored so that every stroke is symmetric about the baseline.
            if (sample < 0) {
                sample = (short) -sample;
            }
            // Raising max also shrinks every earlier sample on the next draw, because drawWaves
            // scales all of them by the current max.
            if (sample > max && !maxConstant) {
                max = sample;
            }
            samples.add(sample);
        }
    }

    /**
     * Maps a time in 0..max (this parameter, not the field) onto a column index from 0 to
     * getTotalPos()-1, rounded to nearest; with width 500, space 1, max 1000 and time 500 it
     * returns (int)(500*499/1000+0.5) = 250.
     */
    public int computePixelIndex(long max, long time) {
        return (int) (time * 1.0 * (getTotalPos() - 1) / max + 0.5);
    }

    public void refreshPaints() {
        initPaints();
        invalidate();
    }

    public int getInvalidateTime() {
        return invalidateTime;
    }

    public short getMax() {
        return max;
    }

    public float getSpace() {
        return space;
    }

    /**
     * Zero until onSizeChanged or onDraw has set waveWidth.
     */
    public int getTotalPos() {
        return (int) (waveWidth / space);
    }

    public float getWaveStrokeWidth() {
        return waveStrokeWidth;
    }

    public int getmBaseLineColor() {
        return baseLineColor;
    }

    public int getmWaveColor() {
        return waveColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read again on every draw, so the size is current even if onSizeChanged has not run.
        waveWidth = getMeasuredWidth();
        waveHeight = getMeasuredHeight();

        canvas.translate(0, waveHeight / 2);
        drawBaseLine(canvas);
        drawWaves(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        waveWidth = w;
        waveHeight = h;
    }

    public void setInvalidateTime(int invalidateTime) {
        this.invalidateTime = invalidateTime;
    }

    public void setIsPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setMax(short max) {
        this.max = max;

    }

    public void setMaxConstant(boolean maxConstant) {
        this.maxConstant = maxConstant;
    }

    public void setPlayPos(int pos) {
        playPos = pos;
        invalidate();
    }

    public void setSpace(float space) {
        this.space = space;
    }

    public void setWaveStrokeWidth(float waveStrokeWidth) {
        this.waveStrokeWidth = waveStrokeWidth;
        refreshPaints();
    }

    public void setmBaseLineColor(int baseLineColor) {
        this.baseLineColor = baseLineColor;
        refreshPaints();
    }

    public void setmWaveColor(int waveColor) {
        this.waveColor = waveColor;
        refreshPaints();
    }
}
