package com.albedex.apps.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.albedex.apps.common.GlobalApplication;
import com.albedex.apps.common.ServiceURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片读取、头像与裁剪
 */
public class ImageUtils {

	public static BitmapFactory.Options getBitmapOption(int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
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
		return FileUtils.getImagePath(context) + "head_" + uid + ".png";
	}

	/**
	 * 加载用户头像到GlobalApplication：先用本地文件，再在子线程中从服务器取最新头像并存到本地
	 */
	public static void getUserHead(Context context, final int uid) {
		if (uid == 0) {
			return;
		}
		final String headName = getUserHeadName(context, uid);
		if (new File(headName).exists()) {
			GlobalApplication.getInstance().setmHeadBitmap(BitmapFactory.decodeFile(headName));
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(ServiceURL.USER_HEAD_PORTRAIT + uid).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}
					InputStream in = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						GlobalApplication.getInstance().setmHeadBitmap(bitmap);
						FileOutputStream out = new FileOutputStream(headName);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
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
