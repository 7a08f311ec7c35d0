// Stand-in for ShareSDK's platform base (social sharing service): share() answers the listener
// later on the main thread with whatever doShare decides.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    public static class ShareParams {
        public String title;
        public String text;
        public String url;
        public String titleUrl;
        public Bitmap imageData;
        public int shareType;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }

    protected final Context context;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    /** Whether the platform's client app is installed on the device. */
    public abstract boolean isClientValid();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(final ShareParams params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Throwable error;
                try {
                    error = doShare(params);
                } catch (RuntimeException e) {
                    error = e;
                }
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                } else {
                    listener.onError(Platform.this, ACTION_SHARE, error);
                }
            }
        });
    }

    /** Shares, returning null on success or the error to report. */
    protected abstract Throwable doShare(ShareParams params);
}
