// Stand-in for the apps' CIM push server: a small TCP server on this machine's loopback.
package stubs.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The push stand-in. Protocol, one UTF-8 JSON object per line: the client binds with
 * {"key":"client_bind","account":"..."} and is answered {"key":"client_bind","code":"200"}; after that every pushed
 * message is sent as a line with the Message fields (type, sender, content, file, fileDir, odid, timestamp).
 * One session per account: a second bind of the account sends the older session a type "999" message and closes it.
 * Set the apps' settings cim.host to 127.0.0.1 and cim.port to {@link #port()}.
 */
public final class PushServer {

    /** A pushed message, as the apps' receivers read it. */
    public static class Message {
        public String type, sender, content, file, fileDir;
        public int odid;
        public long timestamp = System.currentTimeMillis();

        public Message(String type, String sender, String content, int odid) {
            this.type = type;
            this.sender = sender;
            this.content = content;
            this.odid = odid;
        }
    }

    private static ServerSocket server;
    private static final Map<String, Socket> sessions = new HashMap<String, Socket>();

    private PushServer() {
    }

    /** Starts on this loopback port (0 picks a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = ss;
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = ss.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        });
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }
        });
        return port();
    }

    public static synchronized void stop() {
        if (server == null) return;
        close(server);
        for (Socket s : sessions.values()) close(s);
        sessions.clear();
        server = null;
    }

    /** The port it listens on, or -1 when stopped. */
    public static synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** Sends the message to the session bound to the account; false if none is bound. */
    public static boolean deliver(String account, Message message) {
        Socket s;
        synchronized (PushServer.class) {
            s = sessions.get(account);
        }
        return s != null && send(s, message);
    }

    /** Waits up to the given time for a session to bind the account; true once one is bound. */
    public static boolean awaitBound(String account, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (PushServer.class) {
            for (long left = millis; !sessions.containsKey(account) && left > 0; left = end - System.currentTimeMillis()) {
                PushServer.class.wait(left);
            }
            return sessions.containsKey(account);
        }
    }

    private static void serve(Socket s) {
        String account = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject sent = JSON.parseObject(line);
                if (sent == null || !"client_bind".equals(sent.getString("key")) || sent.getString("account") == null) continue;
                Socket older;
                synchronized (PushServer.class) {
                    if (account != null) sessions.remove(account, s);
                    account = sent.getString("account");
                    older = sessions.put(account, s);
                    PushServer.class.notifyAll();
                }
                if (older != null && older != s) {
                    send(older, new Message("999", "system", "你的账号已在其他设备登录", 0));
                    close(older);
                }
                JSONObject reply = new JSONObject();
                reply.put("key", "client_bind");
                reply.put("code", "200");
                send(s, reply);
            }
        } catch (IOException | RuntimeException e) {
            // the session ends
        } finally {
            synchronized (PushServer.class) {
                if (account != null) sessions.remove(account, s);
            }
            close(s);
        }
    }

    private static boolean send(Socket s, Object line) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((JSON.toJSONString(line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "push-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
