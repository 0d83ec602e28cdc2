/*
 * Draws a static frame for a waveform area on a SurfaceView: the view registers itself as its
 * holder's callback, and when the surface is created it paints once on a new background thread.
 * The frame has a filled background, a marker at the left edge with a circle at top and bottom,
 * two horizontal border lines inset by half of lineOff, and a centre line between them. lineOff
 * therefore has to be set before the surface is created; later changes are not redrawn.
 */
package com.widget.audioview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private int lineOff;

    public WaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = this.getHolder();
        holder.addCallback(this);
    }

    public void drawWave(final SurfaceView sfv) {
        new Thread() {
            public void run() {
                Canvas canvas = sfv.getHolder().lockCanvas(new Rect(0, 0, sfv.getWidth(), sfv.getHeight()));// Get the canvas
                // lockCanvas returns null when the surface is not available, and nothing is drawn
                // then.
                if (canvas == null)
                    return;
                canvas.drawARGB(255, 239, 239, 239);// Fill the background
                // Height left between the top and bottom insets; for example, height 200 and
                // lineOff 40 give 160.
                int lineLength = sfv.getHeight() - lineOff;
                Paint borderPaint = new Paint();
                Paint centerLinePaint = new Paint();
                Paint markerPaint = new Paint();
                markerPaint.setColor(Color.rgb(246, 131, 126));
                markerPaint.setAntiAlias(true);// Antialias
                // Integer division: with lineOff 40 the circles have radius 10 and are centred at
                // y 10 and at height minus 10.
                canvas.drawCircle(0, lineOff / 4, lineOff / 4, markerPaint);
                canvas.drawCircle(0, sfv.getHeight() - lineOff / 4, lineOff / 4, markerPaint);
                canvas.drawLine(0, 0, 0, sfv.getHeight(), markerPaint);
                borderPaint.setColor(Color.rgb(169, 169, 169));// The color of the line
                centerLinePaint.setColor(Color.rgb(85, 140, 208));// The color of the center line
                canvas.drawLine(0, lineOff / 2, sfv.getWidth(), lineOff / 2, borderPaint);
                canvas.drawLine(0, sfv.getHeight() - lineOff / 2 - 1, sfv.getWidth(), sfv.getHeight() - lineOff / 2 - 1, borderPaint);
                // Midpoint of the inset area; with the numbers above, 160*0.5 + 20 = 100, the
                // middle of the view.
                canvas.drawLine(0, (float) lineLength * 0.5f + lineOff / 2, sfv.getWidth(), (float) lineLength * 0.5f + lineOff / 2, centerLinePaint);

                sfv.getHolder().unlockCanvasAndPost(canvas);// Post the canvas
            }
        }.start();
    }

    public int getLine_off() {
        return lineOff;
    }

    public void setLine_off(int line_off) {
        this.lineOff = line_off;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawWave(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
