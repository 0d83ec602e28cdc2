/*
 * Draws and drives a slider with one or two thumbs over a float range. The values live in the two
 * SeekBar objects: setRange, setMaxProgress and setProgress clamp them, and valueToX maps them to
 * pixels for both onDraw and the hit tests. onTouchEvent works in three steps. ACTION_DOWN picks
 * the thumb and records downX and both values; ACTION_MOVE waits for the touch slop, starts
 * tracking, then calls dragBy with the offset from downX; ACTION_UP or ACTION_CANCEL ends the drag
 * or reports a tap. Touch moves and setProgress reach the listener through the package-private
 * dispatch methods, which a subclass can override along with onTrackDown and dragBy.
 */
package com.widget.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import com.solvavio.audiocut.R;

/**
 * A slider with one thumb (app:rsb_mode="single") or two (the default, "range") between a minimum
 * and a maximum. Values are plain floats in the caller's units (ms, steps, dB steps). Each thumb
 * can carry an indicator text, drawn in a bubble above it, and tick mark texts can be drawn under
 * the track.
 *
 * <p>Touch: dragging a thumb moves it (onStartTrackingTouch, onRangeChanged, onStopTrackingTouch);
 * tapping a thumb or its indicator calls onRangeSeek; touching the track moves the nearest thumb
 * there and drags it on. In range mode the thumbs keep at least the minimum interval apart.
 */
public class RangeSeekBar extends View {

    /**
     * Read from rsb_mode. In single mode only the left thumb is drawn, hit-tested and moved, and
     * the right value is ignored.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_RANGE = 2;

    private static final int TRACK_COLOR = Color.parseColor("#DDDDDD");
    private static final int PROGRESS_COLOR = Color.parseColor("#1786FA");
    private static final int TICK_TEXT_COLOR = Color.parseColor("#999999");

    /**
     * Package-private so that DragRangeSeekBar in the same package can read the bounds, thumbs and
     * touch state.
     */
    int mode = MODE_RANGE;
    float minValue = 0f;
    float maxValue = 100f;
    /**
     * Enforced only in range mode and only by setProgress and moveThumb; setRange keeps it at zero
     * or above.
     */
    float minInterval = 0f;
    /**
     * The left value starts at the float default 0, and the constructor sets the right one to
     * maxValue, so a new bar spans the whole range.
     */
    final SeekBar leftSeekBar = new SeekBar(true);
    final SeekBar rightSeekBar = new SeekBar(false);
    private CharSequence[] tickMarkTexts;
    private OnRangeChangedListener rangeChangedListener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF leftBubble = new RectF();
    private final RectF rightBubble = new RectF();

    /**
     * Pixel sizes, fixed in the constructor from dp values and the indicator font.
     */
    private final float thumbSize;
    private final float trackHeight;
    private final float indicatorPadding;
    private final float indicatorHeight;
    private final float gap;
    private final float tickTextHeight;
    private final int touchSlop;

