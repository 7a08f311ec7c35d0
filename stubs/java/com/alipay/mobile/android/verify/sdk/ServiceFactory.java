// Stand-in for the Alipay identity-verification SDK (verify service): answers like a user who
// gave up (resultStatus 6001), unless a test called setNextResultStatus(...) (e.g. "9001").
package com.alipay.mobile.android.verify.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.alipay.mobile.android.verify.sdk.interfaces.IService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ServiceFactory {

    private static final AtomicReference<String> nextStatus = new AtomicReference<>();

    /** Test hook: the resultStatus of the next startService only. */
    public static void setNextResultStatus(String resultStatus) {
        nextStatus.set(resultStatus);
    }

    public static IService build() {
        return new IService() {
            @Override
            public String getBizCode(Context context) {
                return "FACE";
            }

            @Override
            public void startService(Activity activity, Map<String, ?> params, final ICallback callback) {
                String status = nextStatus.getAndSet(null);
                final Map<String, String> response = new HashMap<>();
                response.put("resultStatus", status == null ? "6001" : status);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        };
    }
}
