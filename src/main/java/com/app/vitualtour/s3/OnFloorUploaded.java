package com.app.vitualtour.s3;

/**
 * Reports that the floor images are uploaded, and whether for the multires tour.
 */
public interface OnFloorUploaded {
    void onFloorUploaded(boolean isMultires);
}
