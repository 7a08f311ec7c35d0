// Stand-in for the Alipay SDK's log helper: writes to Android's log.
package com.alipay.sdk.util;

import android.util.Log;

public class LogUtils {
    public static void e(String msg) {
        Log.e("LogUtils", String.valueOf(msg));
    }
}
