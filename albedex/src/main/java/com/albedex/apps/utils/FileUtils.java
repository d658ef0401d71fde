/*
 * Builds app-owned directories for pictures and downloads and returns their absolute paths with a
 * trailing separator, so callers can append a file name directly. It also makes timestamp file
 * names and view intents for files.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片和下载文件的存放目录（返回的路径以分隔符结尾）
 */
public class FileUtils {

	private static String getDir(Context context, String type) {
		File dir = context.getExternalFilesDir(type);
		// getExternalFilesDir returns null when external storage is unavailable; an internal
		// folder with the same type name is used instead.
		if (dir == null) {
			dir = new File(context.getFilesDir(), type);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getImagePath(Context context) {
		return getDir(context, Environment.DIRECTORY_PICTURES);
	}

	public static String getFilePath(Context context) {
		return getDir(context, Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * 时间戳，用作文件名
	 */
	public static String getTimestamp() {
		// Digits only, ordered from year down to millisecond, so names sort by time.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
	}

	public static boolean fileExist(Context context, String fileName) {
		return new File(getFilePath(context) + fileName).exists();
	}

	/**
	 * 按扩展名用对应程序打开文件
	 */
	public static Intent openFile(String filePath) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK allows the intent to be started from a non-activity Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), type == null ? "*/*" : type);
		return intent;
	}
}
