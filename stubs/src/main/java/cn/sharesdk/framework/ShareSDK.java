// Stands in for ShareSDK's framework entry (a sharing service): the stand-in OnekeyShare needs no set-up, so initSDK does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
