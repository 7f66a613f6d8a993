/*
 * Realm-persisted floor record keyed by mId, owning lists of PointsBean and LineBeans along with a
 * floor image, an online image, an order number and a property id.
 */
package com.app.vitualtour.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class FloorBean extends RealmObject {

    /**
     * As a Realm primary key, inserting a second floor with the same id fails unless an
     * update-style copy is used.
     */
    @PrimaryKey
    private String mId;
    private String mName;
    private String mFloorImage;
    private String mOnlineImage;
    /**
     * Defaults to 0 when never set.
     */
    private int order;
    private String mPropertyId;
    /**
     * Once the object is managed, these lists are live Realm collections, and changing them needs
     * a write transaction.
     */
    private RealmList<PointsBean> mListPoint;
    private RealmList<LineBeans> mListLines;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getmOnlineImage() {
        return mOnlineImage;
    }

    public void setmOnlineImage(String mOnlineImage) {
        this.mOnlineImage = mOnlineImage;
    }

    public RealmList<LineBeans> getmListLines() {
        return mListLines;
    }

    public void setmListLines(RealmList<LineBeans> mListLines) {
        this.mListLines = mListLines;
    }

    public String getmFloorImage() {
        return mFloorImage;
    }

    public void setmFloorImage(String mFloorImage) {
        this.mFloorImage = mFloorImage;
    }

    /**
     * Returns the RealmList field typed as List, so callers lose RealmList-specific methods unless
     * they cast.
     */
    public List<PointsBean> getmListPoint() {
        return mListPoint;
    }

    public void setmListPoint(RealmList<PointsBean> mListPoint) {
        this.mListPoint = mListPoint;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }
}
