/*
 * Helpers for form checks, new-message alerts and chat time display. messageHint and hintPlay read
 * the "voice" and "vibration" flags through SharedPrefsUtil, both off by default. The string time
 * helpers parse with Format.parse and fall back to the raw text.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具
 */
public class Tools {

	/**
	 * 输入框为空(去掉首尾空格)时显示错误并获取焦点，返回true
	 */
	public static boolean isEditTextwEmpty(EditText m, String e) {
		// Text made only of whitespace counts as empty.
		if (TextUtils.isEmpty(m.getText().toString().trim())) {
			m.setError(e);
			// The field is made focusable first so that requestFocus can move focus to it.
			m.setFocusable(true);
			m.setFocusableInTouchMode(true);
			m.requestFocus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 新消息提示：按设置播放提示音、震动
	 */
	public static void messageHint(Context context) {
		// Sound and vibration are checked separately, so either, both or neither may run.
		hintPlay(context);
		if (SharedPrefsUtil.getValue(context, "vibration", false)) {
			VibratorUtil.vibrate(context, 500);
		}
	}

	/**
	 * 设置中打开声音时播放系统通知音
	 */
	public static void hintPlay(Context context) {
		if (SharedPrefsUtil.getValue(context, "voice", false)) {
			Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// getRingtone returns null when the default notification sound can't be resolved.
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 聊天时间：今天 HH:mm，昨天 "昨天 HH:mm"，更早 yyyy-MM-dd HH:mm
	 */
	public static String getChatTime(long timeMillis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timeMillis);
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(timeMillis));
		if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
			// Compares day-of-year within one year: today as day 100 and the time as day 99 gives
			// 1, which shows "昨天". Larger gaps, future times and other years fall through to the
			// full date.
			int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				return hm;
			} else if (days == 1) {
				return "昨天 " + hm;
			}
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(timeMillis));
	}

	/**
	 * 服务器时间(毫秒数或yyyy-MM-dd HH:mm:ss)转聊天时间，无法解析时原样返回
	 */
	public static String getChatTime(String time) {
		Date date = Format.parse(time);
		// Null becomes an empty string and unparseable text is shown unchanged; getSimpleDate
		// below follows the same rule.
		return date == null ? (time == null ? "" : time) : getChatTime(date.getTime());
	}

	/**
	 * 只保留日期 yyyy-MM-dd，无法解析时原样返回
	 */
	public static String getSimpleDate(String time) {
		Date date = Format.parse(time);
		return date == null ? (time == null ? "" : time) : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}
}
