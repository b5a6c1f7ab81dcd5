/*
 * Thin static wrappers over one private SharedPreferences file for string, boolean and int values.
 * Each call looks the file up again by name, and reads return the given default when the key is
 * absent.
 */
package com.zalvavex.powerplate.db;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用设置与当前账号资料的存取（SharedPreferences 文件 "PowerPlate"） */
public class PreferenceUtil {

	private static final String NAME = "PowerPlate";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		// apply() updates the in-memory copy at once, so a following get sees the new value; the
		// disk write happens in the background and reports no failure.
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		// Reading a key that was stored with a different type throws ClassCastException rather
		// than returning the default.
		return prefs(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}
}
