/*
 * Downloads an image on the shared ThreadPool, decodes it and posts the Bitmap to the main thread.
 * A static set of URLs in progress drops any further request for the same URL until the first
 * callback has run, and a dropped call gets no callback.
 */
package com.dalratec.app.common.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.TextView;

import com.dalratec.app.common.SimpleClient;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 聊天图片下载：保存到 savePath，在主线程回调（失败时 bitmap 为 null）。同一地址同时只下载一次。
 */
public class ImageDownloader {
	private static final Set<String> DOWNLOADING = new HashSet<String>();

	public void imageDownload(final String url, final TextView textView, final String savePath,
			Context context, final OnImageDownload download) {
		synchronized (DOWNLOADING) {
			// add returns false when the URL is already in progress; this call then returns with
			// no callback.
			if (!DOWNLOADING.add(url)) {
				return;
			}
		}
		// Built on the context's main looper, so the callback runs on the UI thread.
		final Handler handler = new Handler(context.getMainLooper());
		new ThreadPool().submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (SimpleClient.download(url, new File(savePath), null)) {
						bitmap = BitmapFactory.decodeFile(savePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed download or an undecodable file is deleted, so no broken file remains
				// at savePath.
				if (bitmap == null) {
					new File(savePath).delete();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						// The URL is released on the main thread just before the callback, so a
						// request made inside the callback for the same URL is accepted.
						synchronized (DOWNLOADING) {
							DOWNLOADING.remove(url);
						}
						download.onDownloadSucc(result, url, textView, savePath);
					}
				});
			}
		});
	}
}
