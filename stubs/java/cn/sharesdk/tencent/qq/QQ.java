// Stand-in for ShareSDK's QQ platform: answers as on a device without QQ (isClientValid false,
// share reports an error).
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isClientValid() {
        return false;
    }

    @Override
    protected Throwable doShare(ShareParams params) {
        return new IllegalStateException("QQ client is not installed");
    }
}
