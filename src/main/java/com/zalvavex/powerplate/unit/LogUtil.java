/*
 * Wraps android.util.Log behind the public static DEBUG switch, which any code can change at run
 * time. The three-argument variants prefix the message with the method name.
 */
package com.zalvavex.powerplate.unit;

import android.util.Log;

/** 可开关的日志：DEBUG 为 false 时什么都不打印 */
public class LogUtil {

	public static boolean DEBUG = true;

	public static void v(String tag, String msg) {
		// String.valueOf logs a null msg as the text "null".
		if (DEBUG) Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String method, String msg) {
		v(tag, join(method, msg));
	}

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String method, String msg) {
		d(tag, join(method, msg));
	}

	public static void i(String tag, String msg) {
		if (DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String method, String msg) {
		i(tag, join(method, msg));
	}

	public static void e(String tag, String msg) {
		if (DEBUG) Log.e(tag, String.valueOf(msg));
	}

	private static String join(String method, String msg) {
		// For example, join("onCreate", "ok") gives "onCreate: ok".
		return method + ": " + msg;
	}
}
