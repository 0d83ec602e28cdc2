/*
 * Renders the audio-to-video cover into an off-screen bitmap at the configured output size and
 * writes it as a JPEG, one call per frame. saveCoverAtTime checks the config, draw layers a
 * gradient, the template's picture and the title for the given time, and the frame is then
 * compressed and recycled. The background and foreground images are decoded once and kept in
 * static fields keyed by path, modification time and output size, and every frame goes through the
 * class-synchronized saveCoverAtTime, so exports on several threads take turns using that cache.
 * Time moves the disc rotation (12 s per turn), the headphone pulse and the arcs (1.8 s cycle).
 */
package app.media;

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

import com.solvavio.bean.CoverForegroundBean;
import com.solvavio.bean.CoverRenderConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Draws the audio-to-video cover off screen at the output size and saves it as JPEG: the same
 * picture AudioVideoCoverPreviewView shows (background, disc or headphone moving with time,
 * title), without the rounded corners and without the waveform, which FFmpeg draws over the
 * frames. Lengths the preview gives in dp are given here in reference pixels (about 2 per dp)
 * through CoverMetrics.
 */
public class CoverRenderer {

    private static final int JPEG_QUALITY = 92;

    // The last decoded background and foreground are kept, because an animated export renders
    // hundreds of frames from the same two images.
    private static String cachedCoverKey = "";
    /**
     * Only read and replaced inside saveCoverAtTime's synchronized call, and never recycled here,
     * so the same bitmap serves every frame with the same key.
     */
    private static Bitmap cachedCover;
    private static String cachedForegroundKey = "";
    private static Bitmap cachedForeground;

    /**
     * The cover at time 0, for a still video. False when the image cannot be drawn or written.
     */
    public static boolean saveStaticCover(CoverRenderConfig config, String jpgPath) {
        // At time 0 the disc is unrotated, the pulse scale is sin(0) = 0 away from 1, and the arcs
        // start at cycle offset 0.
        return saveCoverAtTime(config, jpgPath, 0);
    }

    /**
     * The cover as it looks timeMs after the start, for one frame of an animated video.
     */
    public static synchronized boolean saveCoverAtTime(CoverRenderConfig config, String jpgPath, long timeMs) {
        // A missing path or a zero or negative output size gives false before any bitmap is
        // allocated.
        if (config == null || TextUtils.isEmpty(jpgPath)
                || config.getOutputWidth() <= 0 || config.getOutputHeight() <= 0) {
            return false;
        }
        Bitmap frame = null;
        OutputStream out = null;
        try {
            // ARGB_8888 takes 4 bytes per pixel, so a 720x1280 frame is about 3.7 MB; an
            // allocation failure is caught below as OutOfMemoryError.
            frame = Bitmap.createBitmap(config.getOutputWidth(), config.getOutputHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            // Negative times are clamped because Java's % keeps the sign, which would give
            // negative angles and cycle rates in rotationAngle and drawLoadingArcs.
            draw(canvas, config, Math.max(0, timeMs));
            File file = new File(jpgPath);
            File parent = file.getParentFile();
            // The result of mkdirs is not checked; if the folder still does not exist, opening the
            // stream throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            boolean ok = frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
            return ok;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            // Only the frame is recycled; the cached source bitmaps must survive for the next
            // frame.
            if (frame != null) {
                frame.recycle();
            }
        }
    }

    private static void draw(Canvas canvas, CoverRenderConfig config, long timeMs) {
        RectF bounds = new RectF(0, 0, config.getOutputWidth(), config.getOutputHeight());
        CoverForegroundBean template = config.getTemplate();
        // Both images are loaded on every frame, but the cache makes this a key comparison after
        // the first decode.
        Bitmap cover = loadCover(config.getBackgroundPath(), config.getOutputWidth(), config.getOutputHeight());
        Bitmap foreground = loadForeground(template != null ? template.getLocalPath() : null,
                config.getOutputWidth(), config.getOutputHeight());
        // showCover gates the image for the big record and the remaining templates, but the
        // full-wave branch draws any loaded cover without checking it.
        boolean showCover = config.isCustomImage();

        // The gradient goes down first, so missing images or a transparent foreground still leave
        // a background under the frame.
        drawDefaultBackground(canvas, bounds);
        // As in the preview, no template means the small corner disc.
        int templateType = template == null ? CoverForegroundBean.TYPE_SMALL_RECORD : template.getTemplateType();
        if (templateType == CoverForegroundBean.TYPE_BIG_RECORD) {
            drawSpinningCover(canvas, bounds, template, foreground, showCover ? cover : null, timeMs);
        } else if (templateType == CoverForegroundBean.TYPE_FULL_WAVE) {
            if (cover != null) {
                drawCenterCrop(canvas, cover, bounds);
            } else {
                drawSineWave(canvas, bounds);
            }
        } else {
            // This branch covers TYPE_SMALL_RECORD and every other type, such as the headphone
            // templates.
            if (showCover && cover != null) {
                drawCenterCrop(canvas, cover, bounds);
            }
            if (templateType == CoverForegroundBean.TYPE_SMALL_RECORD) {
                drawSmallDisc(canvas, bounds, template, foreground, timeMs);
            } else {
                drawForeground(canvas, bounds, template, foreground, timeMs);
            }
        }
        // The title is drawn last so it lies over whatever the template drew.
        if (config.isShowFileName()) {
            drawTitle(canvas, bounds, config.getFileName(), config.getTextColor());
        }
    }

    private static void drawDefaultBackground(Canvas canvas, RectF bounds) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                new int[]{Color.parseColor("#2A2C31"), Color.parseColor("#17181D"), Color.parseColor("#0D0E12")},
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
    }

