/*
 * Keeps at most one push connection in static state. init stores a new Socket and the account,
 * then a background thread connects, writes one bind line and turns each line the server sends
 * into a broadcast limited to this app, until the stream ends or fails. stop closes the stored
 * socket, which makes that thread's blocking read throw and end its loop. init and stop are
 * synchronized on the class; connect runs outside that lock and only uses the socket it was
 * handed.
 */
package com.dalratec.app.cim.client.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalratec.app.cim.nio.constant.CIMConstant;
import com.dalratec.app.cim.nio.mutual.Message;
import com.dalratec.app.cim.nio.mutual.ReplyBody;
import com.dalratec.app.cim.nio.mutual.SentBody;
import com.dalratec.app.global.ServicesAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 推送连接管理: 在后台线程连接CIM服务器并绑定账号, 收到的内容以广播交给 CIMEnventListenerReceiver。
 * 每行一个JSON: 绑定 {"key":"client_bind","account":...}, 回复 {"key":..,"code":..}, 消息为 Message 的各字段
 */
public class CIMPushManager {

	/**
	 * Socket of the current connection, or null after stop; init replaces it before its thread
	 * starts connecting.
	 */
	private static Socket socket;
	private static String account;

	/** 连接并绑定账号, 该账号已连接时不再重连 */
	public static synchronized void init(Context context, final String account) {
		// An open socket for the same account returns early. A new Socket is not closed even
		// before connect finishes, so a pending connection also counts as live.
		if (socket != null && !socket.isClosed() && account.equals(CIMPushManager.account)) {
			return;
		}
		// Closing the previous socket ends that thread's read loop, and that thread then sends its
		// own closed or status broadcast.
		stop(context);
		// The thread keeps only the application context, so an Activity passed in is not held for
		// the life of the connection.
		final Context app = context.getApplicationContext();
		final Socket s = new Socket();
		// Stored before the thread starts, so a stop during the 10 s connect closes this socket
		// and aborts the connect.
		socket = s;
		CIMPushManager.account = account;
		new Thread("cim-push") {
			@Override
			public void run() {
				connect(app, s, account);
			}
		}.start();
	}

	/** 断开连接 */
	public static synchronized void stop(Context context) {
		if (socket != null) {
			close(socket);
			socket = null;
		}
	}

	private static void connect(Context context, Socket s, String account) {
		boolean connected = false;
		try {
			s.connect(new InetSocketAddress(ServicesAPI.CIM_SERVER_HOST, ServicesAPI.CIM_SERVER_PORT), 10000);
			// Decides the final broadcast: a failure before this point sends CONNECTION_STATUS
			// with success false; any end after it sends CONNECTION_CLOSED.
			connected = true;
			OutputStream out = s.getOutputStream();
			out.write((JSON.toJSONString(new SentBody(CIMConstant.RequestKey.CLIENT_BIND, account)) + "\n").getBytes("UTF-8"));
			out.flush();
			send(context, new Intent(CIMConstant.IntentAction.ACTION_CONNECTION_SUCCESS));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// readLine returns null when the server closes the stream; a closed socket or a line
			// that is not JSON throws into the catch. Both paths reach close and the final
			// broadcast.
			for (String line; (line = in.readLine()) != null; ) {
				// A line with a "type" key becomes a Message, any other a ReplyBody.
				// SupportNonPublicField lets fastjson fill the private fields, which have no
				// setters.
				if (JSON.parseObject(line).containsKey("type")) {
					send(context, new Intent(CIMConstant.IntentAction.ACTION_MESSAGE_RECEIVED)
							.putExtra("message", JSON.parseObject(line, Message.class, Feature.SupportNonPublicField)));
				} else {
					send(context, new Intent(CIMConstant.IntentAction.ACTION_REPLY_RECEIVED)
							.putExtra("replyBody", JSON.parseObject(line, ReplyBody.class, Feature.SupportNonPublicField)));
				}
			}
		} catch (Exception e) {
			Log.i(CIMPushManager.class.getSimpleName(), "connection ended: " + e);
		}
		close(s);
		send(context, connected ? new Intent(CIMConstant.IntentAction.ACTION_CONNECTION_CLOSED)
				: new Intent(CIMConstant.IntentAction.ACTION_CONNECTION_STATUS).putExtra("success", false));
	}

	private static void send(Context context, Intent intent) {
		// setPackage restricts delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Errors on close are ignored because the connection is over either way; closing an already
	 * closed socket is harmless.
	 */
	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
