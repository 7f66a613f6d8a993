/*
 * Realm-persisted tour keyed by mTourId that belongs to one property and holds a RealmList of
 * FloorBean objects.
 */
package com.app.vitualtour.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class TourBean extends RealmObject {
    @PrimaryKey
    private String mTourId;

    public String getmTourId() {
        return mTourId;
    }

    public void setmTourId(String mTourId) {
        this.mTourId = mTourId;
    }

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    /**
     * Exposes the RealmList field as List; the setter takes only a RealmList, which Realm requires
     * for a persisted list field.
     */
    public List<FloorBean> getMlistFloor() {
        return mlistFloor;
    }

    public void setMlistFloor(RealmList<FloorBean> mlistFloor) {
        this.mlistFloor = mlistFloor;
    }

    private String mPropertyId;

    private RealmList<FloorBean> mlistFloor;


    public TourBean()
    {

    }
}
