// Stands in for xUtils 2's LogUtils: logs under the calling class's simple name.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    public static void d(String content) {
        Log.d(tag(), String.valueOf(content));
    }

    public static void e(String content) {
        Log.e(tag(), String.valueOf(content));
    }

    private static String tag() {
        String caller = new Throwable().getStackTrace()[2].getClassName();
        return caller.substring(caller.lastIndexOf('.') + 1);
    }
}
