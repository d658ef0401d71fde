/*
 * Loads a drawable resource and returns it tinted with the given color, or null when the resource
 * gives no drawable.
 */
package com.albedex.apps.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * 底部导航图标着色
 */
public class AHHelper {

	/**
	 * 返回着色后的图标副本，原图标不变
	 */
	public static Drawable getTintDrawable(Context context, int drawableRes, int color) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
		if (drawable == null) {
			return null;
		}
		// mutate() gives this drawable its own state so the tint does not spread to other uses of
		// the same resource; wrap lets DrawableCompat apply the tint on older platform versions.
		drawable = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTint(drawable, color);
		return drawable;
	}
}
