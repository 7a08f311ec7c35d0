// Stand-in for the Alipay verify SDK's service interface.
package com.alipay.mobile.android.verify.sdk.interfaces;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public interface IService {
    String getBizCode(Context context);

    void startService(Activity activity, Map<String, ?> params, ICallback callback);
}
