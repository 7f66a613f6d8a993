/*
 * Single no-argument callback fired when image conversion completes.
 */
package com.app.vitualtour.s3;

public interface OnConversionCompleted {
    void onImageConversionCompleted();
}
