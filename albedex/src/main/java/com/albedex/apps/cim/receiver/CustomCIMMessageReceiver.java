/*
 * Routes push events for the app. Connection, network and reply events go to every registered
 * listener. A message goes to the chat or advisory activity in front when it matches; otherwise it
 * goes to home activities and a system notification. The front activity is read from the running
 * task list, and each direct delivery also posts that activity's class name on the default
 * EventBus.
 */
package com.albedex.apps.cim.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.albedex.apps.HomeActivity;
import com.albedex.apps.R;
import com.albedex.apps.activity.AdvisoryActivity;
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.cim.client.android.CIMEnventListenerReceiver;
import com.albedex.apps.cim.client.android.CIMListenerManager;
import com.albedex.apps.cim.client.android.OnCIMMessageListener;
import com.albedex.apps.cim.nio.mutual.Message;
import com.albedex.apps.cim.nio.mutual.ReplyBody;
import com.albedex.apps.utils.Tools;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/***
 * 本系统的CIM消息处理器
 **/
public final class CustomCIMMessageReceiver extends CIMEnventListenerReceiver {
    /**
     * Looked up again each time a notification is shown.
     */
    private NotificationManager notificationManager;// 系统状态通知控制管理器

    // 是否显示系统状态消息通知，默认为TRUE
    private boolean isShowNotify = true;

    public void onMessageReceived(Message message) {
        // 检测当前Activity
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for. With no task, cn is null, so the routing loop is skipped
        // and the message falls through to the home and notification steps.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;

        for (int i = 0; cn != null && i < CIMListenerManager.getCIMListeners().size(); i++) {

            Log.i(this.getClass().getSimpleName(), "########################"
                    + cn.getClassName());

            // Advisory routing needs three things: AdvisoryActivity is on top, this listener's
            // exact class is AdvisoryActivity (subclasses do not match), and the message order id
            // is 0.
            if (cn.getClassName().equals("com.albedex.apps.activity.AdvisoryActivity")
                    && CIMListenerManager.getCIMListeners().get(i).getClass()
                    .equals(AdvisoryActivity.class) && message.getOdid() == 0) {
                CIMListenerManager.getCIMListeners().get(i)
                        .onMessageReceived(message);
                // This is a field, so the false stays set on this receiver instance for later
                // messages it handles.
                isShowNotify = false;

                // 通知订单页面更新数据
                EventBus.getDefault().post("com.albedex.apps.activity.AdvisoryActivity");
                // Returning here skips the home refresh and the notification for this message.
                return;
            }
            // Chat routing needs ChatActivity on top and as this exact listener class. It also
            // needs a nonzero order id equal to that activity's odid extra, or type 999, which
            // reaches any open chat. For example, odid 12 reaches a chat opened with odid 12 but
            // not one opened with 7.
            if (cn.getClassName().equals("com.albedex.apps.activity.ChatActivity")
                    && CIMListenerManager.getCIMListeners().get(i).getClass()
                    .equals(ChatActivity.class) && ((message.getOdid() != 0 && message.getOdid() == ((ChatActivity) CIMListenerManager
                    .getCIMListeners().get(i)).getIntent().getIntExtra("odid", 0)) || message.getType().equals("999"))) {
                CIMListenerManager.getCIMListeners().get(i)
                        .onMessageReceived(message);
                isShowNotify = false;

                // 通知订单页面更新数据
                EventBus.getDefault().post("com.albedex.apps.activity.ChatActivity");

                return;
            }
        }

        // 转办时刷新
        for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {

            // Every HomeActivity entry gets the message, including repeated registrations, and
            // this does not stop the notification step.
            if (CIMListenerManager.getCIMListeners().get(i).getClass()
                    .equals(HomeActivity.class)) {
                CIMListenerManager.getCIMListeners().get(i)
                        .onMessageReceived(message);
            }
        }

        // 显示系统通知
        if (isShowNotify) {
            // The flag starts true and is cleared only by a direct delivery above.
            showNotify(context, message);
        }

        // 特殊消息处理(收到这段代码内消息后执行特殊操作)
        if (message.getType().startsWith("9")) {

        }
    }

    public void onNetworkChanged(NetworkInfo info) {
        // These fan-out helpers walk the live static list by index, in registration order.
        for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++)
            CIMListenerManager.getCIMListeners().get(i)
                    .onNetworkChanged(info);
    }

    public void onReplyReceived(ReplyBody reply) {
        for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++)
            CIMListenerManager.getCIMListeners().get(i)
                    .onReplyReceived(reply);
    }

    /**
     * 显示 自定义状态通知
     *
     * @param context     应用程序上下文
     * @param message     消息对象
     **/
    private void showNotify(Context context, Message message) {
        // 获取系统状态通知服务
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationMsg = "";
        // Order id 0 selects the advisory wording and tap target, and any other id selects the
        // order chat; the same test is made again for the tap intent below.
        if (message.getOdid() == 0) {
            notificationMsg = "导购咨询中有新的回复";
        }else {
            notificationMsg = "产品办理中有新的回复";
        }


        // Android 8起通知须属于一个渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so calling this on
            // every notification leaves one channel.
            notificationManager.createNotificationChannel(new NotificationChannel("chat", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // 创建一个状态通知（图标、概要、时间）
        Notification notification = new NotificationCompat.Builder(context, "chat").setSmallIcon(R.mipmap.ic_launcher).setTicker(notificationMsg)
                .setWhen(message.getTimestamp()).setContentTitle(notificationMsg).setContentText(message.getContent()).build();

        // 设置这个标志当用户单击面板就可以让通知将自动取消
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // Assigning defaults replaces what the builder set and leaves only the lights default;
        // auto-cancel is ORed in so existing flags stay.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // 通知详细信息的标题、文本、和意图
        Intent notificationIntent;
        if (message.getOdid() == 0) {
            notificationIntent = new Intent(context,
                    AdvisoryActivity.class);
            notificationIntent.putExtra("return", "return");
            notificationIntent.putExtra("refresh", "refresh");
        } else {
            notificationIntent = new Intent(context, ChatActivity.class);
            // This is the same odid extra compared during chat routing above, so a tap opens the
            // chat for this order.
            notificationIntent.putExtra("odid", message.getOdid());
            notificationIntent.putExtra("refresh", "refresh");
        }
        // 设置通知的"详细信息"Activity
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent, so the newest extras
        // replace earlier ones. notify uses the launcher icon id as the notification id, so each
        // new notification replaces the previous one. FLAG_IMMUTABLE satisfies the mutability flag
        // that Android 12 requires.
        notification.contentIntent = contentIntent;

        // 将通知发布到状态栏
        notificationManager.notify(R.mipmap.ic_launcher, notification);


        //播放提示音
        Tools.hintPlay(context);
    }

    public void onConnectionSucceed() {
        for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++)
            CIMListenerManager.getCIMListeners().get(i)
                    .onConnectionSucceed();
    }

    public void onConnectionStatus(boolean closed) {
        // closed is passed on as received; a missing extra has already become true in the base
        // receiver.
        for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++)
            CIMListenerManager.getCIMListeners().get(i)
                    .onConnectionStatus(closed);
    }

    public void onConnectionClosed() {

        for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++)
            CIMListenerManager.getCIMListeners().get(i)
                    .onConnectionClosed();
    }
}
