/*
 * Formats and parses dates in the default locale, creating a new SimpleDateFormat on each call so
 * that no formatter is shared between threads. getChatTime(String) parses its text and hands the
 * millisecond value to getChatTime(long), which picks a shorter pattern the closer the time is to
 * now.
 */
package com.dalratec.app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具，日期字符串格式为 yyyy-MM-dd HH:mm:ss
 */
public class DateUtil {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getDate() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date());
	}

	/** 当前时间串，用作文件名 */
	public static String getTime() {
		// Seventeen digits including milliseconds, so two calls in the same millisecond give the
		// same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
	}

	/** yyyy-MM-dd HH:mm:ss 转时间戳，解析失败返回 0 */
	public static long getTimestampByStr(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(date).getTime();
		} catch (ParseException e) {
			// 0 doubles as the marker for text that cannot be parsed.
			return 0;
		}
	}

	/**
	 * 聊天时间：今天 HH:mm，昨天 "昨天 HH:mm"，今年 MM-dd HH:mm，其他 yyyy-MM-dd HH:mm
	 */
	public static String getChatTime(long timestamp) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timestamp);
		String pattern = "yyyy-MM-dd HH:mm";
		if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
			// Day numbers are compared only within the same calendar year: 0 gives HH:mm, 1 the
			// yesterday label, anything else, including later days this year, MM-dd HH:mm. A time
			// from the last day of the previous year, viewed on the first day of this one, gets
			// the full pattern.
			int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
			pattern = days == 0 ? "HH:mm" : days == 1 ? "昨天 HH:mm" : "MM-dd HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(time.getTime());
	}

	/** 同 getChatTime(long)，date 为 yyyy-MM-dd HH:mm:ss；解析不了时原样返回 */
	public static String getChatTime(String date) {
		// null gives an empty string rather than a parse error.
		if (date == null) {
			return "";
		}
		try {
			return getChatTime(new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(date).getTime());
		} catch (ParseException e) {
			return date;
		}
	}
}
