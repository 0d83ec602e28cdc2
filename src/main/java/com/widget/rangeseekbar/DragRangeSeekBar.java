package com.widget.rangeseekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A two-thumb {@link RangeSeekBar} whose range keeps its length: dragging either thumb, or the
 * track between them, moves the whole range, stopping at the bounds. It places a clip of fixed
 * length on a timeline. Taps on a thumb or its indicator are reported as onRangeSeek.
 */
public class DragRangeSeekBar extends RangeSeekBar {

    private OnDragRangeChangedListener dragRangeChangedListener;

    public DragRangeSeekBar(Context context) {
        super(context);
    }

    public DragRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDragRangeChangedListener(OnDragRangeChangedListener listener) {
        dragRangeChangedListener = listener;
    }

    /** A touch between the thumbs drags the range; elsewhere on the track it is left alone. */
    @Override
    boolean onTrackDown(float x) {
        if (mode == MODE_SINGLE) {
            return false;
        }
        float leftX = valueToX(leftSeekBar.value);
        float rightX = valueToX(rightSeekBar.value);
        if (x < leftX || x > rightX) {
            return false;
        }
        touchBar = leftSeekBar;
        return true;
    }

    /** Moves both thumbs by the same amount, so the range keeps its length. */
    @Override
    void dragBy(float dx) {
        float delta = dx * valuePerPixel();
        // The range stops at either bound with its length unchanged.
        delta = Math.max(minValue - downLeft, Math.min(maxValue - downRight, delta));
        float left = downLeft + delta;
        float right = downRight + delta;
        if (left != leftSeekBar.value || right != rightSeekBar.value) {
            leftSeekBar.value = left;
            rightSeekBar.value = right;
            invalidate();
            dispatchRangeChanged(true);
        }
    }

    @Override
    void dispatchRangeChanged(boolean fromUser) {
        super.dispatchRangeChanged(fromUser);
        if (dragRangeChangedListener != null) {
            dragRangeChangedListener.onRangeChanged(this, leftSeekBar.value, rightSeekBar.value, fromUser);
        }
    }

    @Override
    void dispatchStartTracking(boolean isLeft) {
        super.dispatchStartTracking(isLeft);
        if (dragRangeChangedListener != null) {
            dragRangeChangedListener.onStartTrackingTouch(this, isLeft);
        }
    }

    @Override
    void dispatchStopTracking(boolean isLeft) {
        super.dispatchStopTracking(isLeft);
        if (dragRangeChangedListener != null) {
            dragRangeChangedListener.onStopTrackingTouch(this, isLeft);
        }
    }

    @Override
    void dispatchSeek(boolean isLeft) {
        super.dispatchSeek(isLeft);
        if (dragRangeChangedListener != null) {
            dragRangeChangedListener.onRangeSeek(this, isLeft);
        }
    }
}
