/*
 * Returns the device brand and model straight from android.os.Build.
 */
package com.zalvavex.powerplate.unit;

import android.os.Build;

/** 手机信息，请求里的 platDesc 由品牌和型号组成 */
public class PhoneInfo {

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}
}
