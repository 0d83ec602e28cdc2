/*
 * Renders an animated preview of an audio-video cover inside a rounded card fitted to a chosen
 * aspect ratio. The card holds a gradient or cover image, one foreground template (spinning
 * record, small rotating disc, pulsing headphone with arcs, or full-wave background), a moving
 * waveform line and a centered title. Setters store state and request a redraw. onDraw recomputes
 * the card bounds, then draws content, waveform and title in that order, and schedules another
 * frame while attached, so every animation is derived from the time elapsed since attach. Cover
 * and foreground bitmaps are decoded from file paths into a cache keyed by path plus modification
 * time; setCover swaps and evicts entries, and release recycles them all.
 */
package com.widget.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.solvavio.bean.AudioWaveformData;
import com.solvavio.bean.CoverForegroundBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.media.CoverMetrics;

public class AudioVideoCoverPreviewView extends View {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint waveStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF bounds = new RectF();
    private final RectF destRect = new RectF();
    private final Path clipPath = new Path();
    private final Path wavePath = new Path();
    /**
     * After each setCover this holds bitmaps only for the current coverKey and foregroundKey,
     * because keys that were replaced are recycled and removed unless one of them is still in use.
     */
    private final Map<String, Bitmap> bitmapCache = new HashMap<>();

    private CoverForegroundBean foreground;
    private Bitmap coverBitmap;
    private Bitmap foregroundBitmap;
    /**
     * An empty key means no bitmap is loaded for that slot. The same convention is used by
     * buildCacheKey, loadCachedBitmap and evictUnusedBitmap.
     */
    private String coverKey = "";
    private String foregroundKey = "";
    /**
     * The default 720 by 720 makes the card square until setAspectRatio is called.
     */
    private int aspectWidth = 720;
    private int aspectHeight = 720;
    private boolean showTitle = true;
    private boolean showWaveform = true;
    private boolean showCover;
    private boolean attached;
    private String title = "";
    private int titleColor = Color.WHITE;
    private int waveColor = Color.WHITE;
    /**
     * Reset on each attach. It is the zero point for rotation, pulse, arcs and waveform phase.
     */
    private long startTime;

    public AudioVideoCoverPreviewView(Context context) {
        super(context);
        AudioWaveformData.createFallback(15_000L);
        initPaints();
    }

