/*
 * Mutable result holder combining a point id, a line colour string, a containment flag and a
 * PointF.
 */
package com.app.vitualtour.model;

import android.graphics.PointF;

public class LinesResult {
    String mPointId;
    String lineColor;
    /**
     * Defaults to false until setContain is called.
     */
    boolean isContain;
    PointF mCurrentPoint;

    public String getmPointId() {
        return mPointId;
    }

    public void setmPointId(String mPointId) {
        this.mPointId = mPointId;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public boolean isContain() {
        return isContain;
    }

    public void setContain(boolean contain) {
        isContain = contain;
    }

    public PointF getmCurrentPoint() {
        return mCurrentPoint;
    }

    /**
     * The PointF is kept by reference, so later changes to the passed object show through
     * getmCurrentPoint.
     */
    public void setmCurrentPoint(PointF mCurrentPoint) {
        this.mCurrentPoint = mCurrentPoint;
    }
}
