/*
 * Converts between dp and px using the display density of the context's resources, rounding to the
 * nearest int; a null context returns 0.
 */
package com.welvivio.util;

import android.content.Context;

/**
 * 单位转换类
 */
public class ConvertUtils {

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        if (context == null)
            return 0;
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest int: 11dp at density 1.5 is 16.5 +
        // 0.5 = 17.0, giving 17.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        if (context == null)
            return 0;
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

}
