/*
 * Shows a short or long toast with the given text; it must be called on a thread with a Looper.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示
 */
public class T {

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
