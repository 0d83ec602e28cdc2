/* Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which no registry serves: the listener
   that IndicatorSeekBar calls while the user drags it. */
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
