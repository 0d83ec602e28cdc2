package com.widget.rangeseekbar;

/**
 * Events of a {@link RangeSeekBar}. isLeft names the thumb the gesture acts on (always true for a
 * single-thumb bar).
 */
public interface OnRangeChangedListener {

    /**
     * The thumbs moved, by a drag (isFromUser true) or by setProgress (false). In single mode
     * only leftValue is the bar's value.
     */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    /** A drag of a thumb begins. */
    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    /** The drag that onStartTrackingTouch announced ends. */
    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);

    /** A thumb or its indicator was tapped without a drag, e.g. to type an exact value. */
    void onRangeSeek(RangeSeekBar view, boolean isLeft);
}
