/*
 * Base class for screens. Subclasses bind views in findViewById and wire listeners and data in
 * initView, and must call both themselves. openActivity and closeActivity wrap startActivity and
 * finish.
 */
package com.dalratec.app.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity 基类。子类自己向 AppManager 登记。
 */
public abstract class BaseActivity extends Activity {

	/** 获取页面控件 */
	protected abstract void findViewById();

	/** 初始化页面 */
	protected abstract void initView();

	protected void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	/**
	 * 打开Activity，pBundle 作为 Intent 的 extras
	 */
	protected void openActivity(Class<?> pClass, Bundle pBundle) {
		Intent intent = new Intent(this, pClass);
		// A null Bundle, which is what the one-argument form passes, starts the activity with no
		// extras.
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}

	protected void closeActivity() {
		finish();
	}
}
