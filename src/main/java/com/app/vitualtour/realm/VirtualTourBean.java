/*
 * Realm-persisted panorama point keyed by mPointId, holding its plan position and offsets, pitch
 * and yaw values with radian counterparts, image name, URL or Base64 data, upload status and its
 * floor, property and stair links. RealmController reads these rows by field name: filtered by
 * mPropertyId and mFloorId, sorted by Angle, with Distance taken as a maximum. Status "offline"
 * marks points pending upload, and isMultires false marks the points that getImageNotMultires and
 * getPendingMultiresImages pick up.
 */
package com.app.vitualtour.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class VirtualTourBean extends RealmObject {
    /**
     * Realm rejects a second object with the same mPointId unless it is written with an
     * insert-or-update call; checkVirtualTourexist looks points up by this key.
     */
    @PrimaryKey
    private String mPointId;

    private float mRotateCount;
    private float PitchRadians;
    private float YawRadians;
    /**
     * Queried by the literal name "isMultires"; false marks a point returned by
     * getImageNotMultires and counted by getPendingMultiresImages.
     */
    private boolean isMultires;

    private int mGlobalOrder;
    private float x;
    private float y;

    private String mImageURL;
    private String mImageName;
    private float OffsetX;
    private float OffsetY;
    private float Pitch;
    /**
     * getMaxDistance takes the maximum of this field across a property, yielding 0 when the
     * property has no points.
     */
    private float Distance;
    /**
     * Sort key for the point lists RealmController returns per floor and per property.
     */
    private float Angle;
    private float Yaw;

    /**
     * RealmController queries the capitalised name; the value "offline" marks a point still
     * pending upload.
     */
    private String Status;
    private String mColor;


    private String mStrairPointId;
    private String mFloorId;
    private String mConnectedFloorId;


    /**
     * Together with mFloorId, selects the floor's stair points in getAllPointofFloorGlob.
     */
    private boolean mIsStrair;

    public String getmBase64Image() {
        return mBase64Image;
    }

    public void setmBase64Image(String mBase64Image) {
        this.mBase64Image = mBase64Image;
    }

    /**
     * Image content stored as a Base64 string inside the persisted row itself.
     */
    private String mBase64Image;

    /**
     * Getter and setter drop the field's "is" prefix, but queries must still use the field name
     * "isMultires".
     */
    public boolean isMultires() {

        return isMultires;
    }

    public void setMultires(boolean multires) {
        isMultires = multires;
    }

    public int getmGlobalOrder() {
        return mGlobalOrder;
    }

    public void setmGlobalOrder(int mGlobalOrder) {
        this.mGlobalOrder = mGlobalOrder;
    }

    public String getmColor() {
        return mColor;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }



    public String getmConnectedFloorId() {
        return mConnectedFloorId;
    }

    public void setmConnectedFloorId(String mConnectedFloorId) {
        this.mConnectedFloorId = mConnectedFloorId;
    }



    public String getmFloorId() {
        return mFloorId;
    }

    public void setmFloorId(String mFloorId) {
        this.mFloorId = mFloorId;
    }



    public boolean ismIsStrair() {
        return mIsStrair;
    }

    public void setmIsStrair(boolean mIsStrair) {
        this.mIsStrair = mIsStrair;
    }

    public String getmStrairPointId() {
        return mStrairPointId;
    }

    public void setmStrairPointId(String mStrairPointId) {
        this.mStrairPointId = mStrairPointId;
    }

    public float getmRotateCount() {
        return mRotateCount;
    }

    public void setmRotateCount(float mRotateCount) {
        this.mRotateCount = mRotateCount;
    }

    public float getPitchRadians() {
        return PitchRadians;
    }

    public void setPitchRadians(float pitchRadians) {
        PitchRadians = pitchRadians;
    }

    public float getYawRadians() {
        return YawRadians;
    }

    public void setYawRadians(float yawRadians) {
        YawRadians = yawRadians;
    }

    public String getmPointId() {
        return mPointId;
    }

    public void setmPointId(String mPointId) {
        this.mPointId = mPointId;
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

    public float getOffsetX() {
        return OffsetX;
    }

    public void setOffsetX(float offsetX) {
        OffsetX = offsetX;
    }

    public float getOffsetY() {
        return OffsetY;
    }

    public void setOffsetY(float offsetY) {
        OffsetY = offsetY;
    }

    public float getPitch() {
        return Pitch;
    }

    public void setPitch(float pitch) {
        Pitch = pitch;
    }

    public float getDistance() {
        return Distance;
    }

    public void setDistance(float distance) {
        Distance = distance;
    }

    public float getAngle() {
        return Angle;
    }

    public void setAngle(float angle) {
        Angle = angle;
    }

    public float getYaw() {
        return Yaw;
    }

    public void setYaw(float yaw) {
        Yaw = yaw;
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

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public RealmList<String> getMlistLink() {
        return mlistLink;
    }

    public void setMlistLink(RealmList<String> mlistLink) {
        this.mlistLink = mlistLink;
    }

    /**
     * Plain strings; Realm requires RealmList for this persisted list field.
     */
    private RealmList<String> mlistLink;

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    /**
     * Filter key for the per-property lookups in RealmController.
     */
    private String mPropertyId;


    public VirtualTourBean()
    {

    }
}
