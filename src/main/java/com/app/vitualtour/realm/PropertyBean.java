/*
 * Realm-persisted property record keyed by mPropertyId, holding a name, an address, a floor count,
 * latitude and longitude, an image string and a paid flag.
 */
package com.app.vitualtour.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * Also implements Serializable, so the bean can go through Java serialization alongside Realm
 * storage.
 */
public class PropertyBean extends RealmObject implements Serializable {
    /**
     * The fields have no access modifier, so classes in this package can read and write them
     * directly as well as through the accessors.
     */
    @PrimaryKey
    String mPropertyId;
    String mName;
    String mAddress;
    /**
     * Numeric fields default to zero and isPaid to false until set.
     */
    int mNumFloor;
    double mlatitude;
    double mlongitude;
    String mImage;
    boolean isPaid;

    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmAddress() {
        return mAddress;
    }

    public void setmAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public int getmNumFloor() {
        return mNumFloor;
    }

    public void setmNumFloor(int mNumFloor) {
        this.mNumFloor = mNumFloor;
    }

    public double getMlatitude() {
        return mlatitude;
    }

    public void setMlatitude(double mlatitude) {
        this.mlatitude = mlatitude;
    }

    public double getMlongitude() {
        return mlongitude;
    }

    public void setMlongitude(double mlongitude) {
        this.mlongitude = mlongitude;
    }

    public String getmImage() {
        return mImage;
    }

    public void setmImage(String mImage) {
        this.mImage = mImage;
    }
}
