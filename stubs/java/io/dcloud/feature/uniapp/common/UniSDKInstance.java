// Stand-in for the DCloud uni-app page instance a module runs in: only its Context.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