    private static void drawSpinningCover(Canvas canvas, RectF bounds, CoverForegroundBean template,
                                          Bitmap foreground, Bitmap cover, long timeMs) {
        float size = CoverMetrics.subjectSize(bounds, template);
        float cx = bounds.centerX();
        // With a 720x1280 output and the default 432 reference size, size is 432 px and the centre
        // sits at y = 460.8.
        float cy = bounds.top + bounds.height() * 0.36f;
        RectF dest = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.save();
        // Rotating the canvas about the centre turns the disc image and the clipped cover
        // together.
        canvas.rotate(rotationAngle(timeMs), cx, cy);
        if (foreground != null) {
            canvas.drawBitmap(foreground, null, dest, bitmapPaint());
        }
        if (cover != null) {
            Path clip = new Path();
            // The clip radius is 0.455 of size, 196.6 px for a 432 px disc; the black ring at
            // 0.458 covers the clipped edge and the grey ring at 0.36 marks a groove.
            clip.addCircle(cx, cy, size * 0.455f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            drawCenterCrop(canvas, cover, dest);
            canvas.restore();
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(CoverMetrics.scaledSize(bounds, 6f));
            ring.setColor(0xFF000000);
            canvas.drawCircle(cx, cy, size * 0.458f, ring);
            ring.setStrokeWidth(CoverMetrics.scaledSize(bounds, 3f));
            ring.setColor(0xAA333333);
            canvas.drawCircle(cx, cy, size * 0.36f, ring);
        }
        canvas.restore();
    }

    private static void drawSmallDisc(Canvas canvas, RectF bounds, CoverForegroundBean template,
                                      Bitmap foreground, long timeMs) {
        if (foreground == null) {
            return;
        }
        float size = CoverMetrics.subjectSize(bounds, template);
        // The height keeps the foreground's aspect ratio; Math.max(1f, ...) avoids dividing by a
        // zero width.
        float height = foreground.getHeight() * size / Math.max(1f, foreground.getWidth());
        // The centre lies 0.27 of size from the left, so the destination starts at -0.23 size and
        // the disc is partly cut off by the top-left corner.
        float cx = bounds.left + size * 0.27f;
        float cy = bounds.top + height * 0.25f;
        RectF dest = new RectF(cx - size / 2f, cy - height / 2f, cx + size / 2f, cy + height / 2f);
        canvas.save();
        canvas.rotate(rotationAngle(timeMs), cx, cy);
        canvas.drawBitmap(foreground, null, dest, bitmapPaint());
        canvas.restore();
    }

    private static void drawForeground(Canvas canvas, RectF bounds, CoverForegroundBean template,
                                       Bitmap foreground, long timeMs) {
        if (foreground == null) {
            return;
        }
        float size = CoverMetrics.subjectSize(bounds, template);
        float height = foreground.getHeight() * size / Math.max(1f, foreground.getWidth());
        float cx = bounds.centerX();
        float cy = bounds.top + bounds.height() * 0.36f;
        float scale = 1f;
        // A null template or any other type keeps scale at 1 and draws no arcs.
        if (template != null && template.getTemplateType() == CoverForegroundBean.TYPE_BIG_HEADPHONE) {
            drawLoadingArcs(canvas, bounds, cx, cy, size, timeMs);
            // Pulses within ±2.5% of the size, as the preview does.
            scale = 1f + (float) Math.sin(timeMs / 180f) * 0.025f;
        }
        float width = size * scale;
        float scaledHeight = height * scale;
        RectF dest = new RectF(cx - width / 2f, cy - scaledHeight / 2f, cx + width / 2f, cy + scaledHeight / 2f);
        canvas.drawBitmap(foreground, null, dest, bitmapPaint());
    }

    private static void drawLoadingArcs(Canvas canvas, RectF bounds, float cx, float cy, float size, long timeMs) {
        // rate runs from 0 to 1 over each 1800 ms; at 900 ms it is 0.5.
        float rate = timeMs % 1800 / 1800f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(CoverMetrics.scaledSize(bounds, 4f));
        for (int index = 0; index < 3; index++) {
            // The three arcs are spread 0.28 of a cycle apart; at rate 0.9 their offsets are 0.9,
            // 0.18 and 0.46.
            float offset = (rate + index * 0.28f) % 1f;
            // Alpha falls from 90 to 0 out of 255 as the offset grows, while the radius grows from
            // 0.36 to 0.54 of size, so each arc fades as it widens.
            paint.setColor(((int) ((1f - offset) * 90f) << 24) | 0xFFFFFF);
            float radius = size * (0.36f + offset * 0.18f);
            RectF arc = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // Android measures arc angles clockwise from 3 o'clock, so the two 55 degree arcs sit
            // on the left (140 to 195) and on the right (345 to 40) of the subject.
            canvas.drawArc(arc, 140f, 55f, false, paint);
            canvas.drawArc(arc, 345f, 55f, false, paint);
        }
    }

    /**
     * The still line of the wave template when it has no image: four sine periods at 70% of the
     * height.
     */
    private static void drawSineWave(Canvas canvas, RectF bounds) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(CoverMetrics.scaledSize(bounds, 3.2f));
        paint.setColor(0x55FFFFFF);
        float baseY = bounds.top + bounds.height() * 0.70f;
        float amplitude = CoverMetrics.scaledSize(bounds, 14f);
        Path path = new Path();
        float previousX = bounds.left;
        float previousY = baseY;
        // 72 steps across four periods give 18 sample points per period.
        int steps = 72;
        for (int index = 0; index <= steps; index++) {
            float rate = index / (float) steps;
            float x = bounds.left + bounds.width() * rate;
            float y = baseY + (float) Math.sin(rate * Math.PI * 8.0) * amplitude;
            if (index == 0) {
                path.moveTo(x, y);
            } else {
                // Each step curves to the midpoint using the previous sample as control point,
                // which smooths the polyline; the lineTo after the loop adds the last half
                // segment.
                path.quadTo(previousX, previousY, (previousX + x) / 2f, (previousY + y) / 2f);
            }
            previousX = x;
            previousY = y;
        }
        path.lineTo(previousX, previousY);
        canvas.drawPath(path, paint);
    }

