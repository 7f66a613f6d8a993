/*
 * Realm-persisted point on a floor plan, keyed by mPointId. It holds floor and property ids, an
 * order number, float x/y coordinates, image URL, name, type and colour strings, a selection flag,
 * and stair data linking it to a point and floor elsewhere.
 */
package com.app.vitualtour.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PointsBean extends RealmObject {
    /**
     * Realm primary key; a duplicate id clashes with the stored point on plain insert.
     */
    @PrimaryKey
    private String mPointId;
    private String mFloorId;
    private String mPropertyId;
    /**
     * Defaults to 0 when never set.
     */
    private int mOrderNumber;
    private float x;
    private float y;
    private String mImageURL;
    private String mImageName;
    private String mImageType;
    private String mImageColor;
    /**
     * ismIsSelected and getmIsSelected both read this same field; setmIsSelected is the only
     * writer.
     */
    private boolean mIsSelected;
    private boolean mIsStrair;
    /**
     * Stair links are plain string ids, not Realm links, so they can refer to a point or floor
     * that does not exist.
     */
    private String mStrairPointId;
    private String mConnectedFloorId;
    /**
     * Defaults to false; its accessors are named isMultires and setMultires, without the m prefix
     * the other fields use.
     */
    private boolean isMultires;

    public boolean isMultires() {
        return isMultires;
    }

    public void setMultires(boolean multires) {
        isMultires = multires;
    }

    public String getmConnectedFloorId() {
        return mConnectedFloorId;
    }

    public void setmConnectedFloorId(String mConnectedFloorId) {
        this.mConnectedFloorId = mConnectedFloorId;
    }

    public String getmStrairPointId() {
        return mStrairPointId;
    }

    public void setmStrairPointId(String mStrairPointId) {
        this.mStrairPointId = mStrairPointId;
    }

    public boolean ismIsSelected() {
        return mIsSelected;
    }

    public boolean ismIsStrair() {
        return mIsStrair;
    }

    public void setmIsStrair(boolean mIsStrair) {
        this.mIsStrair = mIsStrair;
    }

    public boolean getmIsSelected() {
        return mIsSelected;
    }

    public void setmIsSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    public int getmOrderNumber() {
        return mOrderNumber;
    }

    public void setmOrderNumber(int mOrderNumber) {
        this.mOrderNumber = mOrderNumber;
    }

    public String getmImageURL() {
        return mImageURL;
    }

    public void setmImageURL(String mImageURL) {
        this.mImageURL = mImageURL;
    }

    public String getmImageName() {
        return mImageName;
    }

    public void setmImageName(String mImageName) {
        this.mImageName = mImageName;
    }

    public String getmImageType() {
        return mImageType;
    }

    public void setmImageType(String mImageType) {
        this.mImageType = mImageType;
    }

    public String getmImageColor() {
        return mImageColor;
    }

    public void setmImageColor(String mImageColor) {
        this.mImageColor = mImageColor;
    }

    public String getmPointId() {
        return mPointId;
    }

    public void setmPointId(String mPointId) {
        this.mPointId = mPointId;
    }

    public String getmFloorId() {
        return mFloorId;
    }

    public void setmFloorId(String mFloorId) {
        this.mFloorId = mFloorId;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
