/*
 * Static helpers used across the app: crash reports mailed through UserBiz, a custom-layout toast,
 * dp/px conversion, and status bar height read by reflection. It also checks EditText fields for
 * empty input, reads and logs out the current user, builds external-storage folders on demand,
 * shortens strings and maps file types to icons. getMUserinfo, logout and the path helpers cast
 * the given Context to GlobalApplication, so they need the application context. Failures inside
 * helpers are usually reported through sendException with a null context and then replaced by a
 * fallback value.
 */
package com.dalratec.app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratec.app.R;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.GlobalApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommonTools {
	
	/**
	 * Shared by all sendException calls; the background sender reads this field when its thread
	 * runs, not when the report was built.
	 */
	private static StringBuilder builder;
	public static int IS_UPDATE = 0;
	
	/**
	 * 发送异常信息
	 * @param e 异常信息
	 * @param context 当前Activity
	 * @param isAsyn 是否异步发送
	 */
	public static void sendException(final Exception e , Context context , boolean isAsyn){

		String release = Build.VERSION.RELEASE;//android系统版本号  
		String sdk = Build.VERSION.SDK;//android SDK版本号  
		String model = Build.MODEL;//手机型号  
		String manufacturer = Build.MANUFACTURER;//手机厂商  
		
		// The report is HTML-style text joined with <br/> and <p/>; with a null context the user
		// ID and app version lines are left out.
		try{
			builder = new StringBuilder();
			if (context != null){
				// A null login user makes getAccount throw; the outer catch then prints it and
				// nothing is mailed.
				MUserinfo userinfo = getMUserinfo(context.getApplicationContext());
				builder.append("用户ID：").append(userinfo.getAccount()).append("<br/>");
				builder.append("APP版本：").append(getAppVersionName(context)).append("<br/>");
			}
		
			builder.append("手机版本：").append(release).append("<br/>");
			builder.append("SDK版本：").append(sdk).append("<br/>");
			builder.append("手机型号：").append(model).append("<br/>");
			builder.append("手机厂商：").append(manufacturer).append("<br/>");
			
			builder.append("产生日期：").append(DateUtil.getDate()).append("<p/>");
			builder.append("异常内容：").append(e.getMessage()).append("<br/>");
			builder.append("异常详细：").append(getExceptionAllinformation(e)).append("");
			
			// When true, sending runs on a new thread and its errors are printed there; when
			// false, the caller waits for sendMail and failures reach the catch below.
			if (isAsyn){
				new Thread(new Runnable() {	
					@Override
					public void run() {
						UserBiz biz = new UserBizImpl();
						try {
							biz.sendMail(builder.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}else{
				UserBiz biz = new UserBizImpl();
				biz.sendMail(builder.toString());
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		// The original exception is printed whether or not the report was built and sent.
		e.printStackTrace();
	}
	
	/**
	 * Emits one line per stack frame of ex only, not of its cause, each as a tab, a space, the
	 * frame and CRLF; two frames give "\t a\r\n\t b\r\n", and an empty trace gives "".
	 */
	public static String getExceptionAllinformation(Exception ex) {     
        String sOut = "";    
        StackTraceElement[] trace = ex.getStackTrace();     
        for (StackTraceElement s : trace) {     
            sOut += "\t " + s + "\r\n";     
        }     
        return sOut;     
    }
	
	/**
	 * Returns "" when the package lookup fails or the name is empty. The failure is reported with
	 * a null context, which skips the version line and so keeps sendException from calling back
	 * into this method.
	 */
	private static String getAppVersionName(Context context){    
		String versionName = "";     
		try {         
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.dalratec.app", 0);         
			versionName = packageInfo.versionName;        
			if (TextUtils.isEmpty(versionName)) {
			    versionName = "";
			}     
		} catch (Exception e) {   
			sendException(e, null, true);
		}    
		return versionName;
	}
	
	/**
	 * @param context
	 * @param message 弹出较短的信息
	 */
	public static void showShortToast(Context context , String message){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_toast, null);
        TextView text = (TextView) view.findViewById(R.id.toast_message);
        text.setText(message);
        
        Toast toast = new Toast(context);      
        toast.setDuration(Toast.LENGTH_SHORT);
        // The 200 offset is in raw pixels, so its on-screen distance from the bottom varies with
        // screen density.
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setView(view);
        toast.show();
	}
	
	/**
	 * @param context
	 * @param message 弹出较长的信息
	 */
	public static void showLongToast(Context context , String message){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_toast, null);
        TextView text = (TextView) view.findViewById(R.id.toast_message);
        text.setText(message);
        Toast toast = new Toast(context); 
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setView(view);
        toast.show();
	}
	
	/**
	 * Rounds to the nearest pixel: 11dp at density 1.5 gives 16.5 + 0.5 = 17.0, which becomes 17.
	 */
	public static int dip2px(Context context,float dpValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f); 
	} 
	
	public static int px2dip(Context context,float pxValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		// Rounds to the nearest dp: 30px at density 1.5 gives 20.5, which becomes 20.
		return (int) (pxValue/ scale + 0.5f); 
	} 
	
	public static int getStatusBarHeight(Context context) { 
		int statusBarHeight = 0; 
		try { 
		    // Reads the platform's internal status_bar_height resource ID by reflection; any
		    // failure is reported asynchronously and the method returns 0.
		    Class<?> c = Class.forName("com.android.internal.R$dimen"); 
		    Object obj = c.newInstance(); 
		    java.lang.reflect.Field field = c.getField("status_bar_height"); 
		    int x = Integer.parseInt(field.get(obj).toString()); 
		    statusBarHeight = context.getResources().getDimensionPixelSize(x); 
		} catch (Exception e) { 
			sendException(e, null, true);
		} 
		return statusBarHeight; 
	}
	
	/**
	 * Returns false for empty text after showing msg, marking the field with the error background
	 * and moving focus to it. Any other text, including only spaces, restores the normal
	 * background and returns true.
	 */
	public static boolean changeEditTextToNull(Context context,EditText et,String msg){
		String value = et.getText().toString();
		boolean ty = true;
		if (value == null || "".equals(value)){
			showShortToast(context, msg);
			et.setBackgroundResource(R.drawable.icon_text_error_active);
			et.setFocusable(true);
			et.setFocusableInTouchMode(true);
			et.requestFocus();
			ty = false;
		}else{
			et.setBackgroundResource(R.drawable.icon_login_text);
			et.setFocusable(true);
		}
		return ty;
	}
	
	/**
	 * 获取手机号码
	 * @return
	 */
	public static String getTelephony(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager can return null or an empty string when the SIM does not expose a
		// number.
		return tm.getLine1Number();
	}
	
	/**
	 * 获取登陆的用户
	 * @param context
	 * @return
	 */
	public static MUserinfo getMUserinfo(Context context){
		// Throws ClassCastException unless given the application context, which is why
		// sendException passes getApplicationContext().
		GlobalApplication gapp = (GlobalApplication)context;
		return gapp.getLoginUser();
	}
	
	/**
	 * 退出登录
	 * @param context
	 */
	public static void logout(Context context){
		GlobalApplication gapp = (GlobalApplication)context;
		gapp.logout();
		//清除WebKit中的cookie
		CookieSyncManager.createInstance(context);  
        CookieManager cookieManager = CookieManager.getInstance();  
        cookieManager.removeAllCookie();
	    CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * 获取用户文件存放的根路径 /sdcard/com.dalratec.app/userid
	 * @param context
	 * @return
	 */
	public static String getUserPath(Context context){
		// Creates the directories if they are missing. The result always ends with a separator, as
		// in <external root>/com.dalratec.app/<user id>/.
		GlobalApplication gapp = (GlobalApplication)context;
		StringBuilder builder = new StringBuilder();
		// A user must be logged in; a null login user makes getId() throw here and in every path
		// helper built on this one.
		builder.append(getPath(context)).append(gapp.getLoginUser().getId()).append(File.separator);
		File file = new File(builder.toString());
		if (!file.exists()){
			file.mkdirs();
		}
		return builder.toString();
	}
	
	public static String getPath(Context context){
		// Yields the external storage root plus the package-named folder, ending with a separator;
		// the string is returned whether or not mkdirs succeeds.
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory()).append(File.separator)
				.append("com.dalratec.app").append(File.separator);
		File file = new File(builder.toString());
		if (!file.exists()){
			file.mkdirs();
		}
		return builder.toString();
	}
	
	/**
	 * 获取图片存放根路径 /sdcard/com.dalratec.app/userid/image
	 * @param context
	 * @return
	 */
	public static String getImagePath(Context context){
		StringBuilder builder = new StringBuilder();
		// Each call also walks getUserPath and getPath, so the whole folder chain is created as
		// needed before this subfolder is added.
		builder.append(getUserPath(context)).append("image").append(File.separator);
		File file = new File(builder.toString());
		if (!file.exists()){
			file.mkdirs();
		}
		return builder.toString();
	}
	
	/**
	 * 获取语音存放根路径 /sdcard/com.dalratec.app/userid/voice
	 * @param context
	 * @return
	 */
	public static String getVoicePath(Context context){
		StringBuilder builder = new StringBuilder();
		builder.append(getUserPath(context)).append("voice").append(File.separator);
		File file = new File(builder.toString());
		if (!file.exists()){
			file.mkdirs();
		}
		return builder.toString();
	}
	
	/**
	 * 获取文件存放根路径 /sdcard/com.dalratec.app/userid/file
	 * @param context
	 * @return
	 */
	public static String getFilePath(Context context){
		StringBuilder builder = new StringBuilder();
		builder.append(getUserPath(context)).append("file").append(File.separator);
		File file = new File(builder.toString());
		if (!file.exists()){
			file.mkdirs();
		}
		return builder.toString();
	}
	
	/**
	 * Cuts to index characters and adds "..." only when the value is longer: ("abcdef", 3) gives
	 * "abc...", ("abc", 3) gives "abc". A null value or negative index throws.
	 */
	public static String subString(String value,int index){
		if (value.length() > index){
			StringBuilder builder = new StringBuilder();
			builder.append(value.substring(0, index)).append("...");
			return builder.toString();
		}else{
			return value;
		}
	}

	/**
	 * 根据文件类型获取图标
	 * @param type
	 * @return
	 */
	public static Integer getFileIconByType(String type){
		// The map is rebuilt on every call. Keys are lower-case extensions without a dot, so
		// "PDF", ".pdf" or a null type all fall back to default_file.
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("doc", R.drawable.word);
		map.put("docx", R.drawable.word);
		
		map.put("xls", R.drawable.excel);
		map.put("xlsx", R.drawable.excel);
		
		map.put("pdf", R.drawable.pdf);
		map.put("txt", R.drawable.txt);
		
		map.put("png", R.drawable.picture);
		map.put("jpg", R.drawable.picture);
		map.put("jpeg", R.drawable.picture);
		
		if (map.get(type) == null){
			return R.drawable.default_file;
		}
		
		return map.get(type);
	}
	
}
