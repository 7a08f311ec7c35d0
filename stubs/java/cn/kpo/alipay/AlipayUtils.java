// Stand-in for the app's Alipay wrapper (billing service): reports the user's cancel
// (resultStatus 6001) to the caller's Handler, unless a test called setNextResultStatus("9000").
package cn.kpo.alipay;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

public class AlipayUtils {

    /** Handler message what for the payment result; obj is the result text. */
    public static final int MSG_PAY_RESULT = 1;

    private static final AtomicReference<String> nextStatus = new AtomicReference<>();

    /** Test hook: the resultStatus of the next payOrder only (e.g. "9000" paid). */
    public static void setNextResultStatus(String resultStatus) {
        nextStatus.set(resultStatus);
    }

    public static void payOrder(Activity activity, String subject, String body, String price,
                                String outTradeNo, Handler handler) {
        String status = nextStatus.getAndSet(null);
        if (status == null) {
            status = "6001";
        }
        String memo = "9000".equals(status) ? "" : "用户中途取消";
        String text = "resultStatus={" + status + "};memo={" + memo + "};result={out_trade_no=\""
                + outTradeNo + "\"&total_fee=\"" + price + "\"}";
        // Delivered later on the handler's (main) thread, as after the Alipay screen closes.
        handler.sendMessage(handler.obtainMessage(MSG_PAY_RESULT, text));
    }
}
