package app.media;

import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.solvavio.bean.CoverForegroundBean;

/**
 * Sizes and positions of the audio-to-video cover, shared by the on-screen preview
 * (AudioVideoCoverPreviewView) and the exported frames (CoverRenderer) so both lay out alike.
 * Sizes are given in pixels of a 720 px cover (the short side of every output size) and scaled
 * to the bounds actually drawn.
 */
public class CoverMetrics {

    /** Short side of the output sizes that pixel sizes refer to. */
    private static final float REFERENCE_SIZE = 720f;
    /** Title text size on a 720 px cover. */
    private static final float TITLE_SIZE = 40f;
    /** The title gets smaller until this many wide characters fit in its width. */
    private static final int TITLE_MIN_CHARS = 12;
    /** Subject size for a template without one: the small record's. */
    private static final float DEFAULT_SUBJECT_SIZE = 480f;
    /** Title baseline, as a fraction of the height: under the waveform strip (0.69 to 0.815). */
    private static final float TITLE_BASELINE = 0.92f;

    private CoverMetrics() {
    }

    /** size, given for a 720 px cover, scaled to the short side of bounds. */
    public static float scaledSize(RectF bounds, float size) {
        return size * Math.min(bounds.width(), bounds.height()) / REFERENCE_SIZE;
    }

    /** Title size for bounds, reduced where TITLE_MIN_CHARS wide characters would not fit maxWidth. */
    public static float fitTextSize(RectF bounds, TextPaint paint, float maxWidth) {
        float size = scaledSize(bounds, TITLE_SIZE);
        if (size <= 0f) {
            return size;
        }
        float saved = paint.getTextSize();
        paint.setTextSize(size);
        float charWidth = paint.measureText("\u97f3");
        paint.setTextSize(saved);
        float needed = charWidth * TITLE_MIN_CHARS;
        if (needed > maxWidth && needed > 0f) {
            size = size * maxWidth / needed;
        }
        return size;
    }

    /** text cut with an ellipsis at the end to fit maxWidth with paint's size. */
    public static CharSequence ellipsize(String text, TextPaint paint, float maxWidth) {
        return TextUtils.ellipsize(text == null ? "" : text, paint, maxWidth, TextUtils.TruncateAt.END);
    }

    /** Baseline of the title line, below the waveform strip. */
    public static float textBaselineY(RectF bounds) {
        return bounds.top + bounds.height() * TITLE_BASELINE;
    }

    /** Width of the template's foreground (record or headphones) drawn in bounds. */
    public static float subjectSize(RectF bounds, CoverForegroundBean foreground) {
        float size = foreground != null && foreground.getSubjectSizePx() > 0
                ? foreground.getSubjectSizePx() : DEFAULT_SUBJECT_SIZE;
        return scaledSize(bounds, size);
    }
}
