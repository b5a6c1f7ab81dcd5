/*
 * Each method forwards its arguments unchanged, so logging obeys LogUtil.DEBUG and a null context
 * shows no toast.
 */
package com.zalvavex.powerplate.unit;

import android.content.Context;

/** 健康报告页用的日志与提示，转给 LogUtil 和 ToastUtil */
public class HLog {

	public static void i(String tag, String method, String msg) {
		LogUtil.i(tag, method, msg);
	}

	public static void v(String tag, String method, String msg) {
		LogUtil.v(tag, method, msg);
	}

	public static void showToast(Context context, int resId, int duration) {
		ToastUtil.showToast(context, resId, duration);
	}
}
