// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

/** Loads an image from an http(s) URL or a file path on a pool thread and shows it on the main thread. */
public class BitmapUtils {

    private static final ExecutorService EXECUTOR = HttpUtils.pool(3, "xUtils-bitmap");

    private final Context context;
    private final BitmapDisplayConfig config = new BitmapDisplayConfig();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BitmapUtils(Context context) {
        this.context = context;
    }

    public BitmapUtils configDefaultLoadFailedImage(Bitmap bitmap) {
        config.setLoadFailedDrawable(new BitmapDrawable(context.getResources(), bitmap));
        return this;
    }

    /** Sets the image into an ImageView, or the failed image when it cannot be loaded. */
    public <T extends View> void display(T container, String uri) {
        display(container, uri, new BitmapLoadCallBack<T>() {
            @Override
            public void onLoadCompleted(T container, String uri, Bitmap bitmap,
                                        BitmapDisplayConfig config, BitmapLoadFrom from) {
                if (container instanceof ImageView) {
                    ((ImageView) container).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadFailed(T container, String uri, Drawable drawable) {
                if (container instanceof ImageView && drawable != null) {
                    ((ImageView) container).setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Has no memory or disk cache, unlike xUtils, so every call downloads or reads and decodes the
     * image again.
     */
    public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = load(uri);
            main.post(() -> {
                if (bitmap != null) {
                    // Reports URI as the source every time, while xUtils also reports hits from
                    // its memory or disk cache.
                    callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
                } else {
                    callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
                }
            });
        });
    }

    /** The decoded image, or null when it cannot be read. */
    private static Bitmap load(String uri) {
        try (InputStream in = open(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream open(String uri) throws IOException {
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return new FileInputStream(uri);
        }
        URLConnection conn = new URL(uri).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn.getInputStream();
    }
}
