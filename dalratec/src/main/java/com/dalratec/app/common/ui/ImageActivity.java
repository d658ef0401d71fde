/*
 * Full-screen viewer for one image file whose path arrives in the "path" extra. It reads only the
 * image bounds first, picks an integer sample size from the screen size, then decodes the reduced
 * bitmap into a DragImageView. After layout, it tells that view the screen width and the height
 * below the status bar. Tapping the image or the back button closes the screen.
 */
package com.dalratec.app.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;

import com.dalratec.app.R;
import com.dalratec.app.global.AppManager;

public class ImageActivity extends Activity {

	private DragImageView imageView;
	private ViewTreeObserver viewTreeObserver;
	private Button btnBack;

	/**
	 * Status bar height, measured once after the first layout; 0 means not yet measured.
	 */
	private int state_height;

	// 代表屏幕的宽高
	private int windowWidth = 0;
	private int windowHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blend_dialog_image_layout);
		AppManager.getInstance().addActivity(this);
		imageView = (DragImageView) findViewById(R.id.blend_dialog_image);
		btnBack = (Button) findViewById(R.id.blend_dialog_image_btn_back);

		// 获取屏幕宽高
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowWidth = wm.getDefaultDisplay().getWidth();
		windowHeight = wm.getDefaultDisplay().getHeight();

		// 获取传过来的图片路径
		String imagePath = getIntent().getStringExtra("path");

		BitmapFactory.Options options = new BitmapFactory.Options();
		// 先禁止加载位图，只读原图片的边框参数
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight, so
		// no pixel memory is used.
		BitmapFactory.decodeFile(imagePath, options);

		// 图片原始大小
		int h = options.outHeight;
		int w = options.outWidth;

		// Integer ratios of image size to screen size. For example, 3000x4000 on 1080x1920 gives 2
		// and 2. The larger ratio is used when both are at least 1 (either, when they are equal).
		// Otherwise the sample size is 1, and an image smaller than the screen gives a ratio of 0.
		int widthRatio = w / windowWidth;
		int heightRatio = h / windowHeight;
		// 调正图片显示比例
		if (widthRatio >= heightRatio && heightRatio >= 1) {
			widthRatio = widthRatio;
		} else if (heightRatio > widthRatio && widthRatio >= 1) {
			widthRatio = heightRatio;
		} else {
			widthRatio = 1;
		}
		// Must be reset before the real decode, or the second call would also return only bounds
		// and a null bitmap.
		options.inJustDecodeBounds = false;
		// For the 3000x4000 example the sample size is 2, giving a bitmap of about 1500x2000.
		options.inSampleSize = widthRatio;

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		imageView.setImageBitmap(bitmap);
		imageView.setmActivity(this);
		viewTreeObserver = imageView.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// The listener fires on every layout pass; this guard limits the
						// measurement to the first pass that reports a nonzero top.
						if (state_height == 0) {
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;
							// For example, a 1920-pixel screen with a 72-pixel status bar gives
							// the view a height of 1848.
							imageView.setScreen_H(windowHeight - state_height);
							imageView.setScreen_W(windowWidth);
						}
					}
				});
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getInstance().killActivity(ImageActivity.class);
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageActivity.this.finish();
				// Called right after finish() so these animations apply to this screen's exit.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

}
