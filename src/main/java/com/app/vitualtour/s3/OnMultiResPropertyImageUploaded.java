/*
 * Callback through which S3MultiResUploadPropertyImage delivers the uploaded image's public URL.
 */
package com.app.vitualtour.s3;

public interface OnMultiResPropertyImageUploaded {
    void onMultiResPropertyUploaded(String path);
}
