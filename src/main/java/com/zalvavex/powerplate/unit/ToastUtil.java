/*
 * The short and long wrappers route to two showToast overloads, one for a string resource id and
 * one for literal text. Toast.makeText needs a thread with a Looper, so worker threads must post
 * to the main thread first.
 */
package com.zalvavex.powerplate.unit;

import android.content.Context;
import android.widget.Toast;

/** 提示框；context 为空（例如 Fragment 已离开页面）时不显示 */
public class ToastUtil {

	public static void getShortToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}

	public static void getShortToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void getLongToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_LONG);
	}

	public static void getLongToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showToast(Context context, int resId, int duration) {
		if (context != null) {
			Toast.makeText(context, resId, duration).show();
		}
	}

	public static void showToast(Context context, String text, int duration) {
		if (context != null) {
			Toast.makeText(context, text, duration).show();
		}
	}
}
