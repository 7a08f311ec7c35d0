// Stand-in for ShareSDK's WeChat-Moments platform: answers as on a device without WeChat.
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    public WechatMoments(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isClientValid() {
        // Fixed false here; ShareSDK checks whether WeChat is installed.
        return false;
    }

    @Override
    protected Throwable doShare(ShareParams params) {
        return new WechatClientNotExistException();
    }
}
