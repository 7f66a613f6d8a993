package com.app.vitualtour.view;

import com.zhihu.matisse.filter.Filter;

/**
 * Picker filter stating the limits for GIF images: at least minWidth x minHeight pixels and at
 * most maxSize bytes.
 */
public class GifSizeFilter extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMaxSize;

    /**
     * Width and height are in pixels; maxSizeInBytes is a plain byte count.
     */
    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        this.mMinWidth = minWidth;
        this.mMinHeight = minHeight;
        this.mMaxSize = maxSizeInBytes;
    }
}
