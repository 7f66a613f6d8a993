/*
 * Single callback that receives a String path once a file upload finishes.
 */
package com.app.vitualtour.s3;

public interface OnFileUploaded {
    void onFileUpload(String path);
}
