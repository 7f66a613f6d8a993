/*
 * Callback that MultiResImageS3Uploader fires with true once no pending images remain.
 */
package com.app.vitualtour.s3;

public interface OnTaskCompleted {
    void onTaskCompleted(boolean complete);
}
