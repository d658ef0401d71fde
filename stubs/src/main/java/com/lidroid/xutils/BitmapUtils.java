// Stands in for xUtils 2's BitmapUtils: loads an image from a url off the main thread, caches it in memory and on disk, sets it on a view.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapUtils {
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final Executor POOL = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "BitmapUtils");
        thread.setDaemon(true);
        return thread;
    });
    /** The url each view waits for, so that a recycled list row shows only its latest image. */
    private static final Map<View, String> PENDING = new WeakHashMap<View, String>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final File diskDir;
    private final BitmapDisplayConfig config = new BitmapDisplayConfig();
    private boolean memoryCacheEnabled = true;
    private boolean diskCacheEnabled = true;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext();
        this.diskDir = new File(this.context.getCacheDir(), "xBitmapCache");
    }

    public void configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
    }

    public void configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    public void configDefaultLoadingImage(int resId) {
        config.setLoadingDrawable(context.getDrawable(resId));
    }

    public void display(final View container, final String uri) {
        Bitmap cached = memoryCacheEnabled ? MEMORY.get(uri) : null;
        if (cached != null) {
            PENDING.remove(container);
            show(container, new BitmapDrawable(context.getResources(), cached));
            return;
        }
        PENDING.put(container, uri);
        if (config.getLoadingDrawable() != null) {
            show(container, config.getLoadingDrawable());
        }
        POOL.execute(() -> {
            Bitmap bitmap = load(uri);
            main.post(() -> {
                if (!uri.equals(PENDING.get(container))) {
                    return;
                }
                PENDING.remove(container);
                if (bitmap != null) {
                    if (memoryCacheEnabled) {
                        MEMORY.put(uri, bitmap);
                    }
                    show(container, new BitmapDrawable(context.getResources(), bitmap));
                } else if (config.getLoadFailedDrawable() != null) {
                    show(container, config.getLoadFailedDrawable());
                }
            });
        });
    }

    public void clearCache() {
        clearMemoryCache();
        clearDiskCache();
    }

    public void clearMemoryCache() {
        MEMORY.evictAll();
    }

    public void clearDiskCache() {
        File[] files = diskDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Sets a copy of the drawable, since one drawable cannot serve several views. */
    private void show(View container, Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        drawable = state == null ? drawable : state.newDrawable(context.getResources());
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }
    }

    /** The image from the disk cache, else from the url (then kept on disk); null when it cannot be had. */
    private Bitmap load(String uri) {
        try {
            File file = new File(diskDir, new BigInteger(1, MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))).toString(16));
            if (diskCacheEnabled && file.isFile()) {
                return BitmapFactory.decodeFile(file.getPath());
            }
            // Only a uri that URL accepts is loaded here: a plain file path or an "assets/" path
            // throws in new URL, so load gives null, whereas xUtils also loads local files and
            // assets.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            byte[] data;
            try {
                if (connection.getResponseCode() >= 300) {
                    return null;
                }
                data = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            // The whole image is decoded at full size, with no scaling to a maximum size as xUtils
            // does by default.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && diskCacheEnabled) {
                diskDir.mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            return bitmap;
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
