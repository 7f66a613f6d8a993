/*
 * Single callback that receives a String path when a property image upload finishes.
 */
package com.app.vitualtour.s3;

public interface OnPropertyImageUploaded {
    void onPropertyUploaded(String path);
}
