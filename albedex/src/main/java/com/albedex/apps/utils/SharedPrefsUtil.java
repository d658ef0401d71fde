/*
 * Wraps the app's default SharedPreferences with typed put and get overloads; each write opens its
 * own editor and applies it.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用的SharedPreferences读写（默认偏好文件）
 */
public class SharedPrefsUtil {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void putValue(Context context, String key, int value) {
		// apply updates memory at once and writes to disk in the background, so an immediate read
		// sees the new value.
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void putValue(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void putValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/**
	 * Reading a key stored with a different type throws ClassCastException instead of returning
	 * the default.
	 */
	public static int getValue(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static boolean getValue(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static String getValue(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	public static void clear(Context context) {
		// Removes every key in the default preferences file, not only keys written through this
		// class.
		prefs(context).edit().clear().apply();
	}
}
