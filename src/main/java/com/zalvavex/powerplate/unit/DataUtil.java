/*
 * Rounds a float to one decimal, for example 2.46 becomes 2.5.
 */
package com.zalvavex.powerplate.unit;

public class DataUtil {

	/** 四舍五入到一位小数 */
	public static float getAccurateToFloatOne(float value) {
		return Math.round(value * 10) / 10f;
	}
}
