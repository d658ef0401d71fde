// Stand-in for the shop's backend server that both apps call: a small HTTP server on this machine's loopback.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in. Both apps use the same paths on one server: set their setting {@code server.url} to
 * {@code http://127.0.0.1:<port>}. Each start begins with a fresh {@link Store} holding only the shipped catalogue.
 */
public final class Backend {

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;

    private Backend() {
    }

    /** Starts on this loopback port (0 picks a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = new Store();
        final Api api = new Api(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Api.Res res;
                try {
                    res = api.handle(parse(ex));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    res = Api.json(500, Api.err(String.valueOf(e)));
                }
                for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
                ex.getResponseHeaders().set("Content-Type", res.type);
                ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(res.body);
                out.close();
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The port it listens on, or -1 when stopped. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The data of the running (or last) server, for test code. */
    public static synchronized Store store() {
        return store;
    }

    // ---------------------------------------------------------------- request parsing

    static Api.Req parse(HttpExchange ex) throws IOException {
        Api.Req q = new Api.Req();
        q.path = ex.getRequestURI().getPath();
        q.method = ex.getRequestMethod();
        q.host = ex.getRequestHeaders().getFirst("Host");
        if (q.host == null) q.host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        form(ex.getRequestURI().getRawQuery(), q.p);
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) q.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            multipart(body, type, q);
        } else if (body.length > 0 && !"/bugly".equals(q.path) // the crash reporter's binary upload: read, not kept
                && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
            form(new String(body, StandardCharsets.ISO_8859_1), q.p);
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void form(String encoded, Map<String, String> into) throws UnsupportedEncodingException {
        if (encoded == null) return;
        for (String pair : encoded.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body: text fields go to q.p, file parts to q.files. */
    static void multipart(byte[] body, String type, Api.Req q) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        for (int pos = all.indexOf(delim); pos >= 0; ) {
            int start = pos + delim.length(), next = all.indexOf(delim, start);
            if (all.startsWith("--", start) || next < 0) break;
            String part = all.substring(start, next);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0) {
                String headers = part.substring(0, head);
                byte[] data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length())
                        .getBytes(StandardCharsets.ISO_8859_1);
                String name = attr(headers, "name"), file = attr(headers, "filename");
                if (name != null && file != null) {
                    file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
                    q.files.put(name, new Api.Upload(file, data));
                } else if (name != null) {
                    q.p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    /** An attribute of a part's Content-Disposition, decoded as UTF-8, or null. */
    static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }
}
