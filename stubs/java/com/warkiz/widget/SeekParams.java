// Stand-in for IndicatorSeekBar (com.warkiz.widget): what a seek reports; not the real library.
package com.warkiz.widget;

public class SeekParams {
    public IndicatorSeekBar seekBar;
    /**
     * Only these two; the real SeekParams also carries fromUser and more.
     */
    public int progress;

    SeekParams(IndicatorSeekBar seekBar, int progress) {
        this.seekBar = seekBar;
        this.progress = progress;
    }
}
