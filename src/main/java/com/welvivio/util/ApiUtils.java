/*
 * Answers whether the running device's platform level, Build.VERSION.SDK_INT, is at least a fixed
 * Android API level. There is one stateless static method per level from 4 (DONUT) through 18
 * (JELLY_BEAN_MR2), and hasApiN tests level N.
 */
package com.welvivio.util;

import android.annotation.TargetApi;

public class ApiUtils {

    @TargetApi(android.os.Build.VERSION_CODES.DONUT)
    public static boolean hasApi4() {
        // The test is >=, so results are cumulative: on an API 12 device this and every hasApiN up
        // to hasApi12 return true, while hasApi13 through hasApi18 return false.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT;
    }

    @TargetApi(android.os.Build.VERSION_CODES.ECLAIR)
    public static boolean hasApi5() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR;
    }

    @TargetApi(android.os.Build.VERSION_CODES.ECLAIR_0_1)
    public static boolean hasApi6() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_0_1;
    }

    @TargetApi(android.os.Build.VERSION_CODES.ECLAIR_MR1)
    public static boolean hasApi7() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1;
    }

    @TargetApi(android.os.Build.VERSION_CODES.FROYO)
    public static boolean hasApi8() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    }

    @TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
    public static boolean hasApi9() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    @TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
    public static boolean hasApi10() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public static boolean hasApi11() {
        // SDK_INT does not change while the process runs, so callers may keep the result; the
        // VERSION_CODES values are compile-time constants inlined into the build.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
    public static boolean hasApi12() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean hasApi13() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasApi14() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static boolean hasApi15() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public static boolean hasApi16() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean hasApi17() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean hasApi18() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

}
