/*
 * Callback that hands back a downloaded bitmap, its URL, a TextView and a tag.
 */
package com.dalratec.app.common.thread;

import android.graphics.Bitmap;
import android.widget.TextView;

public interface OnImageDownload {
    public void onDownloadSucc(Bitmap result, String url, TextView viewById,
            String tag);

}
