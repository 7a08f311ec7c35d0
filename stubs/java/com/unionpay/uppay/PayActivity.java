// Stand-in for the UnionPay payment screen (billing service): finishes at once with extra
// "pay_result" = "cancel", unless a test called setNextResult(...) just before.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

public class PayActivity extends Activity {

    public static final String EXTRA_TN = "tn";
    public static final String EXTRA_MODE = "mode";

    private static final AtomicReference<String> nextResult = new AtomicReference<>();

    /** Test hook: "success", "fail" or "cancel" for the next payment only. */
    public static void setNextResult(String payResult) {
        nextResult.set(payResult);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = nextResult.getAndSet(null);
        if (result == null) {
            result = "cancel";
        }
        Intent data = new Intent();
        data.putExtra("pay_result", result);
        if ("success".equalsIgnoreCase(result)) {
            String tn = getIntent().getStringExtra(EXTRA_TN);
            data.putExtra("result_data", "{\"sign\":\"stand-in-sign\",\"data\":\"pay_result=success&tn="
                    + (tn == null ? "" : tn) + "\"}");
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
