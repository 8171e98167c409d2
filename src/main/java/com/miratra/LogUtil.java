/*
 * Sends debug messages to Android's log, all under one fixed tag.
 */
package com.miratra;

import android.util.Log;

public class LogUtil {
	static String logTag = "miratra";

	public static void log(String msg) {
		Log.d(logTag, msg);
	}
}
