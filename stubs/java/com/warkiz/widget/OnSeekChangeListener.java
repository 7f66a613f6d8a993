// Stand-in for IndicatorSeekBar (com.warkiz.widget): seek callbacks; not the real library.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /** Called on every progress change, by the user or by code. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
