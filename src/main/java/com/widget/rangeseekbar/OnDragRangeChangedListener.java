package com.widget.rangeseekbar;

/**
 * Events of a {@link DragRangeSeekBar}, whose drags move the whole range. isLeft names the thumb
 * the gesture started on (true for a drag that started between the thumbs).
 */
public interface OnDragRangeChangedListener {

    /** The range moved, by a drag (isFromUser true) or by setProgress (false). */
    void onRangeChanged(DragRangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    /** A drag of the range begins. */
    void onStartTrackingTouch(DragRangeSeekBar view, boolean isLeft);

    /** The drag that onStartTrackingTouch announced ends. */
    void onStopTrackingTouch(DragRangeSeekBar view, boolean isLeft);

    /** A thumb or its indicator was tapped without a drag, e.g. to type an exact time. */
    void onRangeSeek(DragRangeSeekBar view, boolean isLeft);
}
