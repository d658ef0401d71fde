/*
 * Builds ready-to-start view animations: slides measured in multiples of the view's own size, and
 * alpha fades. Each call wraps one new animation in a fresh AnimationSet, gives it the duration in
 * milliseconds, and returns the set. No state is kept between calls.
 */
package com.albedex.apps.common.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * 逻辑说明：动画工具类，用于封装动画效果。
 */
public class AnimaUtils {
	
	/**
	 * 获取位移动画
	 * @param duration 多少毫秒
	 * @param fromYValue
	 * @param toYValue
	 * @return
	 */
	public static AnimationSet getTranslateAnimation(long duration,float fromYValue,float toYValue){
		// Passing true makes the set's interpolator apply to the animation it holds.
		AnimationSet set=new AnimationSet(true);
		// RELATIVE_TO_SELF reads each value as a fraction of the view's own size, so fromYValue
		// 1.0 and toYValue 0 slide the view up by one full height into place. X stays at 0 here.
		TranslateAnimation trans=
				new TranslateAnimation(
					    TranslateAnimation.RELATIVE_TO_SELF, 0F, 
					    TranslateAnimation.RELATIVE_TO_SELF, 0F, 
					    TranslateAnimation.RELATIVE_TO_SELF, fromYValue, 
					    TranslateAnimation.RELATIVE_TO_SELF, toYValue);
		trans.setDuration(duration);
		set.addAnimation(trans);
		return set;
	}
	
	/**
	 * 获取位移动画
	 * @param duration 多少毫秒
	 * @param fromYValue
	 * @param toYValue
	 * @return
	 */
	public static AnimationSet getTranslateAnimationXY(long duration,float fromXValue,float toXValue,float fromYValue,float toYValue){
		// Same as the vertical version, except X also moves. For example, fromXValue -1 to
		// toXValue 0 slides in from one view-width to the left.
		AnimationSet set=new AnimationSet(true);
		TranslateAnimation trans=
				new TranslateAnimation(
					    TranslateAnimation.RELATIVE_TO_SELF, fromXValue, 
					    TranslateAnimation.RELATIVE_TO_SELF, toXValue, 
					    TranslateAnimation.RELATIVE_TO_SELF, fromYValue, 
					    TranslateAnimation.RELATIVE_TO_SELF, toYValue);
		trans.setDuration(duration);
		set.addAnimation(trans);
		return set;
	}
	
	/**
	 * 获取渐变动画
	 * @param duration 多少毫秒
	 * @param fromValue
	 * @param toValue
	 */
	public static AnimationSet getAlphaAnimation(long duration,float fromValue,float toValue){
		AnimationSet set=new AnimationSet(true);
		// Alpha runs from 0 (fully transparent) to 1 (opaque); for example, 0 to 1 fades the view
		// in.
		AlphaAnimation anim=new AlphaAnimation(fromValue, toValue);
		anim.setDuration(duration);
		set.addAnimation(anim);
		return set;
	}

}