    // Touch state: the thumb a gesture acts on, whether it is dragging yet, and the values and x
    // at the point the drag is measured from.
    SeekBar touchBar;
    /**
     * True once the gesture is a drag: after the slop for a thumb touch, or at once for a track
     * touch taken by onTrackDown.
     */
    boolean tracking;
    /**
     * Set only when ACTION_DOWN hit a thumb, and cleared once the touch moves past the slop; only
     * then does ACTION_UP count as a tap.
     */
    private boolean tapCandidate;
    /**
     * Set by findThumb when both thumbs are hit at almost the same distance; ACTION_MOVE then
     * picks the thumb by the direction of the first move.
     */
    private boolean stackedPick;
    /**
     * Recorded after onTrackDown may have moved a thumb, so a drag that starts with a track tap is
     * measured from the thumb's new position.
     */
    float downX;
    float downLeft;
    float downRight;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyleAttr, 0);
            // Left at MODE_RANGE when the view is built without attributes.
            mode = a.getInt(R.styleable.RangeSeekBar_rsb_mode, MODE_RANGE);
            a.recycle();
        }
        thumbSize = dp(28);
        trackHeight = dp(3);
        indicatorPadding = dp(4);
        gap = dp(4);

        trackPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setStrokeWidth(dp(2));
        indicatorPaint.setColor(PROGRESS_COLOR);
        indicatorTextPaint.setColor(Color.WHITE);
        indicatorTextPaint.setTextSize(dp(11));
        indicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        tickTextPaint.setColor(TICK_TEXT_COLOR);
        tickTextPaint.setTextSize(dp(10));
        tickTextPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics indicatorMetrics = indicatorTextPaint.getFontMetrics();
        // One line of indicator text plus indicatorPadding above and below; it sets the bubble
        // row's height and the bubble corner radius.
        indicatorHeight = indicatorMetrics.descent - indicatorMetrics.ascent + indicatorPadding * 2;
        Paint.FontMetrics tickMetrics = tickTextPaint.getFontMetrics();
        tickTextHeight = tickMetrics.descent - tickMetrics.ascent;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        rightSeekBar.value = maxValue;
    }

    /**
     * One thumb of the bar, as getLeftSeekBar() and getRightSeekBar() return it.
     */
    public class SeekBar {
        private final boolean left;
        float value;
        private String indicatorText;
        private Drawable thumbDrawable;

        /**
         * The value is stored raw; clamping is done by the outer view's methods.
         */
        SeekBar(boolean left) {
            this.left = left;
        }

        public float getProgress() {
            return value;
        }

        public void setIndicatorText(String text) {
            indicatorText = text;
            invalidate();
        }

        public void setThumbDrawableId(int drawableId) {
            // Id 0 clears the drawable, and drawThumb falls back to the plain circle.
            thumbDrawable = drawableId == 0 ? null : ContextCompat.getDrawable(getContext(), drawableId);
            invalidate();
        }

        boolean isLeft() {
            return left;
        }

        String getIndicatorText() {
            return indicatorText;
        }

        Drawable getThumbDrawable() {
            return thumbDrawable;
        }
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public SeekBar getRightSeekBar() {
        return rightSeekBar;
    }

    public float getMaxProgress() {
        return maxValue;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        rangeChangedListener = listener;
    }

    /**
     * Sets the bounds and the least distance kept between the two thumbs. The thumbs keep their
     * values, clamped into the new bounds.
     */
    public void setRange(float min, float max, float minInterval) {
        // No onRangeChanged is sent. If max is not above min, clamp puts both thumbs on min.
        minValue = min;
        maxValue = max;
        this.minInterval = Math.max(0f, minInterval);
        clampValues();
        invalidate();
    }

    /**
     * Sets the maximum alone, so that setProgress can be called in the new bounds before setRange.
     */
    public void setMaxProgress(float max) {
        // Clamps with the current minimum; for example, lowering max from 100 to 50 moves a right
        // thumb at 80 to 50.
        maxValue = max;
        clampValues();
        invalidate();
    }

    /** Moves the (left) thumb to value; the right thumb goes to the maximum. */
    public void setProgress(float value) {
        // Used for single mode, where the right value plays no part.
        setProgress(value, maxValue);
    }

    /** Moves both thumbs and reports onRangeChanged with isFromUser false. */
    public void setProgress(float leftValue, float rightValue) {
        leftSeekBar.value = clamp(leftValue);
        rightSeekBar.value = clamp(rightValue);
        // With bounds 0 to 100 and interval 10, setProgress(20, 25) pushes right up to 30.
        // setProgress(95, 97) cannot raise right past 100, so left drops to 87.
        if (mode == MODE_RANGE && rightSeekBar.value - leftSeekBar.value < minInterval) {
            if (leftSeekBar.value + minInterval <= maxValue) {
                rightSeekBar.value = leftSeekBar.value + minInterval;
            } else {
                leftSeekBar.value = Math.max(minValue, rightSeekBar.value - minInterval);
            }
        }
        invalidate();
        // Sent even when neither value changed.
        dispatchRangeChanged(false);
    }

    /** Sets the indicator text of both thumbs. */
    public void setIndicatorText(String text) {
        leftSeekBar.setIndicatorText(text);
        rightSeekBar.setIndicatorText(text);
    }

    /** Texts drawn under the track, spread evenly from the minimum to the maximum. */
    public void setTickMarkTextArray(CharSequence[] texts) {
        tickMarkTexts = texts;
        requestLayout();
        invalidate();
    }

    // ---- listener dispatch; DragRangeSeekBar also reports to its own listener ----

    void dispatchRangeChanged(boolean fromUser) {
        if (rangeChangedListener != null) {
            rangeChangedListener.onRangeChanged(this, leftSeekBar.value, rightSeekBar.value, fromUser);
        }
    }

    void dispatchStartTracking(boolean isLeft) {
        if (rangeChangedListener != null) {
            rangeChangedListener.onStartTrackingTouch(this, isLeft);
        }
    }

    void dispatchStopTracking(boolean isLeft) {
        if (rangeChangedListener != null) {
            rangeChangedListener.onStopTrackingTouch(this, isLeft);
        }
    }

    void dispatchSeek(boolean isLeft) {
        if (rangeChangedListener != null) {
            rangeChangedListener.onRangeSeek(this, isLeft);
        }
    }

    // ---- geometry ----

    float trackLeft() {
        // Inset by half a thumb so that a thumb centred on min or max still fits inside the
        // padding.
        return getPaddingLeft() + thumbSize / 2f;
    }

    float trackRight() {
        return getWidth() - getPaddingRight() - thumbSize / 2f;
    }

    private float centerY() {
        // Vertical layout from the top: padding, the bubble row, gap, then the thumb, centred
        // here.
        return getPaddingTop() + indicatorHeight + gap + thumbSize / 2f;
    }

    /**
     * With bounds 0 to 100 and a track from 14 to 314 px, value 50 gives 14 + 0.5 × 300 = 164. An
     * empty or inverted span maps every value to the track start, which avoids a division by zero.
     */
    float valueToX(float value) {
        float span = maxValue - minValue;
        if (span <= 0f) {
            return trackLeft();
        }
        return trackLeft() + (value - minValue) / span * (trackRight() - trackLeft());
    }

    /** Value per pixel of track, 0 while the view has no width. */
    float valuePerPixel() {
        // With span 100 over 300 px this is about 0.333 per pixel. It returns 0 before layout, so
        // a drag then moves nothing.
        float width = trackRight() - trackLeft();
        if (width <= 0f) {
            return 0f;
        }
        return (maxValue - minValue) / width;
    }

    float clamp(float value) {
        // An empty or inverted range pins every value to min.
        if (maxValue <= minValue) {
            return minValue;
        }
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private void clampValues() {
        leftSeekBar.value = clamp(leftSeekBar.value);
        rightSeekBar.value = clamp(rightSeekBar.value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY and AT_MOST both take the full offered width. Only UNSPECIFIED falls back to
        // eight thumb widths plus padding.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (thumbSize * 8) + getPaddingLeft() + getPaddingRight();
        }
        // The bubble row, gap and thumb, plus a gap and a text line when tick texts are set.
        // resolveSize lets the parent's limit win.
        float desired = getPaddingTop() + indicatorHeight + gap + thumbSize + getPaddingBottom();
        if (tickMarkTexts != null && tickMarkTexts.length > 0) {
            desired += gap + tickTextHeight;
        }
        setMeasuredDimension(width, resolveSize((int) Math.ceil(desired), heightMeasureSpec));
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = centerY();
        float left = trackLeft();
        float right = trackRight();
        // Nothing is drawn while the view is narrower than one thumb plus padding.
        if (right < left) {
            return;
        }
        trackPaint.setColor(TRACK_COLOR);
        rect.set(left, cy - trackHeight / 2f, right, cy + trackHeight / 2f);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, trackPaint);

        float leftX = valueToX(leftSeekBar.value);
        // Single mode fills the track from its start to the thumb; range mode fills between the
        // two thumbs.
        float rightX = mode == MODE_SINGLE ? leftX : valueToX(rightSeekBar.value);
        trackPaint.setColor(PROGRESS_COLOR);
        if (mode == MODE_SINGLE) {
            rect.set(left, cy - trackHeight / 2f, leftX, cy + trackHeight / 2f);
        } else {
            rect.set(leftX, cy - trackHeight / 2f, rightX, cy + trackHeight / 2f);
        }
        canvas.drawRect(rect, trackPaint);

        // Tick labels start one gap below the bottom edge of the thumbs.
        drawTickMarkTexts(canvas, cy + thumbSize / 2f + gap);
        drawThumb(canvas, leftSeekBar, leftX, cy);
        if (mode == MODE_RANGE) {
            drawThumb(canvas, rightSeekBar, rightX, cy);
        }
        // Drawn last so that the bubbles cover the thumbs and the track.
        drawIndicators(canvas, leftX, rightX);
    }

    private void drawTickMarkTexts(Canvas canvas, float top) {
        if (tickMarkTexts == null || tickMarkTexts.length == 0) {
            return;
        }
        // Ascent is negative, so this places the top of the text at top.
        float baseline = top - tickTextPaint.getFontMetrics().ascent;
        float left = trackLeft();
        float right = trackRight();
        int count = tickMarkTexts.length;
        for (int i = 0; i < count; i++) {
            String text = tickMarkTexts[i] == null ? "" : tickMarkTexts[i].toString();
            // Three labels on a track from 14 to 314 land at 14, 164 and 314; a single label sits
            // at the track start.
            float x = count == 1 ? left : left + (right - left) * i / (count - 1);
            // Keeps the first and last labels inside the view.
            float half = tickTextPaint.measureText(text) / 2f;
            x = Math.max(half, Math.min(getWidth() - half, x));
            canvas.drawText(text, x, baseline, tickTextPaint);
        }
    }

    private void drawThumb(Canvas canvas, SeekBar bar, float x, float cy) {
        Drawable drawable = bar.getThumbDrawable();
        if (drawable != null) {
            // Scaled to the thumb height, keeping the drawable's proportions.
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // A 40×20 drawable with a 28 px thumb is drawn 56 px wide and 28 px high.
            float width = w > 0 && h > 0 ? thumbSize * w / h : thumbSize;
            drawable.setBounds((int) (x - width / 2f), (int) (cy - thumbSize / 2f),
                    (int) (x + width / 2f), (int) (cy + thumbSize / 2f));
            drawable.draw(canvas);
            return;
        }
        // The stroke straddles the circle's edge, so pulling the radius in by the stroke width
        // keeps the outline inside the thumb square.
        float radius = thumbSize / 2f - thumbPaint.getStrokeWidth();
        // Painted twice with the same Paint: a white fill, then the outline in the progress
        // colour.
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, radius, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(PROGRESS_COLOR);
        canvas.drawCircle(x, cy, radius, thumbPaint);
    }

    private void drawIndicators(Canvas canvas, float leftX, float rightX) {
        boolean showLeft = !TextUtils.isEmpty(leftSeekBar.getIndicatorText());
        boolean showRight = mode == MODE_RANGE && !TextUtils.isEmpty(rightSeekBar.getIndicatorText());
        if (showLeft) {
            bubbleRect(leftSeekBar, leftX, leftBubble);
        }
        if (showRight) {
            bubbleRect(rightSeekBar, rightX, rightBubble);
        }
        // For example, a left bubble ending at 120 and a right bubble starting at 100 overlap by
        // 20. Each moves 10 px, and they meet at 110.
        if (showLeft && showRight && leftBubble.right > rightBubble.left) {
            // Bubbles of close thumbs are pushed apart, each by half the overlap.
            float shift = (leftBubble.right - rightBubble.left) / 2f;
            leftBubble.offset(-shift, 0);
            rightBubble.offset(shift, 0);
        }
        if (showLeft) {
            drawBubble(canvas, leftSeekBar.getIndicatorText(), leftBubble);
        }
        if (showRight) {
            drawBubble(canvas, rightSeekBar.getIndicatorText(), rightBubble);
        }
    }

    private void bubbleRect(SeekBar bar, float x, RectF out) {
        // Text width plus two paddings on each side.
        float width = indicatorTextPaint.measureText(bar.getIndicatorText()) + indicatorPadding * 4;
        float left = x - width / 2f;
        // Kept inside the view.
        left = Math.max(0f, Math.min(getWidth() - width, left));
        float top = getPaddingTop();
        out.set(left, top, left + width, top + indicatorHeight);
    }

    private void drawBubble(Canvas canvas, String text, RectF bubble) {
        float radius = indicatorHeight / 2f;
        canvas.drawRoundRect(bubble, radius, radius, indicatorPaint);
        Paint.FontMetrics metrics = indicatorTextPaint.getFontMetrics();
        // Centres the text vertically: the midpoint of ascent and descent is moved onto the
        // bubble's centre.
        float baseline = bubble.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, bubble.centerX(), baseline, indicatorTextPaint);
    }

    // ---- touch ----

    /** The thumb under (x, y), counting its indicator bubble; null for none. */
    SeekBar findThumb(float x, float y) {
        // Also sets stackedPick as a side effect, which the next ACTION_MOVE reads.
        boolean hitLeft = hitsThumb(leftSeekBar, x, y);
        boolean hitRight = mode == MODE_RANGE && hitsThumb(rightSeekBar, x, y);
        if (hitLeft && hitRight) {
            float dl = Math.abs(x - valueToX(leftSeekBar.value));
            float dr = Math.abs(x - valueToX(rightSeekBar.value));
            // Stacked thumbs: the direction of the first move decides (see onTouchEvent).
            stackedPick = Math.abs(dl - dr) < 1f;
            // On an exact tie the left thumb wins.
            return dl <= dr ? leftSeekBar : rightSeekBar;
        }
        stackedPick = false;
        return hitLeft ? leftSeekBar : hitRight ? rightSeekBar : null;
    }

    private boolean hitsThumb(SeekBar bar, float x, float y) {
        float bx = valueToX(bar.value);
        // The hit box is a square around the thumb centre, grown by the system touch slop on every
        // side.
        float half = thumbSize / 2f + touchSlop;
        float cy = centerY();
        if (Math.abs(x - bx) <= half && Math.abs(y - cy) <= half) {
            return true;
        }
        if (!TextUtils.isEmpty(bar.getIndicatorText())) {
            // A fresh rectangle, so the shared bubble rectangles used while drawing are left
            // untouched.
            RectF bubble = new RectF();
            bubbleRect(bar, bx, bubble);
            return bubble.contains(x, y);
        }
        return false;
    }

    /**
     * A touch that hits no thumb: the nearest thumb jumps to x and is dragged from there. Returns
     * false to leave the touch to the parent.
     */
    boolean onTrackDown(float x) {
        // Converts x to a value; with the numbers above, x 164 gives 150 × 0.333 ≈ 50.
        float value = clamp(minValue + (x - trackLeft()) * valuePerPixel());
        SeekBar bar = leftSeekBar;
        float dl = Math.abs(value - leftSeekBar.value);
        float dr = Math.abs(value - rightSeekBar.value);
        // The nearer thumb goes. On a tie, the right one goes only when the touch is above its
        // value: with both thumbs at 50, a touch at 70 moves the right thumb, and one at 30 moves
        // the left.
        if (mode == MODE_RANGE && (dr < dl || (dr == dl && value > rightSeekBar.value))) {
            bar = rightSeekBar;
        }
        touchBar = bar;
        // Tracking starts at once, and the start event comes before the jump, so the listener sees
        // the start before the first change.
        tracking = true;
        dispatchStartTracking(bar.isLeft());
        moveThumb(bar, value);
        return true;
    }

    /** Drags the touched thumb by dx pixels from where the drag is measured. */
    void dragBy(float dx) {
        // Measured from the values at the start of the drag rather than from the last event, so
        // rounding and clamping do not pile up over many moves.
        float start = touchBar.isLeft() ? downLeft : downRight;
        moveThumb(touchBar, start + dx * valuePerPixel());
    }

    private void moveThumb(SeekBar bar, float value) {
        value = clamp(value);
        if (mode == MODE_RANGE) {
            if (bar.isLeft()) {
                // For example, with right at 60 and interval 10, a left value of 55 becomes 50;
                // the outer max keeps it at or above min.
                value = Math.max(minValue, Math.min(value, rightSeekBar.value - minInterval));
            } else {
                value = Math.min(maxValue, Math.max(value, leftSeekBar.value + minInterval));
            }
        }
        // Only a real change redraws and notifies, so a thumb held at a bound sends no repeated
        // events.
        if (value != bar.value) {
            bar.value = value;
            invalidate();
            dispatchRangeChanged(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar refuses the gesture and so gets no further events of it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                tracking = false;
                touchBar = findThumb(x, event.getY());
                tapCandidate = touchBar != null;
                // A refused track touch returns false, so the rest of the gesture goes elsewhere.
                // An accepted one has already moved a thumb and begun tracking.
                if (touchBar == null && !onTrackDown(x)) {
                    return false;
                }
                downX = x;
                downLeft = leftSeekBar.value;
                downRight = rightSeekBar.value;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling lists and ItemTouchHelper from taking the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchBar == null) {
                    return false;
                }
                if (!tracking) {
                    // Only horizontal movement counts towards the slop.
                    if (Math.abs(x - downX) < touchSlop) {
                        return true;
                    }
                    tracking = true;
                    tapCandidate = false;
                    if (stackedPick) {
                        // For stacked thumbs, a first move to the right takes the right thumb, and
                        // any other direction takes the left.
                        touchBar = x > downX ? rightSeekBar : leftSeekBar;
                    }
                    // Start is sent once per gesture, here or in onTrackDown, and is matched by
                    // the stop on up or cancel.
                    dispatchStartTracking(touchBar.isLeft());
                }
                // The total offset since ACTION_DOWN, not the step since the last move.
                dragBy(x - downX);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchBar == null) {
                    return false;
                }
                boolean isLeft = touchBar.isLeft();
                if (tracking) {
                    dispatchStopTracking(isLeft);
                } else if (tapCandidate && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                    dispatchSeek(isLeft);
                }
                // Cleared so that a stray move or up after the gesture is ignored.
                touchBar = null;
                tracking = false;
                tapCandidate = false;
                return true;
            }
            default:
                // Other actions, such as extra pointers, are consumed without effect.
                return true;
        }
    }

    private float dp(float value) {
        // Converts dp to pixels; at density 2, dp(28) is 56 px.
        return value * getResources().getDisplayMetrics().density;
    }
}
