/*
 * Reads images, manages the user's avatar file and builds a crop intent. getUserHead first shows
 * the cached avatar from the pictures folder. It then downloads the server copy over the same file
 * and replaces the bitmap held by GlobalApplication if the new file decodes.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.albedex.apps.common.GlobalApplication;
import com.albedex.apps.common.ServiceURL;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

/**
 * 图片读取、头像与裁剪
 */
public class ImageUtils {

	public static BitmapFactory.Options getBitmapOption(int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 halves width and height: a 4000x3000 photo decodes at 2000x1500, a
		// quarter of the pixels.
		options.inSampleSize = inSampleSize;
		return options;
	}

	/**
	 * 读取图片，缩小为1/2
	 */
	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path, getBitmapOption(2));
	}

	/**
	 * 用户头像文件路径
	 */
	public static String getUserHeadName(Context context, int uid) {
		// FileUtils.getImagePath creates the folder if needed; uid 12 gives head_12.png inside it.
		return FileUtils.getImagePath(context) + "head_" + uid + ".png";
	}

	/**
	 * 加载用户头像到GlobalApplication：先用本地文件，再从服务器下载最新头像到本地
	 */
	public static void getUserHead(Context context, int uid) {
		// uid 0 is skipped, with nothing loaded or downloaded.
		if (uid == 0) {
			return;
		}
		final GlobalApplication application = (GlobalApplication) context.getApplicationContext();
		String headName = getUserHeadName(context, uid);
		if (new File(headName).exists()) {
			// The cached file is shown at once; the download below may replace it.
			application.setmHeadBitmap(BitmapFactory.decodeFile(headName));
		}
		// The download target is the cache path itself, so a successful download overwrites the
		// cached avatar.
		new HttpUtils().download(ServiceURL.USER_HEAD_PORTRAIT + uid, headName, null, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Bitmap bitmap = BitmapFactory.decodeFile(responseInfo.result.getPath());
				// A file that doesn't decode leaves the previous bitmap in place.
				if (bitmap != null) {
					application.setmHeadBitmap(bitmap);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e(msg);
			}
		});
	}

	/**
	 * 系统裁剪：1:1，150x150，结果Bitmap在返回Intent的"data"中
	 */
	public static Intent startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		return intent;
	}
}
