/*
 * Accepts one or more ASCII digits only, so "-1", "" and null fail.
 */
package com.zalvavex.powerplate.unit;

public class StringUtil {

	/** 是否为非空的纯数字串（调用方随后用 Integer.parseInt 解析） */
	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}
}
