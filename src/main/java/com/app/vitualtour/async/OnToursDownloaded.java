/*
 * Single-method callback that passes one response string to its implementer.
 */
package com.app.vitualtour.async;

public interface OnToursDownloaded {
    void onTourDownload(String response);
}
