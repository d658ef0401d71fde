/*
 * Opens a single image file, whose path arrives in the "file" extra, in a zoomable PhotoView
 * behind an up-enabled toolbar. It first reads only the image's dimensions, then picks a
 * power-of-two sample size from the screen size, then decodes the scaled bitmap into the view.
 */
package com.albedex.apps.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.bm.library.PhotoView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.utils.ImageUtils;

import java.io.File;

/**
 * 图片预览
 */
@ContentView(R.layout.activity_image)
public class ImageViewActivity extends BaseActivity {
    @ViewInject(R.id.image_pv)
    private PhotoView mImagePhotoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        initActionBar();
        // A missing extra gives a null path, and the File constructor then throws a
        // NullPointerException.
        String filePath=getIntent().getStringExtra("file");
        File file=new File(filePath);
        LogUtils.e("file name:"+file.getName()+"  file size:"+ Formatter.formatFileSize(this,file.length()));

        mImagePhotoView.enable();
        // 按屏幕尺寸缩小读取，不超过屏幕的两倍
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reading bounds only fills outWidth and outHeight, without allocating pixel memory.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int inSampleSize = 1;
        // The size doubles while halving again would still leave the width or height at least a
        // screen dimension. For example, a 4000x3000 image on a 1080x1920 screen stops at 2,
        // giving 2000x1500. If the bounds cannot be read, outWidth is -1 and the size stays 1.
        while (bounds.outWidth / (inSampleSize * 2) >= metrics.widthPixels || bounds.outHeight / (inSampleSize * 2) >= metrics.heightPixels) {
            inSampleSize *= 2;
        }
        mImagePhotoView.setImageBitmap(BitmapFactory.decodeFile(filePath, ImageUtils.getBitmapOption(inSampleSize)));
    }

    /**
     * 初始化标题栏
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            processed = true;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }
}
