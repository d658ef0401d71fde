// Stands in for xUtils 2's HttpUtils: GET/POST and downloads through a DefaultHttpClient, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpUtils {
    /**
     * Requests run on an unbounded cached pool, so any number run at once; xUtils queues them on a
     * small pool, three threads by default.
     */
    private static final Executor POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "HttpUtils");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DefaultHttpClient httpClient;

    public HttpUtils() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void configCookieStore(CookieStore cookieStore) {
        httpClient.setCookieStore(cookieStore);
    }

    /** No GET cache is kept: every request goes to the server. */
    public void configCurrentHttpCacheExpiry(long expiry) {
    }

    public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
        send(method, url, null, callBack);
    }

    public void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
        execute(method, url, params, null, callBack);
    }

    /** A GET whose body is written to target; onSuccess receives that file. */
    public void download(String url, String target, RequestParams params, RequestCallBack<File> callBack) {
        execute(HttpMethod.GET, url, params, new File(target), callBack);
    }

    @SuppressWarnings("unchecked")
    private <T> void execute(final HttpMethod method, final String url, final RequestParams params, final File target,
                             final RequestCallBack<T> callBack) {
        main.post(callBack::onStart);
        POOL.execute(() -> {
            try {
                String uri = params == null ? url : params.appendQuery(url);
                HttpRequestBase request;
                if (method == HttpMethod.POST) {
                    HttpPost post = new HttpPost(uri);
                    post.setEntity(params == null ? null : params.getEntity());
                    request = post;
                } else {
                    request = new HttpGet(uri);
                }
                HttpResponse response = httpClient.execute(request);
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (status >= 300) {
                    if (entity != null) {
                        entity.consumeContent();
                    }
                    String reason = status + " " + response.getStatusLine().getReasonPhrase();
                    main.post(() -> callBack.onFailure(new HttpException(reason), reason));
                    return;
                }
                Object result;
                // No progress is reported: unlike xUtils, callBack.onLoading is never called while
                // the body is read or written to the file.
                if (target == null) {
                    result = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                } else {
                    target.getAbsoluteFile().getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        if (entity != null) {
                            entity.writeTo(out);
                        }
                    } finally {
                        out.close();
                    }
                    result = target;
                }
                main.post(() -> callBack.onSuccess(new ResponseInfo<T>((T) result)));
            } catch (IOException | RuntimeException e) {
                main.post(() -> callBack.onFailure(new HttpException(e), e.toString()));
            }
        });
    }
}
