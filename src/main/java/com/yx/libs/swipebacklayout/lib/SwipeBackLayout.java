/*
 * Wraps an activity's window content so it can be dragged right from the left edge. When released
 * far or fast enough, the content slides off and the activity finishes. attachToActivity must run
 * first, because it makes the content the child that onLayout places. A ViewDragHelper, fed by
 * both touch methods, moves the content through DragCallback. DragCallback records the offset in
 * contentLeft for onLayout and the dragged fraction in scrollPercent for the scrim in drawChild;
 * computeScroll drives the settle animation after release.
 */
package com.yx.libs.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Holds an activity's content and lets the user drag it off to the right from the left edge;
 * dragged far or fast enough, the content slides away and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {
    /** Part of the width the content must be dragged past for the activity to close. */
    private static final float CLOSE_THRESHOLD = 0.3f;
    /** Fling speed (px/s) that closes the activity whatever the distance. */
    private static final float CLOSE_VELOCITY = 1000f;
    /**
     * Only the alpha byte is used; drawChild scales it down as the content leaves.
     */
    private static final int SCRIM_COLOR = 0x99000000;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View contentView;
    /**
     * Current x of the content, written by the drag callback and read by onLayout so that a
     * relayout mid-drag keeps the position.
     */
    private int contentLeft;
    /**
     * Dragged fraction of the width: 0 at rest, 1 fully off screen.
     */
    private float scrollPercent;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        // Only drags that start at the left edge are tracked, and tryCaptureView checks the same
        // edge.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /** Moves the activity's content into this layout and puts the layout in its place. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // Nothing is moved when the window has no content yet or this layout is already the
        // decor's first child.
        if (decorChild == null || decorChild == this) {
            return;
        }
        // The window's own background was cleared, so the content takes the theme's one.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        if (background != 0) {
            decorChild.setBackgroundResource(background);
        }
        // The content must leave the decor before addView, since a view can have only one parent.
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // If the helper throws one of these on an inconsistent pointer, the event is not
            // intercepted and goes on to the children.
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Consumes every event so that the helper sees the whole gesture from its first down.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (contentView != null) {
            // Only the content is placed, at the drag offset and the top edge; FrameLayout's own
            // layout is not run.
            contentView.layout(contentLeft, 0, contentLeft + contentView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        }
    }

    @Override
    public void computeScroll() {
        // Each frame of the settle started in onViewReleased moves the content a step and reports
        // it to onViewPositionChanged.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == contentView && scrollPercent > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // Fades as the content leaves: at scrollPercent 0.5 the alpha is (int)(153 × 0.5) =
            // 76. It covers only the strip left of the content.
            int alpha = (int) (((SCRIM_COLOR >>> 24) & 0xff) * (1 - scrollPercent));
            canvas.save();
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            canvas.drawColor(alpha << 24);
            canvas.restore();
        }
        return result;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == contentView && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // The screen below shows only through a translucent window.
            if (Build.VERSION.SDK_INT >= 30 && activity != null) {
                activity.setTranslucent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper start a drag even over clickable children.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between its home position and fully off the right side.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            scrollPercent = getWidth() == 0 ? 0 : Math.abs((float) left / getWidth());
            invalidate();
            // Finishes when the content reaches the right edge. The isFinishing check stops later
            // frames from finishing again, and the zero transition avoids a second exit animation.
            if (left >= getWidth() && activity != null && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            // Example with width 1000: released at left 400 (0.4) with no velocity, the content
            // closes. The same position flung left at −200 px/s goes back to 0. A rightward fling
            // over 1000 px/s closes even after a short drag.
            boolean close = xvel > CLOSE_VELOCITY || (xvel >= 0 && scrollPercent > CLOSE_THRESHOLD);
            dragHelper.settleCapturedViewAt(close ? width : 0, 0);
            invalidate();
        }
    }
}
