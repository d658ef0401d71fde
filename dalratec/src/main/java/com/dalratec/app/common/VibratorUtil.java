/*
 * Vibrates for the given milliseconds through the system vibrator; nothing happens when no
 * vibrator service is returned.
 */
package com.dalratec.app.common;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动
 */
public class VibratorUtil {

	public static void vibrate(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) {
			vib.vibrate(milliseconds);
		}
	}
}
