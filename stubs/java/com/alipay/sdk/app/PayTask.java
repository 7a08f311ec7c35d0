// Stand-in for the Alipay SDK's PayTask (billing service): payV2 answers like the user
// cancelled (resultStatus 6001), unless a test called setNextResultStatus("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PayTask {

    private static final AtomicReference<String> nextStatus = new AtomicReference<>();

    /** Test hook: the resultStatus of the next payV2 only. */
    public static void setNextResultStatus(String resultStatus) {
        nextStatus.set(resultStatus);
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = nextStatus.getAndSet(null);
        if (status == null) {
            status = "6001";
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "用户中途取消");
        result.put("result", "");
        return result;
    }
}
