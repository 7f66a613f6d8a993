package com.app.vitualtour.hdr;

/** Handles debugging options.
 */
public class MyDebug {
	// controls whether to log to Android log (logcat)
	public static final boolean LOG = false;
}
