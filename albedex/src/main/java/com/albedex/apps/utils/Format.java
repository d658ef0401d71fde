/*
 * Formats prices and server dates for display and draws file-type badges. parse is shared with
 * Tools: it accepts a millisecond count of ten or more digits, or one of three date patterns, and
 * callers show the raw input when it returns null. suffixToBitmap picks a colour from the
 * extension and writes up to four letters of it on a 40dp rounded square.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 价格、日期格式化与文件类型图标
 */
public class Format {

	static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 两位小数，如 12.50
	 */
	public static String priceFormat(double price) {
		// Locale.US keeps the decimal point a dot; 12.5 becomes 12.50 and 3.456 becomes 3.46.
		return String.format(Locale.US, "%.2f", price);
	}

	/**
	 * 服务器日期(yyyy-MM-dd HH:mm:ss或毫秒数)转为 yyyy-MM-dd HH:mm，无法解析时原样返回
	 */
	public static String dateFormat(String date) {
		Date d = parse(date);
		// Null input becomes an empty string, and unparseable text is returned unchanged.
		return d == null ? (date == null ? "" : date) : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(d);
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDate() {
		return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date());
	}

	/**
	 * 解析毫秒数、yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，失败返回null
	 */
	static Date parse(String date) {
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		String s = date.trim();
		// Ten or more digits are read as epoch milliseconds; shorter numbers fall through to the
		// patterns and fail there.
		if (s.matches("\\d{10,}")) {
			return new Date(Long.parseLong(s));
		}
		// The longest pattern comes first because SimpleDateFormat.parse ignores trailing text, so
		// "yyyy-MM-dd" would also accept a full timestamp and drop its time.
		for (String pattern : new String[]{DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
			try {
				return new SimpleDateFormat(pattern, Locale.CHINA).parse(s);
			} catch (ParseException e) {
				// 尝试下一种格式
			}
		}
		return null;
	}

	/**
	 * 文件类型图标：按类型着色的圆角方块，上面写扩展名
	 */
	public static Bitmap suffixToBitmap(Context context, String suffix) {
		// A null suffix becomes an empty label on the fallback colour.
		String type = suffix == null ? "" : suffix.toLowerCase(Locale.US);
		int color;
		if (type.startsWith("doc") || type.equals("wps") || type.equals("txt")) {
			color = 0xFF2B579A;
		} else if (type.startsWith("xls") || type.equals("csv")) {
			color = 0xFF217346;
		} else if (type.startsWith("ppt")) {
			color = 0xFFD24726;
		} else if (type.equals("pdf")) {
			color = 0xFFE53935;
		} else if (type.equals("jpg") || type.equals("jpeg") || type.equals("png") || type.equals("gif")) {
			color = 0xFF8E24AA;
		} else if (type.equals("zip") || type.equals("rar")) {
			color = 0xFF6D4C41;
		} else {
			color = 0xFF757575;
		}
		int size = DimensUtils.dp2Px(context, 40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// The corner radius is one eighth of the side.
		canvas.drawRoundRect(new RectF(0, 0, size, size), size / 8f, size / 8f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		paint.setTextSize(size / 3.5f);
		// At most four letters are drawn: "docx" stays whole and "xlsxx" becomes XLSX.
		String label = type.length() > 4 ? type.substring(0, 4) : type;
		// Shifting the baseline by half of ascent + descent centres the glyphs vertically on the
		// middle line.
		canvas.drawText(label.toUpperCase(Locale.US), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
		return bitmap;
	}
}
