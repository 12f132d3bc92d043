/*
 * Wraps Android logging under one combined tag, so d("Photo", "x") logs with the tag
 * "SocialNetworkFramework - Photo". Debug and warning output depend on the DEBUG constant, while
 * error output is unconditional.
 */
package com.teltario.socialnetwork.utils;

import android.util.Log;

public class LogUtils {
	private static final boolean DEBUG = true;
	private static final boolean SILENT = true;
	// Tags
	private static final String APPLICAION_TAG = "SocialNetworkFramework";

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(APPLICAION_TAG + " - " + tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(APPLICAION_TAG + " - " + tag, msg);
		}
	}

	public static void s(String tag, String msg) {
		if (SILENT) {
		}
	}

	public static void e(String tag, String msg) {
		Log.e(APPLICAION_TAG + " - " + tag, msg);
	}
}
