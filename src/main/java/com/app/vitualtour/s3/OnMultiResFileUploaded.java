/*
 * Callback through which the HTML and JSON uploaders pass the uploaded file's public URL.
 */
package com.app.vitualtour.s3;

public interface OnMultiResFileUploaded {
    void onMultiResFileUpload(String path);
}
