/*
 * Vibrates the device for the given number of milliseconds through the system vibrator service,
 * and does nothing when that service is unavailable.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动提示（需要VIBRATE权限）
 */
public class VibratorUtil {

	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
