// Stand-in for ShareSDK's "WeChat not installed" error; the app checks this simple class name.
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
    public WechatClientNotExistException() {
        super("WeChat client is not installed");
    }
}
