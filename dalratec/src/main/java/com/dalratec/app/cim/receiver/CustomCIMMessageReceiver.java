/*
 * Turns push events into app behaviour: every connection, network and reply event is passed on to
 * each listener in CIMListenerManager's list, in list order. For an incoming message it first
 * looks at the top activity of the foreground task. If one of the two chat screens is on top and a
 * listener of the matching class is registered, the message goes only to that listener. Otherwise
 * a system notification is posted, unless the message type starts with "9". The inherited context
 * field supplies every system service used here.
 */
package com.dalratec.app.cim.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalratec.app.R;
import com.dalratec.app.activity.AdvisoryActivity;
import com.dalratec.app.activity.ChatActivity;
import com.dalratec.app.cim.client.android.CIMEnventListenerReceiver;
import com.dalratec.app.cim.client.android.CIMListenerManager;
import com.dalratec.app.cim.client.android.OnCIMMessageListener;
import com.dalratec.app.cim.nio.mutual.Message;
import com.dalratec.app.cim.nio.mutual.ReplyBody;
import com.dalratec.app.global.GlobalApplication;

import java.util.List;

/**
 * 
 * @description 接收推送过来信息
 */
public final class CustomCIMMessageReceiver extends CIMEnventListenerReceiver {

	/**
	 * Compared with the top activity's fully qualified class name, so these strings must match the
	 * class names exactly.
	 */
	private static final String ADVISORYACTIVITY_NAME = "com.dalratec.app.activity.AdvisoryActivity";
	private static final String CHATACTIVITY_NAME = "com.dalratec.app.activity.ChatActivity";
	
	/**
	 * Fetched again on every showNotify call rather than once, so it is only valid after the first
	 * notification.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onMessageReceived(Message msg) {
		
		// Only the top task is requested; with no task of the app there is no top activity.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		RunningTaskInfo task = tasks.isEmpty() ? null : tasks.get(0);
		ComponentName cn = task == null ? null : task.topActivity;
		
		// 对应界面在前台时直接交给其监听器处理，不再弹出通知
		if (cn != null && (ADVISORYACTIVITY_NAME.equals(cn.getClassName())
				|| CHATACTIVITY_NAME.equals(cn.getClassName()))) {
			// Stops at the first listener whose class equals the activity class exactly, since a
			// subclass never equals it. If nothing matches, control falls through to the
			// notification. For example, with ChatActivity on top and a message whose odid is 0, a
			// notification is still posted unless an AdvisoryActivity listener is registered.
			for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {
				Log.i(getClass().getSimpleName(),"########################"
						+ CIMListenerManager.getCIMListeners().get(i).getClass()
								.getName() + ".onMessageReceived################");
				// An odid of 0 routes to the advisory screen and any other value to the chat
				// screen; the same split is used in showNotify.
				if (CIMListenerManager.getCIMListeners().get(i).getClass()
						.equals(AdvisoryActivity.class) && msg.getOdid() == 0) {
					CIMListenerManager.getCIMListeners().get(i).onMessageReceived(msg);
					return;
				}
				if (CIMListenerManager.getCIMListeners().get(i).getClass()
						.equals(ChatActivity.class) && msg.getOdid() != 0) {
					CIMListenerManager.getCIMListeners().get(i).onMessageReceived(msg);
					return;
				}
			}
		}
		
		// getType() must not return null here, or startsWith throws; any type beginning with "9"
		// never produces a notification.
		if (!msg.getType().startsWith("9")){
			showNotify(context, msg);
		}
			
	}
	
	@Override
	public void onNetworkChanged(NetworkInfo networkInfo) {
		// The list size is read again on each pass, and every listener gets the same NetworkInfo.
		for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {
			CIMListenerManager.getCIMListeners().get(i).onNetworkChanged(networkInfo);
		}
	}
	
	@Override
	public void onReplyReceived(ReplyBody rb) {
		for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {
			CIMListenerManager.getCIMListeners().get(i).onReplyReceived(rb);
		}
	}
	
	/**
	 * Builds one notification for the message, points its tap action at the screen chosen by odid,
	 * posts it and plays a sound.
	 */
	private void showNotify(Context context,Message msg){
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String text;
		if (msg.getOdid() == 0){
			text = "律金刚:导购咨询中有新的回复";
		}else{
			text = "律金刚:订单中有新的回复";
		}
		
		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(text).setWhen(msg.getTimestamp()).setContentTitle(text).setContentText(msg.getContent()).build();
		// Plain assignment replaces all defaults with lights only; the sound comes from the
		// MediaPlayer call below instead.
		notification.defaults=Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent intent;
		GlobalApplication gApp = ((GlobalApplication)context.getApplicationContext());
		if (msg.getOdid() == 0){
			intent = new Intent(context, AdvisoryActivity.class);
			intent.putExtra("return", "return");
			// Passes 1 on every message, not a running count; the chat branch below does the same.
			gApp.setAdvisoryMsgNum(1);
		}else{
			intent = new Intent(context, ChatActivity.class);
			intent.putExtra("odid", msg.getOdid());
			gApp.setChatMsgNum(1);
		}
		// Request code 1 together with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the newest
		// extras, such as odid, replace those of the previous notification.
		PendingIntent pending = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		notification.contentIntent = pending;

		// The notification id is fixed, so each new notification replaces the one already shown
		// instead of stacking.
		notificationManager.notify(R.drawable.ic_launcher, notification);
		MediaPlayer.create(context, R.raw.classic).start();
	}

	@Override
	public void onConnectionSucceed() {
		for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {
			CIMListenerManager.getCIMListeners().get(i).onConnectionSucceed();
		}
	}
	
	@Override
	public void onConnectionStatus(boolean success) {
		for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {
			CIMListenerManager.getCIMListeners().get(i).onConnectionStatus(success);
		}
	}

	@Override
	public void onConnectionClosed() {
		for (int i = 0; i < CIMListenerManager.getCIMListeners().size(); i++) {
			CIMListenerManager.getCIMListeners().get(i).onConnectionClosed();
		}
	}
	
}
