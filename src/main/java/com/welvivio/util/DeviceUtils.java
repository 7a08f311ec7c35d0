/*
 * Reads device state through Android system services: external storage mount state, the line-1
 * phone number, active network connectivity and screen size in pixels. A null context gives a
 * default value ("", false or 0) instead of throwing.
 */
package com.welvivio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 设备相关信息
 */
public class DeviceUtils {

    /**
     * 查看是否存在sd卡
     */
    public static boolean hasSdCard() {
        String status = Environment.getExternalStorageState();
        // Only a fully mounted volume counts; a read-only mount reports a different state and
        // returns false.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        }
        return false;
    }


    /**
     * 获取手机号码
     */
    public static String getPhoneNumber(Context ctx) {
        if (ctx == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String phone = tm.getLine1Number();
        // A null number from the telephony service becomes "" for callers.
        if (phone == null) {
            return "";
        }
        if (phone.startsWith("+86")) {
            // replace removes every "+86" in the string, not only the prefix, so "+86XXXX" becomes
            // "XXXX"; numbers without it come back unchanged.
            phone = phone.replace("+86", "");
        }
        return phone;
    }

    /**
     * 网络是否可用，需要2个权限： 网络状态权限 访问网络权限
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network (null) counts as unavailable; otherwise the network's isConnected
        // state decides.
        return ni == null ? false : ni.isConnected();
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context ctx) {
        WindowManager manager = getWindowManager(ctx);
        if (manager == null) {
            return 0;
        }
        Display display = manager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics fills dm with the default display's current size, so width and height swap
        // when the screen rotates.
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context ctx) {
        WindowManager manager = getWindowManager(ctx);
        if (manager == null) {
            return 0;
        }
        Display display = manager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * assist {@link #getScreenHeight(Context)} or
     * {@link #getScreenWidth(Context)}
     */
    private static WindowManager getWindowManager(Context ctx) {
        // Returns null for a null context or a missing service, and the screen-size methods turn
        // that into 0.
        if (ctx == null) {
            return null;
        }
        WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return null;
        } else {
            return manager;
        }
    }

}
