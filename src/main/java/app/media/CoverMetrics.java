package app.media;

import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.solvavio.bean.CoverForegroundBean;

/**
 * Sizes and positions shared by the cover preview (AudioVideoCoverPreviewView) and the exported
 * cover frames (CoverRenderer). Sizes are given in pixels of a 720 px reference side and scaled to
 * the short side of the drawn bounds.
 */
public class CoverMetrics {

    private static final float REFERENCE_SIDE = 720f;
    private static final float DEFAULT_SUBJECT_SIZE = 432f;
    private static final float TITLE_TEXT_SIZE = 40f;
    private static final String TITLE_FIT_SAMPLE = "\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d";

    /** size, given on the 720 px reference, scaled to the short side of bounds. */
    public static float scaledSize(RectF bounds, float size) {
        float side = Math.min(bounds.width(), bounds.height());
        return size * side / REFERENCE_SIDE;
    }

    /** Width of the template's foreground (record or headphones) in bounds. */
    public static float subjectSize(RectF bounds, CoverForegroundBean foreground) {
        if (foreground != null && foreground.getSubjectSizePx() > 0) {
            return scaledSize(bounds, foreground.getSubjectSizePx());
        }
        return scaledSize(bounds, DEFAULT_SUBJECT_SIZE);
    }

    /** Title size for bounds, reduced so that ten wide characters fit maxWidth. */
    public static float fitTextSize(RectF bounds, TextPaint paint, float maxWidth) {
        float size = scaledSize(bounds, TITLE_TEXT_SIZE);
        TextPaint measure = new TextPaint(paint);
        measure.setTextSize(size);
        float sampleWidth = measure.measureText(TITLE_FIT_SAMPLE);
        if (sampleWidth > maxWidth && sampleWidth > 0f) {
            size = size * maxWidth / sampleWidth;
        }
        return Math.max(1f, size);
    }

    /** text cut with an ellipsis at the end to fit maxWidth. */
    public static CharSequence ellipsize(String text, TextPaint paint, float maxWidth) {
        return TextUtils.ellipsize(text != null ? text : "", paint, maxWidth, TextUtils.TruncateAt.END);
    }

    /** Baseline of the title, near the bottom of bounds. */
    public static float textBaselineY(RectF bounds) {
        return bounds.top + bounds.height() * 0.9f;
    }
}
