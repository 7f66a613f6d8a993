/*
 * Realm-persisted record that ties one image, keyed by mImageId, to a property id, along with
 * folder, sub-folder and image names and a status string. RealmController looks these rows up by
 * mPropertyId and by a status of "offline" to fetch and count the images of a property still
 * waiting for upload.
 */
package com.app.vitualtour.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PropertyImages extends RealmObject {
    @PrimaryKey
    String mImageId;
    String mPropertyId;

    public String getmImageId() {
        return mImageId;
    }

    public void setmImageId(String mImageId) {
        this.mImageId = mImageId;
    }

    public String getmPropertyId() {
        return mPropertyId;
    }

    public void setmPropertyId(String mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    public String getmFolderName() {
        return mFolderName;
    }

    public void setmFolderName(String mFolderName) {
        this.mFolderName = mFolderName;
    }

    public String getmSubFolderName() {
        return mSubFolderName;
    }

    public void setmSubFolderName(String mSubFolderName) {
        this.mSubFolderName = mSubFolderName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    String mFolderName;
    String mSubFolderName;
    String imageName;
    /**
     * RealmController queries this field by the lowercase name "status", so renaming it breaks
     * those lookups.
     */
    String status;



    public PropertyImages()
    {

    }
}