    public AudioVideoCoverPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AudioWaveformData.createFallback(15_000L);
        initPaints();
    }

    /**
     * Only triggers a redraw, and only for non-null data. The curve drawn by drawWaveform is
     * computed from elapsed time.
     */
    public void setWaveformData(AudioWaveformData waveformData) {
        if (waveformData != null) {
            invalidate();
        }
    }

    public void setTitle(boolean showTitle, String title, int color) {
        this.showTitle = showTitle;
        // A null title becomes empty, which drawTitle treats as nothing to draw.
        this.title = title != null ? title : "";
        this.titleColor = color;
        invalidate();
    }

    public void setAspectRatio(int width, int height) {
        // Non-positive values are ignored and the previous ratio is kept, which keeps updateBounds
        // from dividing by zero.
        if (width > 0 && height > 0) {
            aspectWidth = width;
            aspectHeight = height;
            invalidate();
        }
    }

    /**
     * Bitmaps are reloaded only for keys that changed, and eviction runs after both new keys are
     * stored. Example: cover A and foreground B, then setCover(B, foreground A): both loads hit
     * the cache, and neither A nor B is recycled because each is still a current key.
     */
    public void setCover(String coverPath, CoverForegroundBean selectedForeground, boolean showCover) {
        String normalizedCoverPath = coverPath != null ? coverPath : "";
        // A null local path yields an empty key, which is handled the same way as having no
        // foreground.
        String normalizedForegroundPath = selectedForeground != null ? selectedForeground.getLocalPath() : "";
        String nextCoverKey = buildCacheKey(normalizedCoverPath);
        String nextForegroundKey = buildCacheKey(normalizedForegroundPath);
        String previousCoverKey = coverKey;
        String previousForegroundKey = foregroundKey;
        // The key includes the file's modification time, so the same path is decoded again after
        // the file changes. If a decode returns null, the key is still stored, so an identical
        // later call does not retry.
        if (!TextUtils.equals(coverKey, nextCoverKey)) {
            coverBitmap = loadCachedBitmap(normalizedCoverPath, nextCoverKey);
            coverKey = nextCoverKey;
        }
        if (!TextUtils.equals(foregroundKey, nextForegroundKey)) {
            foregroundBitmap = loadCachedBitmap(normalizedForegroundPath, nextForegroundKey);
            foregroundKey = nextForegroundKey;
        }
        evictUnusedBitmap(previousCoverKey);
        evictUnusedBitmap(previousForegroundKey);
        foreground = selectedForeground;
        this.showCover = showCover;
        invalidate();
    }

    public void setWaveformStyle(boolean showWaveform, int color) {
        this.showWaveform = showWaveform;
        this.waveColor = color;
        waveStrokePaint.setColor(color);
        // Keeps the RGB of the color and forces alpha to 0x55, e.g. 0xFFFF0000 becomes 0x55FF0000.
        dimPaint.setColor((color & 0x00FFFFFF) | 0x55000000);
        invalidate();
    }

    /**
     * Recycles every cached bitmap and empties the keys, so drawing falls back to the gradient and
     * the next setCover decodes again.
     */
    public void release() {
        for (Bitmap bitmap : bitmapCache.values()) {
            recycleBitmap(bitmap);
        }
        bitmapCache.clear();
        coverBitmap = null;
        foregroundBitmap = null;
        coverKey = "";
        foregroundKey = "";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Restarting the clock on attach makes every animation begin from its first frame.
        startTime = System.currentTimeMillis();
        // Starts the redraw loop; onDraw keeps it running from then on.
        postInvalidateDelayed(50);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag stops onDraw from posting further frames.
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds must be current before any drawing. The title is drawn last so it sits above the
        // waveform.
        updateBounds();
        drawContent(canvas);
        drawWaveform(canvas);
        drawTitle(canvas);
        if (attached) {
            // Each frame asks for the next one, which drives the time-based animations
            // continuously while the view is attached.
            postInvalidateOnAnimation();
        }
    }

    private void initPaints() {
        waveStrokePaint.setColor(waveColor);
        waveStrokePaint.setStyle(Paint.Style.STROKE);
        waveStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        waveStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        dimPaint.setColor(0x55FFFFFF);
        dimPaint.setStyle(Paint.Style.STROKE);
        dimPaint.setStrokeCap(Paint.Cap.ROUND);
        dimPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    // Fits the configured aspect ratio into the view, centered.
    private void updateBounds() {
        float width = getWidth();
        float height = getHeight();
        // Before layout the bounds are emptied, and drawContent, drawWaveform and drawTitle then
        // draw nothing.
        if (width <= 0 || height <= 0) {
            bounds.setEmpty();
            return;
        }
        float ratio = aspectWidth / (float) aspectHeight;
        float drawWidth = width;
        float drawHeight = drawWidth / ratio;
        // Fits by width first, then by height if that overflows. Example: a 1080x1920 view with
        // 720x720 gives 1080x1080 with top 420; with 16:9 it gives 1080x607.5 with top 656.25.
        if (drawHeight > height) {
            drawHeight = height;
            drawWidth = drawHeight * ratio;
        }
        float left = (width - drawWidth) / 2f;
        float top = (height - drawHeight) / 2f;
        bounds.set(left, top, left + drawWidth, top + drawHeight);
    }

    private void drawContent(Canvas canvas) {
        if (bounds.isEmpty()) {
            return;
        }
        canvas.save();
        clipPath.reset();
        float radius = dpToPx(10);
        // Everything drawn by the template code is clipped to a rounded card with a 10 dp corner
        // radius.
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // The gradient is painted first so that transparent or absent bitmaps leave a dark base.
        drawDefaultBackground(canvas);
        // A null foreground is treated as the small-record template. Any type other than big
        // record, full wave or small record goes through drawForeground.
        int templateType = foreground == null ? CoverForegroundBean.TYPE_SMALL_RECORD : foreground.getTemplateType();
        if (templateType == CoverForegroundBean.TYPE_BIG_RECORD) {
            drawSpinningCover(canvas);
        } else if (templateType == CoverForegroundBean.TYPE_FULL_WAVE) {
            drawBackground(canvas);
        } else {
            if (showCover) {
                drawCover(canvas);
            }
            if (templateType == CoverForegroundBean.TYPE_SMALL_RECORD) {
                drawSmallDisc(canvas);
            } else {
                drawForeground(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * The full-wave template shows the cover whenever one is loaded, regardless of showCover.
     * Without one, it shows the gradient plus a static sine wave.
     */
    private void drawBackground(Canvas canvas) {
        if (coverBitmap != null) {
            drawCover(canvas);
        } else {
            drawDefaultBackground(canvas);
            drawSineWave(canvas);
        }
    }

    private void drawDefaultBackground(Canvas canvas) {
        mainPaint.setShader(null);
        mainPaint.setColor(Color.WHITE);
        mainPaint.setAlpha(255);
        mainPaint.setStyle(Paint.Style.FILL);
        // A diagonal gradient from the top-left to the bottom-right corner of the card, with three
        // dark stops.
        mainPaint.setShader(new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom,
                new int[]{Color.parseColor("#2A2C31"), Color.parseColor("#17181D"), Color.parseColor("#0D0E12")},
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(bounds, mainPaint);
        // The shader is cleared so later strokes with mainPaint are not filled with the gradient.
        mainPaint.setShader(null);
    }

    private void drawCover(Canvas canvas) {
        if (coverBitmap == null) {
            drawDefaultBackground(canvas);
            return;
        }
        // computeCenterCrop writes the shared srcRect, so it must run right before the drawBitmap
        // that reads it.
        computeCenterCrop(coverBitmap, bounds);
        canvas.drawBitmap(coverBitmap, srcRect, bounds, bitmapPaint);
    }

    /**
     * The disc sits centered horizontally at 36% of the card height. The canvas is rotated around
     * its center, the foreground is stretched to a square, and the cover is clipped to a circle of
     * 0.455 of the disc size. A black ring at 0.458 and a grey ring at 0.36 are drawn over it.
     */
    private void drawSpinningCover(Canvas canvas) {
        float size = getDiscSize();
        float cx = bounds.centerX();
        float cy = bounds.top + bounds.height() * 0.36f;
        destRect.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.save();
        canvas.rotate(rotationAngle(), cx, cy);
        if (foregroundBitmap != null) {
            canvas.drawBitmap(foregroundBitmap, null, destRect, bitmapPaint);
        }
        if (showCover && coverBitmap != null) {
            // clipPath can be reused because the rounded card clip has already been applied to the
            // canvas.
            clipPath.reset();
            clipPath.addCircle(cx, cy, size * 0.455f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            computeCenterCrop(coverBitmap, destRect);
            canvas.drawBitmap(coverBitmap, srcRect, destRect, bitmapPaint);
            canvas.restore();
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setStrokeWidth(CoverMetrics.scaledSize(bounds, 6f));
            mainPaint.setColor(0xFF000000);
            canvas.drawCircle(cx, cy, size * 0.458f, mainPaint);
            mainPaint.setStrokeWidth(CoverMetrics.scaledSize(bounds, 3f));
            mainPaint.setColor(0xAA333333);
            canvas.drawCircle(cx, cy, size * 0.36f, mainPaint);
        }
        canvas.restore();
    }

    private void drawTitle(Canvas canvas) {
        if (!showTitle || bounds.isEmpty() || TextUtils.isEmpty(title)) {
            return;
        }
        textPaint.setColor(titleColor);
        textPaint.setFakeBoldText(true);
        // The title is limited to 82% of the card width. The text size comes from CoverMetrics,
        // and text still too long is ellipsized. Center alignment makes bounds.centerX() the
        // text's midpoint.
        float maxWidth = bounds.width() * 0.82f;
        textPaint.setTextSize(CoverMetrics.fitTextSize(bounds, textPaint, maxWidth));
        String text = CoverMetrics.ellipsize(title, textPaint, maxWidth).toString();
        canvas.drawText(text, bounds.centerX(), CoverMetrics.textBaselineY(bounds), textPaint);
    }

    private void drawForeground(Canvas canvas) {
        if (foregroundBitmap == null) {
            return;
        }
        float scale = getDiscSize();
        // Despite the name, ratio is the drawn height: the disc size times the bitmap's
        // height-to-width ratio. Example: a 400x200 bitmap with size 300 gives 150. Math.max
        // guards a zero width.
        float ratio = foregroundBitmap.getHeight() * scale / Math.max(1f, foregroundBitmap.getWidth());
        float loadingScale = 1f;
        float cx = bounds.centerX();
        float cy = bounds.top + bounds.height() * 0.36f;
        if (foreground != null && foreground.getTemplateType() == CoverForegroundBean.TYPE_BIG_HEADPHONE) {
            // For the headphone template, the arcs are drawn first so they sit behind the image.
            // The image then breathes through pulseScale.
            drawLoadingArcs(canvas, cx, cy, scale);
            // Restores the paint state that drawLoadingArcs changed.
            mainPaint.setAlpha(255);
            mainPaint.setStrokeCap(Paint.Cap.BUTT);
            loadingScale = pulseScale();
        }
        float animatedWidth = scale * loadingScale;
        float animatedHeight = ratio * loadingScale;
        destRect.set(
                cx - animatedWidth / 2f,
                cy - animatedHeight / 2f,
                cx + animatedWidth / 2f,
                cy + animatedHeight / 2f
        );
        canvas.drawBitmap(foregroundBitmap, null, destRect, bitmapPaint);
    }

    private void drawSmallDisc(Canvas canvas) {
        if (foregroundBitmap == null) {
            return;
        }
        float scale = getDiscSize();
        float ratio = foregroundBitmap.getHeight() * scale / Math.max(1f, foregroundBitmap.getWidth());
        // The center is placed so the disc reaches 0.23 of its width past the left edge and a
        // quarter of its height above the top. The rounded card clip trims that overhang.
        float cx = bounds.left + scale * 0.27f;
        float cy = bounds.top + ratio * 0.25f;
        destRect.set(cx - scale / 2f, cy - ratio / 2f, cx + scale / 2f, cy + ratio / 2f);
        canvas.save();
        canvas.rotate(rotationAngle(), cx, cy);
        canvas.drawBitmap(foregroundBitmap, null, destRect, bitmapPaint);
        canvas.restore();
    }

    /**
     * Draws 73 points across the card at 70% height. sin(rate·8π) gives four full periods, with a
     * 7 dp amplitude. This wave does not move with time.
     */
    private void drawSineWave(Canvas canvas) {
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setStrokeWidth(dpToPx(1.6f));
        mainPaint.setColor(0x55FFFFFF);
        float baseY = bounds.top + bounds.height() * 0.70f;
        float previousX = bounds.left;
        float previousY = baseY;
        wavePath.reset();
        int steps = 72;
        for (int index = 0; index <= steps; index++) {
            float rate = index / (float) steps;
            float x = bounds.left + bounds.width() * rate;
            float y = baseY + (float) Math.sin(rate * Math.PI * 8.0) * dpToPx(7);
            if (index == 0) {
                wavePath.moveTo(x, y);
            } else {
                // Each sample is the control point and the midpoint to the next is the end point,
                // giving a smooth curve. The final lineTo reaches the last sample.
                wavePath.quadTo(previousX, previousY, (previousX + x) / 2f, (previousY + y) / 2f);
            }
            previousX = x;
            previousY = y;
        }
        wavePath.lineTo(previousX, previousY);
        canvas.drawPath(wavePath, mainPaint);
    }

    private void drawWaveform(Canvas canvas) {
        if (!showWaveform || bounds.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The amplitude is at least 8 dp, or 3.2% of the card height when that is larger.
        float amplitude = Math.max(dpToPx(8), bounds.height() * 0.032f);
        float baseY = bounds.top + bounds.height() * 0.690f;
        long duration = 4200;
        // The waveform repeats every 4.2 s. time and timeRate are scaled to 3 s, so in the rest
        // phase timeRate runs from 1.0 to 1.4. Example: phaseTime 3600 gives restPhase true,
        // timeRate 1.2 and time 2.4π.
        long phaseTime = (now - startTime) % duration;
        // The last 1.2 s of each 4.2 s cycle uses the smooth wave, the rest the spiky one.
        boolean restPhase = phaseTime >= 3000;
        float time = 2f * (float) Math.PI * phaseTime / 3000f;
        float timeRate = phaseTime / 3000f;
        int samples = 160;
        float previousX = bounds.left;
        float previousY = baseY;
        wavePath.reset();
        // Samples 161 points (0 to 160 inclusive), joined with the same midpoint smoothing as
        // drawSineWave.
        for (int index = 0; index <= samples; index++) {
            float rate = index / (float) samples;
            float x = bounds.left + bounds.width() * rate;
            float y;
            if (restPhase) {
                y = sampleWaveSmooth(rate, timeRate, time, baseY, amplitude);
            } else {
                y = sampleWaveSpiky(rate, timeRate, time, baseY, amplitude);
            }
            if (index == 0) {
                wavePath.moveTo(x, y);
            } else {
                wavePath.quadTo(previousX, previousY, (previousX + x) / 2f, (previousY + y) / 2f);
            }
            previousX = x;
            previousY = y;
        }
        wavePath.lineTo(previousX, previousY);
        waveStrokePaint.setStrokeWidth(dpToPx(1.8f));
        canvas.drawPath(wavePath, waveStrokePaint);
    }

    /**
     * Three arc pairs run on a 1.8 s cycle, staggered by 0.28. Each expands from 0.36 to 0.54 of
     * the size while fading from alpha 90 to 0. Example: rate 0.9, index 1 gives offset 0.18,
     * alpha 73 and radius 0.3924·size.
     */
    private void drawLoadingArcs(Canvas canvas, float cx, float cy, float scale) {
        long duration = 1800;
        float rate = (System.currentTimeMillis() - startTime) % duration / (float) duration;
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setStrokeWidth(dpToPx(2));
        for (int index = 0; index < 3; index++) {
            float offset = (rate + index * 0.28f) % 1f;
            float alpha = 1f - offset;
            mainPaint.setColor(((int) (alpha * 90f) << 24) | 0xFFFFFF);
            float radius = scale * (0.36f + offset * 0.18f);
            RectF arcBounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // The 55° sweeps start at 140° and 345°, measured clockwise from 3 o'clock, so one arc
            // sits on the left side and one on the right.
            canvas.drawArc(arcBounds, 140f, 55f, false, mainPaint);
            canvas.drawArc(arcBounds, 345f, 55f, false, mainPaint);
        }
    }

    private float pulseScale() {
        long duration = 180;
        // sin(elapsed/180) has a period of about 1131 ms, so the scale oscillates between 0.975
        // and 1.025.
        float pulse = (float) Math.sin((System.currentTimeMillis() - startTime) / (float) duration);
        return 1f + pulse * 0.025f;
    }

    private float rotationAngle() {
        long duration = 12000;
        // One full turn every 12 s; for example, 3000 ms elapsed gives 90°.
        return (System.currentTimeMillis() - startTime) % duration * 360f / duration;
    }

    private float sampleWaveSmooth(float rate, float timeRate, float time, float baseY, float amplitude) {
        // The sample position scrolls by 0.68 of timeRate and wraps at 1, so the pattern slides
        // across the card.
        float sampleRate = (rate + timeRate * 0.68f) % 1f;
        // Within 0.035 of a marker the line is almost flat, moving only about 0.8 dp.
        if (isMarkerPosition(sampleRate)) {
            return baseY + (float) Math.sin(time + sampleRate * Math.PI * 8.0) * dpToPx(0.8f);
        }
        float wave = (float) Math.sin(sampleRate * Math.PI * 6.0 + time * 0.42f) * 0.26f;
        float blob = (float) Math.sin(sampleRate * Math.PI * 14.0 + time * 0.25f) * 0.18f;
        // The envelope is clamped to [0.24, 0.78]. The two noise sines peak near 1.22, so the
        // displacement stays below about 0.95 of the amplitude.
        float envelope = Math.max(0.24f, Math.min(0.78f, 0.28f + wave + blob));
        float noise = (float) Math.sin(sampleRate * Math.PI * 40.0 + time * 0.85f)
                + (float) Math.sin(sampleRate * Math.PI * 72.0 + time * 0.42f) * 0.22f;
        return baseY + noise * amplitude * envelope;
    }

    private float sampleWaveSpiky(float rate, float timeRate, float time, float baseY, float amplitude) {
        // A small ripple of ±1.25 dp underlies the spikes.
        float flow = (float) Math.sin((rate + timeRate * 0.68f) * Math.PI * 46.0 + time * 0.65f) * dpToPx(1.25f);
        float value = 0f;
        float[] centers = new float[]{0.18f, 0.39f, 0.62f, 0.83f};
        for (int index = 0; index < centers.length; index++) {
            // Four triangular spikes drift by 0.34 of timeRate and wrap around. Measuring distance
            // with min(d, 1-d) lets a spike crossing one edge show up on the other.
            float center = (centers[index] + timeRate * 0.34f) % 1f;
            float distance = Math.abs(rate - center);
            float closeDistance = Math.min(distance, 1f - distance);
            // Widths are 0.014 to 0.020. Heights are 0.45, 0.63, 0.81 and 0.45 of the amplitude,
            // alternating down and up on screen. Example: center 0.18 and rate 0.187 give spike
            // 0.5.
            float width = 0.014f + index * 0.002f;
            if (closeDistance < width) {
                float spike = 1f - closeDistance / width;
                float direction = index % 2 == 0 ? 1f : -1f;
                value += spike * direction * amplitude * (0.45f + (index % 3) * 0.18f);
            }
        }
        return baseY + flow + value;
    }

    private boolean isMarkerPosition(float rate) {
        // Three flat bands, each 0.07 wide in total, used by sampleWaveSmooth.
        float[] markers = new float[]{0.18f, 0.52f, 0.78f};
        for (float marker : markers) {
            if (Math.abs(rate - marker) < 0.035f) {
                return true;
            }
        }
        return false;
    }

    private float getDiscSize() {
        return CoverMetrics.subjectSize(bounds, foreground);
    }

    // Picks the centered source region of the bitmap that matches the target's aspect ratio.
    private void computeCenterCrop(Bitmap bitmap, RectF targetBounds) {
        // Example: a 1920x1080 bitmap into a square target gives cropWidth 1080 and offset 420, so
        // srcRect is (420, 0, 1500, 1080).
        float bitmapRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float targetRatio = targetBounds.width() / targetBounds.height();
        if (bitmapRatio > targetRatio) {
            int cropWidth = Math.round(bitmap.getHeight() * targetRatio);
            int offset = (bitmap.getWidth() - cropWidth) / 2;
            srcRect.set(offset, 0, offset + cropWidth, bitmap.getHeight());
            return;
        }
        int cropHeight = Math.round(bitmap.getWidth() / targetRatio);
        int offset = (bitmap.getHeight() - cropHeight) / 2;
        srcRect.set(0, offset, bitmap.getWidth(), offset + cropHeight);
    }

    /**
     * Returns a cached bitmap unless it has been recycled; otherwise it decodes the file. A failed
     * decode returns null and is not cached.
     */
    private Bitmap loadCachedBitmap(String path, String key) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(key)) {
            return null;
        }
        Bitmap cached = bitmapCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
        return bitmap;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void evictUnusedBitmap(String key) {
        // Leaves keys that are still current alone, so a bitmap shared between the cover and
        // foreground slots is not recycled while it is still shown.
        if (TextUtils.isEmpty(key) || TextUtils.equals(key, coverKey) || TextUtils.equals(key, foregroundKey)) {
            return;
        }
        recycleBitmap(bitmapCache.remove(key));
    }

    // The modification time is part of the key so a rewritten file is decoded again.
    private String buildCacheKey(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return path + "#" + new File(path).lastModified();
    }

    /**
     * Multiplies by the screen density; at density 2.75, 10 dp is 27.5 px.
     */
    private float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
