// Stands in for the ImageLoader the app added to xUtils 2's bitmap package: shows a url's image in an ImageView, through BitmapUtils.
package com.lidroid.xutils.bitmap;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

public class ImageLoader {
    private final BitmapUtils bitmapUtils;

    public ImageLoader(Context context) {
        bitmapUtils = new BitmapUtils(context);
    }

    public void display(ImageView imageView, String url) {
        bitmapUtils.display(imageView, url);
    }
}
