/*
 * Single-method callback that receives the text produced by MultiResLoadTours, empty on failure.
 */
package com.app.vitualtour.async;

public interface OnMultiResToursDownloaded {
   void onMultiResTourDownload(String response);
}
