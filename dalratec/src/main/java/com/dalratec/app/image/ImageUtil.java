/*
 * Turns an image URL into a Bitmap. A local file that already exists is decoded straight away. On
 * the main thread only the in-memory cache is consulted. Any other thread downloads the image to a
 * file, decodes it and caches the result under its URL.
 */
package com.dalratec.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.LruCache;

import com.dalratec.app.common.SimpleClient;

import java.io.File;

/**
 * 网络图片：下载到本地文件并解码，最近的图片留在内存中。
 * 主线程上不联网，只返回本地文件或内存中已有的图片（没有时为 null）。
 */
public class ImageUtil {
	/**
	 * The default LruCache counts entries, not bytes, so this keeps the 32 most recently used
	 * bitmaps.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32);

	/**
	 * @param localPath 本地保存路径，可为 null（此时存到应用缓存目录）
	 * @param url 图片地址
	 */
	public static Bitmap getImagePath(Context context, String localPath, String url) throws Exception {
		if (localPath != null && new File(localPath).exists()) {
			return BitmapFactory.decodeFile(localPath);
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return CACHE.get(url);
		}
		File file = localPath != null ? new File(localPath)
				: new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
		Bitmap bitmap = null;
		if (SimpleClient.download(url, file, null)) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (bitmap != null) {
			CACHE.put(url, bitmap);
		}
		return bitmap;
	}
}
