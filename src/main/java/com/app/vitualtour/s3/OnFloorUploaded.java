package com.app.vitualtour.s3;

/**
 * Reports whether the floor upload finished.
 */
public interface OnFloorUploaded {
    void OnFloorUploaded(boolean isCompleted);
}
