package com.widget.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.solvavio.audiocut.R;

import java.util.LinkedList;

public class BaseAudioView extends View {

    public BaseAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        // The 20 px taken off leaves the 10 px bands at top and bottom. yScale maps amplitude
        // 32767 onto viewHeight: at h = 220, viewHeight is 200 and yScale is about 163.8.
        viewHeight = h - 20;
        xStep = viewWidth / windowSize;
        yScale = 32767f / viewHeight;
    }

    // 声部标识
    private String label = "L";

    // 波形的范围
    private int viewWidth = getWidth() + 0;
    /**
     * Before layout getHeight() returns 0, so this starts at −20 until onSizeChanged runs.
     */
    private int viewHeight = getHeight() - 20;
    private int sampleRate = 16000;//频率
    /**
     * Integer math: 16000 / 100 * 20 gives 3200.
     */
    private float windowSize = sampleRate / 100 * 20;
    //每个点的宽度
    private float xStep = viewWidth / windowSize;
    //振幅到像素的缩放
    private float yScale = 32767 / viewHeight;

    private LinkedList<Integer> samples = new LinkedList<>();

    private Paint backgroundPaint;
    private Paint waveformPaint;
    private Paint textPaint;



    private void drawWaveform(Canvas canvas, LinkedList<Integer> samples) {
        int padding = 10;                 // 上下padding

        // Replaces the xStep set in onSizeChanged, so the samples always span viewWidth however
        // many there are.
        xStep = (float) viewWidth / samples.size();


        for (int i = 0; i < samples.size(); i++) {
            int sample = samples.get(i);

            float y;
            if (sample != 0){
                // getHeight()/2 is integer division. At h = 220, a sample of 16384 gives about 100
                // + 110 = 210.
                y = sample/yScale + getHeight()/2;
            }else {
                y = getHeight()/2;
            }

            float x = i * xStep;
            x = x >= viewWidth ? viewWidth : x;

            y = y <= padding ? padding : y;
            y = y > getHeight() - padding ? getHeight() - padding : y;

            // Reflecting about the height gives a line symmetric about the center: y = 210 at h =
            // 220 gives reflectY = 10.
            float reflectY = getHeight() - y;
            reflectY = reflectY <= padding ? padding : reflectY;
            reflectY = reflectY > getHeight() - padding ? getHeight() - padding : reflectY;

            canvas.drawLine(x, y, x,  reflectY, waveformPaint);
        }
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.light_black_50));
        backgroundPaint.setAntiAlias(true);

        waveformPaint = new Paint();
        waveformPaint.setColor(getResources().getColor(R.color.write));
        waveformPaint.setStrokeWidth(0);
        waveformPaint.setAntiAlias(true);
        waveformPaint.setFilterBitmap(true);
        waveformPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.write));
        textPaint.setTextSize(20);
        textPaint.setStrokeWidth(0);
    }

    /**
     * Takes a color resource id, not a color value, because it resolves the id through
     * getResources.
     */
    private void setWaveformPaintColor(int color) {
        waveformPaint.setColor(getResources().getColor(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(getResources().getColor(R.color.colorPrimary));

        Paint linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.write));
        canvas.drawLine(0, 10, getWidth(), 10, linePaint);
        // The extra −1 keeps the bottom line inside the view.
        canvas.drawLine(0, getHeight() - 10 - 1, getWidth(), getHeight() - 10 - 1, linePaint);

        Paint paintLine1 = new Paint();
        paintLine1.setColor(getResources().getColor(R.color.write));
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, paintLine1);

        float textWidth = textPaint.measureText(label);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Places the label so that it ends at the right edge.
        float textX = (int) (getWidth() + 0 + 0 - textWidth);
        // Puts the baseline so the text's top-to-bottom box is centered on the view's vertical
        // middle.
        float textY = (getHeight() / 2 + (fontMetrics.bottom - fontMetrics.top) / 2) - fontMetrics.bottom;
        canvas.drawText(label, textX, textY, textPaint);

        if (samples != null && samples.size() > 0) {
            drawWaveform(canvas, samples);
        }
    }
}
