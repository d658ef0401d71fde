/*
 * Converts dp to pixels.
 */
package com.albedex.apps.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DimensUtils {

	public static int dp2Px(Context context, int dp) {
		// Adding 0.5 rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5, which is 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
