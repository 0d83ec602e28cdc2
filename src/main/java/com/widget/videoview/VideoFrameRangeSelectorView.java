/*
 * A view that shows a strip of video thumbnails under two draggable handles that pick a start and
 * end time. setSource resets the range, notifies the listener and queues a FrameExtractTask on a
 * single-thread executor; that task posts a FrameDeliverTask back through mainHandler, which keeps
 * the bitmaps only if requestId still matches and released is false. Drawing maps times to x
 * positions across trackRect, and touch maps x back to time, clamping the handles so they stay at
 * least minRangeMs apart. release, also run on detach, makes pending results stale, recycles the
 * frames and shuts down the executor.
 */
package com.widget.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.solvavio.audiocut.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoFrameRangeSelectorView extends View {
    /**
     * anchorMs is the time of the handle being dragged, or startMs when setSource reports. changed
     * is false only for the setSource report, and fromUser is false for that report and for the
     * final up/cancel report of a drag.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(VideoFrameRangeSelectorView view,
                            long startMs,
                            long endMs,
                            long anchorMs,
                            boolean changed,
                            boolean fromUser);
    }

    /**
     * One Paint serves every draw routine, and each routine sets style and color before it draws,
     * so a routine must not rely on settings left by another.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Recomputed by updateRects before each draw and each touch, because timeToX and xToTime both
     * map through it.
     */
    private final RectF trackRect = new RectF();
    private final RectF rangeRect = new RectF();
    private final Rect srcRect = new Rect();
    private final RectF frameRect = new RectF();

    /**
     * FrameExtractTask posts its results through this handler so that the frames list and
     * invalidate are touched on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final because release shuts it down and startExtraction swaps in a new executor when it
     * finds it shut down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled by FrameDeliverTask and emptied by clearFrames, which recycles each bitmap first.
     */
    final List<Bitmap> frames = new ArrayList<>();

    private OnRangeChangeListener listener;
    private Drawable startHandleDrawable;
    private Drawable endHandleDrawable;
    private String mediaPath;

    private int borderColor;
    private int handleColor;
    private int trackColor;
    private int rangeColor;
    private int maskColor;

    private long durationMs;
    private long startMs;
    private long endMs;
    /**
     * setSource resets this to min(1000, duration), so a 600 ms clip gets a 600 ms minimum and the
     * handles can still sit at 0 and 600.
     */
    private long minRangeMs = 1000L;

    /**
     * Number of thumbnails requested; extractFrames treats any value below 1 as 1.
     */
    private int frameCount = 10;
    // 0 = nothing dragged, 1 = start handle, 2 = end handle
    private int dragMode = 0;

    // Incremented to invalidate frame extractions still in progress
    int requestId;
    /**
     * Checked by FrameDeliverTask so that a result arriving after release is recycled rather than
     * shown.
     */
    boolean released;

    /**
     * When false, the track fills the view with no padding, the range and handles are not drawn,
     * and touches are not handled.
     */
    private boolean drawOverlay = true;

    public VideoFrameRangeSelectorView(Context context) {
        this(context, null);
    }

    public VideoFrameRangeSelectorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoFrameRangeSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadColors();
        loadDrawables();
        // Needed so that onDraw is called for this View.
        setWillNotDraw(false);
    }

    /**
     * Adds 0.5 and then truncates, which rounds positive values to the nearest pixel: 10 dp at
     * density 2.625 gives 26.25 + 0.5 = 26.75, so 26 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void loadColors() {
        borderColor = ContextCompat.getColor(getContext(), R.color.colorBlackAlpha50);
        handleColor = ContextCompat.getColor(getContext(), R.color.colorWhite);
        trackColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        rangeColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryAlpha10);
        maskColor = ContextCompat.getColor(getContext(), R.color.colorBlackAlpha30);
    }

    private void loadDrawables() {
        startHandleDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.ic_range_handle_start);
        endHandleDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.ic_range_handle_end);
    }

    final void clearFrames() {
        recycleBitmaps(frames);
        frames.clear();
    }

    /**
     * Skips null and already-recycled entries, so recycling the same list twice does no harm.
     */
    final void recycleBitmaps(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public void release() {
        released = true;
        // Bumping the id makes any extraction still running fail the check in FrameDeliverTask, so
        // its bitmaps get recycled instead of added.
        requestId++;
        clearFrames();
        // shutdownNow interrupts the running extraction and drops queued ones; startExtraction
        // creates a new executor if the view is given a source again.
        executor.shutdownNow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The guard stops a second release when release has already been called.
        if (!released) {
            release();
        }
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    public void setDrawRangeOverlay(boolean drawOverlay) {
        this.drawOverlay = drawOverlay;
        invalidate();
    }

    public void setSource(String mediaPath, long durationMs) {
        this.mediaPath = mediaPath;
        // A negative duration is stored as 0; the range then becomes 0..0 and drawRange,
        // drawHandles and onTouchEvent all skip their work.
        this.durationMs = Math.max(0L, durationMs);
        this.minRangeMs = Math.min(1000L, Math.max(0L, this.durationMs));
        this.startMs = 0L;
        this.endMs = this.durationMs;
        // Cleared so that frames from this new source are accepted again after an earlier release.
        this.released = false;

        clearFrames();
        invalidate();
        // Reported with changed and fromUser both false, and before extraction starts, so the
        // listener sees the reset range at once.
        notifyRangeChanged(false, false, startMs);
        startExtraction();
    }

    private void startExtraction() {
        String path = mediaPath;
        long duration = durationMs;
        // The id is bumped even when the early return below is taken, so an older extraction still
        // in flight is discarded.
        int currentRequestId = ++requestId;

        // With no path or no positive duration, nothing is queued and the track stays empty.
        if (path == null || path.length() == 0 || duration <= 0L) {
            return;
        }

        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new FrameExtractTask(this, path, duration, currentRequestId));
    }

    /**
     * Called on the executor thread. It samples count times spread evenly from 0 to durationMs
     * inclusive, skips frames that fail to decode (so the list can be shorter than count), and
     * returns an empty list if any exception occurs.
     */
    final List<Bitmap> extractFrames(String mediaPath, long durationMs) {
        List<Bitmap> result = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mediaPath);

            int count = Math.max(1, frameCount);
            for (int i = 0; i < count; i++) {
                // Multiplying before dividing keeps precision: with 9000 ms and 10 frames the
                // times are 0, 1000, …, 9000. A single frame is taken at 0, which also avoids
                // dividing by zero.
                long timeMs = count == 1
                        ? 0L
                        : durationMs * i / (count - 1);
                // The retriever takes microseconds, hence the factor of 1000.
                Bitmap frame = getFrameAt(retriever, timeMs * 1000L);
                if (frame != null) {
                    result.add(frame);
                }
            }
        } catch (Exception e) {
            // Frames decoded before the failure are recycled so that no bitmaps are left behind.
            recycleBitmaps(result);
            result.clear();
        } finally {
            try {
                // Any exception from release is ignored so that the frames already collected are
                // still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Asks for a 160x90 thumbnail at the sync frame closest to the time, so the frame shown can
     * differ from the exact sample time. On API levels before O_MR1 the full frame is decoded and
     * then scaled to exactly 160x90.
     */
    private Bitmap getFrameAt(MediaMetadataRetriever retriever, long timeUs) {
        int targetWidth = 160;
        int targetHeight = 90;
        Bitmap frame;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            frame = retriever.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    targetWidth,
                    targetHeight
            );
        } else {
            frame = retriever.getFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            );
            if (frame != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(frame, targetWidth, targetHeight, true);
                // createScaledBitmap can return its input unchanged, and recycling it then would
                // destroy the result.
                if (scaled != frame) {
                    frame.recycle();
                }
                frame = scaled;
            }
        }
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed on every draw, so size changes and drawOverlay changes take effect without
        // extra bookkeeping.
        updateRects();
        drawTrack(canvas);
        if (drawOverlay) {
            drawRange(canvas);
            drawHandles(canvas);
        }
    }

    private void updateRects() {
        // With the overlay, 10 dp of side padding keeps half-handles inside the view, and 16 dp of
        // height is reserved because the 55 dp handles are taller than the track. For example, a
        // 60 dp tall view leaves 44 dp, so the track is 44 dp tall and centered.
        float sidePadding = drawOverlay ? dpToPx(10) : 0;

        float availableHeight = drawOverlay
                ? Math.max(0, getHeight() - dpToPx(16))
                : getHeight();

        float trackHeight = Math.min(dpToPx(50), availableHeight);

        float centerY = getHeight() / 2f;

        trackRect.set(
                sidePadding,
                centerY - trackHeight / 2f,
                getWidth() - sidePadding,
                centerY + trackHeight / 2f
        );
    }

    /**
     * The track color shows wherever thumbnails are missing. Frames split the width equally (10
     * frames over 300 px gives 30 px each) and each bitmap is stretched to fill its slot. The
     * border is drawn only when frames exist, because of the early return.
     */
    private void drawTrack(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);
        canvas.drawRoundRect(trackRect, dpToPx(5), dpToPx(5), paint);

        if (frames.isEmpty()) {
            return;
        }

        float frameWidth = trackRect.width() / frames.size();
        for (int i = 0; i < frames.size(); i++) {
            Bitmap frame = frames.get(i);
            // Skipping recycled bitmaps stops a draw from touching frames that release or
            // clearFrames has already freed.
            if (frame == null || frame.isRecycled()) {
                continue;
            }
            srcRect.set(0, 0, frame.getWidth(), frame.getHeight());
            frameRect.set(
                    trackRect.left + frameWidth * i,
                    trackRect.top,
                    trackRect.left + frameWidth * (i + 1),
                    trackRect.bottom
            );
            canvas.drawBitmap(frame, srcRect, frameRect, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(borderColor);
        canvas.drawRoundRect(trackRect, dpToPx(5), dpToPx(5), paint);
    }

    /**
     * Darkens the track outside startMs..endMs, tints the selected span and outlines it with a 2
     * dp stroke in the handle color.
     */
    private void drawRange(Canvas canvas) {
        if (durationMs <= 0L) {
            return;
        }

        float startX = timeToX(startMs);
        float endX = timeToX(endMs);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        canvas.drawRect(trackRect.left, trackRect.top, startX, trackRect.bottom, paint);
        canvas.drawRect(endX, trackRect.top, trackRect.right, trackRect.bottom, paint);

        rangeRect.set(startX, trackRect.top, endX, trackRect.bottom);
        paint.setColor(rangeColor);
        canvas.drawRect(rangeRect, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(handleColor);
        canvas.drawRect(rangeRect, paint);
    }

    private void drawHandles(Canvas canvas) {
        if (durationMs <= 0L) {
            return;
        }
        drawHandle(canvas, startHandleDrawable, timeToX(startMs));
        drawHandle(canvas, endHandleDrawable, timeToX(endMs));
    }

    /**
     * Centers the handle horizontally on centerX and vertically on the whole view, not on the
     * track. If the drawable resource is missing, it falls back to a rounded rectangle.
     */
    private void drawHandle(Canvas canvas, Drawable drawable, float centerX) {
        int handleWidth = dpToPx(18);
        int handleHeight = dpToPx(55);

        int left = Math.round(centerX - handleWidth / 2f);
        int top = Math.round((getHeight() - handleHeight) / 2f);

        if (drawable != null) {
            drawable.setBounds(left, top, left + handleWidth, top + handleHeight);
            drawable.draw(canvas);
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(handleColor);
        canvas.drawRoundRect(
                left,
                top,
                left + handleWidth,
                top + handleHeight,
                dpToPx(3),
                dpToPx(3),
                paint
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent handle the gesture when there is nothing to drag.
        if (!drawOverlay || durationMs <= 0L || !isEnabled()) {
            return false;
        }
        // Refreshes trackRect so that hit testing and time mapping match the current size, even
        // before the next draw.
        updateRects();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(event.getX());
                if (dragMode == 0) {
                    // Declining ACTION_DOWN means the rest of this gesture is not delivered to the
                    // view.
                    return false;
                }
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while a handle is
                    // being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                onDrag(event.getX(), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                onDrag(event.getX(), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is reported with fromUser false, which lets the listener tell
                // the end of a drag from the moves before it.
                onDrag(event.getX(), false);
                dragMode = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns 1 for the start handle, 2 for the end handle and 0 for neither, using a 28 dp
     * radius. When both handles sit at the same x, the start handle wins the tie.
     */
    private int hitTest(float x) {
        float startX = timeToX(startMs);
        float endX = timeToX(endMs);
        float touchRadius = dpToPx(28);
        if (Math.abs(x - startX) <= Math.abs(x - endX)
                && Math.abs(x - startX) <= touchRadius) {
            return 1;
        }
        if (Math.abs(x - endX) <= touchRadius) {
            return 2;
        }
        return 0;
    }

    /**
     * The start handle is clamped to [0, end − minRange] and the end handle to [start + minRange,
     * duration]. For example, with duration 10000, end 5000 and minRange 1000, dragging start to
     * 4800 gives 4000. The Math.max and Math.min calls keep each lower bound at or below its upper
     * bound. The listener fires on every event that drags a handle, even if the time did not move.
     */
    private void onDrag(float x, boolean fromUser) {
        long time = xToTime(x);
        boolean changed = false;
        long anchor = startMs;

        if (dragMode == 1) {
            startMs = clamp(time, 0, Math.max(0, endMs - minRangeMs));
            anchor = startMs;
            changed = true;
        } else if (dragMode == 2) {
            endMs = clamp(time, Math.min(durationMs, startMs + minRangeMs), durationMs);
            anchor = endMs;
            changed = true;
        }
        if (changed) {
            notifyRangeChanged(true, fromUser, anchor);
        }
        invalidate();
    }

    private void notifyRangeChanged(boolean changed, boolean fromUser, long anchorMs) {
        if (listener != null) {
            listener.onRangeChanged(this, startMs, endMs, anchorMs, changed, fromUser);
        }
    }

    /**
     * Linear mapping: with left 26, width 300 and duration 10000, a time of 2500 maps to 26 + 75 =
     * 101. With no duration or width, every time falls on the left edge.
     */
    private float timeToX(long timeMs) {
        if (durationMs <= 0L || trackRect.width() <= 0f) {
            return trackRect.left;
        }
        return trackRect.left + trackRect.width() * timeMs / durationMs;
    }

    private long xToTime(float x) {
        if (trackRect.width() <= 0f) {
            return 0L;
        }
        // The ratio is clamped so that touches beyond the track map to 0 or durationMs.
        float ratio = Math.max(0f, Math.min(1f, (x - trackRect.left) / trackRect.width()));
        return Math.round(durationMs * ratio);
    }

    private long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }
}
