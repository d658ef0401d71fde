/*
 * Scales chat images; getWidth and getHeight turn an original size into a display size of a
 * quarter, clamped to 60–240.
 */
package com.dalratec.app.common;

import android.graphics.Bitmap;

/**
 * 聊天图片缩放
 */
public class ImageUtil {
	private static final int MIN = 60;
	private static final int MAX = 240;

	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// The last argument turns on filtering for a smoother scaled image.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 显示宽度：原宽的 1/4，限制在 MIN~MAX */
	public static int getWidth(int width) {
		// 1200 gives 240, 160 gives 60, 800 gives 200; each side is clamped on its own, so the
		// aspect ratio can change.
		return Math.max(MIN, Math.min(MAX, width / 4));
	}

	/** 显示高度：原高的 1/4，限制在 MIN~MAX */
	public static int getHeight(int height) {
		return Math.max(MIN, Math.min(MAX, height / 4));
	}
}
