/*
 * Parses server time strings in the device's default time zone and turns them into a relative
 * phrase through DateUtils. Parsing tries the full date-time pattern first and then the date-only
 * pattern.
 */
package com.zalvavex.powerplate.unit;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 服务器时间（yyyy-MM-dd HH:mm:ss）的解析与显示 */
public class TimeUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 解析服务器时间；只有日期（yyyy-MM-dd）也可以，无法解析时返回 null */
	public static Date stringToDate(String time) {
		if (time == null) {
			return null;
		}
		for (String pattern : new String[] { FORMAT, "yyyy-MM-dd" }) {
			try {
				// Locale.US keeps the parsing of digits independent of the device locale. A value
				// with hours and minutes but no seconds fails the first pattern and is read by the
				// second as midnight of that day.
				return new SimpleDateFormat(pattern, Locale.US).parse(time);
			} catch (ParseException e) {
				// 试下一种格式
			}
		}
		return null;
	}

	/**
	 * 距现在多久，例如 "10 seconds ago"、"5 minutes ago"、"2 days ago"，一周以上显示日期；
	 * 文字取自系统的本地化资源。无法解析时原样返回。
	 */
	public static String compareTime(String createDate, Resources res) {
		Date date = stringToDate(createDate);
		if (date == null) {
			return createDate;
		}
		long now = System.currentTimeMillis();
		// Future times are clamped to now, so a server clock ahead of the device shows a zero past
		// span rather than a future one.
		long time = Math.min(date.getTime(), now);
		// SECOND_IN_MILLIS makes seconds the smallest unit shown.
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS).toString();
	}
}