    private static void drawTitle(Canvas canvas, RectF bounds, String title, int color) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setColor(color);
        // The title may use 82% of the width; fitTextSize shrinks the size first, and ellipsize
        // then cuts text that is still too long at that size.
        float maxWidth = bounds.width() * 0.82f;
        paint.setTextSize(CoverMetrics.fitTextSize(bounds, paint, maxWidth));
        String text = CoverMetrics.ellipsize(title, paint, maxWidth).toString();
        // With centre alignment, the x passed here is the middle of the text.
        canvas.drawText(text, bounds.centerX(), CoverMetrics.textBaselineY(bounds), paint);
    }

    /** Draws the centred part of the bitmap that has the target's aspect ratio. */
    private static void drawCenterCrop(Canvas canvas, Bitmap bitmap, RectF target) {
        // A 1000x500 bitmap in a square target has ratio 2 > 1, so cropWidth is 500 and offset
        // 250, and the source rect is x 250 to 750.
        float bitmapRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float targetRatio = target.width() / target.height();
        Rect src = new Rect();
        if (bitmapRatio > targetRatio) {
            int cropWidth = Math.round(bitmap.getHeight() * targetRatio);
            int offset = (bitmap.getWidth() - cropWidth) / 2;
            src.set(offset, 0, offset + cropWidth, bitmap.getHeight());
        } else {
            int cropHeight = Math.round(bitmap.getWidth() / targetRatio);
            int offset = (bitmap.getHeight() - cropHeight) / 2;
            src.set(0, offset, bitmap.getWidth(), offset + cropHeight);
        }
        canvas.drawBitmap(bitmap, src, target, bitmapPaint());
    }

    /** One turn every 12 s, as in the preview. */
    private static float rotationAngle(long timeMs) {
        // 3000 ms gives 3000 * 360 / 12000 = 90 degrees; the modulo restarts the turn every 12 s.
        return timeMs % 12000 * 360f / 12000;
    }

    private static Paint bitmapPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private static Bitmap loadCover(String path, int width, int height) {
        String key = cacheKey(path, width, height);
        // An empty path gives key "", which equals the initial key, but the null bitmap still
        // triggers a decode, and decode returns null at once.
        if (!key.equals(cachedCoverKey) || cachedCover == null || cachedCover.isRecycled()) {
            cachedCover = decode(path, width, height);
            cachedCoverKey = key;
        }
        return cachedCover;
    }

    private static Bitmap loadForeground(String path, int width, int height) {
        String key = cacheKey(path, width, height);
        if (!key.equals(cachedForegroundKey) || cachedForeground == null || cachedForeground.isRecycled()) {
            cachedForeground = decode(path, width, height);
            cachedForegroundKey = key;
        }
        return cachedForeground;
    }

    /** The modification time is part of the key, so a rewritten file is decoded again. */
    private static String cacheKey(String path, int width, int height) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // The output size is in the key because the sample size in decode depends on it.
        return path + "#" + new File(path).lastModified() + "#" + width + "x" + height;
    }

    /**
     * Decodes the file, halving it while it stays at least twice the output size, so a large
     * photo does not take more memory than the frame needs. Null for an empty path or a file that
     * cannot be decoded.
     */
    private static Bitmap decode(String path, int width, int height) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without pixels; for a file that is not
        // an image they stay negative, the loop does not run and the full decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // A 4000x3000 photo for a 720x720 output: at sample 2, 2000 and 1500 are both at least
        // 1440, so sample becomes 2; at 4, 1000 is below 1440, so it is decoded at 2000x1500.
        while (options.outWidth / (sample * 2) >= width * 2 && options.outHeight / (sample * 2) >= height * 2) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
