// Stand-in for IndicatorSeekBar (com.warkiz.widget): a SeekBar with tick labels under it; not the real library.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * Range and start come from the framework SeekBar attributes (android:min, android:max,
 * android:progress). The custom tick texts are drawn evenly spaced under the track, the first at
 * min and the last at max.
 */
public class IndicatorSeekBar extends SeekBar {

    private OnSeekChangeListener mSeekChangeListener;
    private String[] mTickTexts;
    private int mTickTextsHeight = 0;
    private final Paint mTickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        // None of the library's isb_ attributes are read here, while IndicatorSeekBar itself takes
        // its range from isb_min, isb_max and isb_progress and its tick text look from
        // isb_tick_texts_size and isb_tick_texts_color; here the labels are always gray 12sp.
        super(context, attrs);
        mTickTextPaint.setColor(0xFF666666);
        mTickTextPaint.setTextAlign(Paint.Align.CENTER);
        mTickTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSeekChangeListener != null) {
                    // The SeekParams here carry only the bar and the progress; the library's also
                    // carry fromUser, so a listener cannot tell a user's drag from a change made
                    // in code.
                    mSeekChangeListener.onSeeking(new SeekParams(IndicatorSeekBar.this, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mSeekChangeListener != null) {
                    mSeekChangeListener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekChangeListener != null) {
                    mSeekChangeListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mSeekChangeListener = listener;
    }

    /** Labels for the ticks, left to right; the bottom padding grows to hold them. */
    public void customTickTexts(String[] tickTexts) {
        mTickTexts = tickTexts;
        Paint.FontMetrics metrics = mTickTextPaint.getFontMetrics();
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() - mTickTextsHeight + textHeight);
        mTickTextsHeight = textHeight;
        requestLayout();
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTickTexts == null || mTickTexts.length == 0) {
            return;
        }
        int left = getPaddingLeft();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float baseline = getHeight() - (getPaddingBottom() - mTickTextsHeight)
                - mTickTextPaint.getFontMetrics().descent;
        for (int i = 0; i < mTickTexts.length; i++) {
            float x = mTickTexts.length == 1 ? left + width / 2f
                    : left + width * i / (float) (mTickTexts.length - 1);
            canvas.drawText(mTickTexts[i], x, baseline, mTickTextPaint);
        }
    }
}
