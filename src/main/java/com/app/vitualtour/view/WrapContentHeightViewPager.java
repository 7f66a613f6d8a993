package com.app.vitualtour.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose height, unless fixed by its parent, is that of its tallest page.
 */
public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lets ViewPager add its pages (it populates during measure) and fixes the
        // width; the pages are then measured at that width with unbounded height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An exact height from the parent is kept as the first pass measured it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        // Pages get exactly the pager's inner width; Math.max keeps it at 0 or more when padding
        // is wider than the view.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified height lets each page report the full height of its content.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Pages of 200 and 350 px with 8 px padding top and bottom give 366.
        height += getPaddingTop() + getPaddingBottom();
        // Under AT_MOST the result is capped at the parent's limit.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        // The second pass fixes the height that was found, so ViewPager lays out its pages at that
        // height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
