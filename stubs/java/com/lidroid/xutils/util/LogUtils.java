// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.util;

import android.util.Log;

/** Logs under the tag "xUtils". */
public class LogUtils {

    private static final String TAG = "xUtils";

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
