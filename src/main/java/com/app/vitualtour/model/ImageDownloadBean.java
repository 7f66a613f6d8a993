/*
 * Plain holder pairing an image URL string with a property id string; both start null and are set
 * independently.
 */
package com.app.vitualtour.model;

public class ImageDownloadBean {
    String imageURL;
    String propertyId;

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }
}
