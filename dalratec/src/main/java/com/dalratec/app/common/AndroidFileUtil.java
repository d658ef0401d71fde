/*
 * Builds a VIEW intent for a local file, with the MIME type taken from the file extension.
 */
package com.dalratec.app.common;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 按文件类型打开文件
 */
public class AndroidFileUtil {

	public static Intent openFile(String path) {
		// Takes the text after the last dot, e.g. "docs/report.PDF" gives "PDF", looked up as
		// "pdf"; with no dot the whole path is used.
		String ext = path.substring(path.lastIndexOf('.') + 1);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
		return intent;
	}
}
