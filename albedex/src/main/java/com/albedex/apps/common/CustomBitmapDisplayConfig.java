/*
 * Lazily builds one shared BitmapDisplayConfig whose loading and load-failed placeholders come
 * from the app's mipmap resources.
 */
package com.albedex.apps.common;

import android.content.Context;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.albedex.apps.R;

// 自定义loading提示
public class CustomBitmapDisplayConfig extends BitmapDisplayConfig{

	private static CustomBitmapDisplayConfig config;
	
	private CustomBitmapDisplayConfig(){
		
	}
	
	public static CustomBitmapDisplayConfig getInstace(Context context){
		
		// Resources are read only on the first call; later calls ignore their context argument and
		// return the cached instance.
		if(config == null){
			config = new CustomBitmapDisplayConfig();
			config.setLoadingDrawable(context.getResources().getDrawable(R.mipmap.loading));
			config.setLoadFailedDrawable(context.getResources().getDrawable(R.mipmap.loading_error));
		}
		return config;
	}
}
