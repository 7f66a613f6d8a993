/*
 * Realm-persisted line segment keyed by mLineId that joins two points. It holds the two point ids,
 * a colour, floor and property ids, start and end coordinates, and from/to order numbers.
 */
package com.app.vitualtour.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LineBeans extends RealmObject {
    @PrimaryKey
    private String mLineId;
    /**
     * Both endpoints are plain string ids rather than Realm links, so Realm does not check that
     * those points exist and does not remove the line with them.
     */
    private String mFirstPointId;
    private String mSecondPointId;
    private String mLineColor;
    private String mFloorId;
    private String mPropertyId;
    /**
     * These coordinates are stored on the line itself, and nothing in this class ties them to the
     * PointsBean x/y of the endpoints.
     */
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    /**
     * Both order numbers default to 0 when never set.
     */
    private int toOrder;
    private int fromOrder;

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    public String getmFirstPointId() {
        return mFirstPointId;
    }

    public void setmFirstPointId(String mFirstPointId) {
        this.mFirstPointId = mFirstPointId;
    }

    public String getmSecondPointId() {
        return mSecondPointId;
    }

    public void setmSecondPointId(String mSecondPointId) {
        this.mSecondPointId = mSecondPointId;
    }

    public String getmLineColor() {
        return mLineColor;
    }

    public void setmLineColor(String mLineColor) {
        this.mLineColor = mLineColor;
    }

    public int getToOrder() {
        return toOrder;
    }

    public void setToOrder(int toOrder) {
        this.toOrder = toOrder;
    }

    public int getFromOrder() {
        return fromOrder;
    }

    public void setFromOrder(int fromOrder) {
        this.fromOrder = fromOrder;
    }

    public String getmLineId() {
        return mLineId;
    }

    public void setmLineId(String mLineId) {
        this.mLineId = mLineId;
    }

    public String getmFloorId() {
        return mFloorId;
    }

    public void setmFloorId(String mFloorId) {
        this.mFloorId = mFloorId;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public float getStartY() {
        return startY;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public float getEndX() {
        return endX;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public float getEndY() {
        return endY;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }
}
