/*
 * Stores and reads key-value settings in one private SharedPreferences file, which getSharedPref
 * opens lazily from the application context. Every accessor calls it first so sp is set before
 * use. Save methods skip empty keys and commit synchronously, and objects are kept as JSON strings
 * through JsonUtils.
 */
package com.welvivio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.welvivio.app.BaseApplication;

public class SharedPrefUtils {
	private static final String SHARED_PREF_FILE_NAME = "fn_shared_pref";
	private static SharedPreferences sp;

	private SharedPrefUtils() {
	}

	public static void saveString(String key, String value) {
		if (!TextUtils.isEmpty(key)) {
			getSharedPref();
			sp.edit().putString(key, value).commit();
		}
	}

	public static void saveObject(String key, Object value) {
		saveString(key, JsonUtils.toJson(value));
	}

	public static void saveInt(String key, int value) {
		if (!TextUtils.isEmpty(key)) {
			getSharedPref();
			sp.edit().putInt(key, value).commit();
		}
	}

	public static void saveBoolean(String key, boolean value) {
		if (!TextUtils.isEmpty(key)) {
			getSharedPref();
			sp.edit().putBoolean(key, value).commit();
		}
	}

	public static String getString(String key, String defValue) {
		getSharedPref();
		return sp.getString(key, defValue);
	}

	public static <T> T getObject(String key, Class<T> clazz) {
		getSharedPref();
		return JsonUtils.toObject(sp.getString(key, ""), clazz);
	}

	public static int getInt(String key, int defValue) {
		getSharedPref();
		return sp.getInt(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		getSharedPref();
		return sp.getBoolean(key, defValue);
	}

	/**
	 * Opened once per process and cached in sp; callers ignore the returned reference and read the
	 * field directly.
	 */
	private static SharedPreferences getSharedPref() {
		Log.i("test", "sp = " + sp);
		if (sp == null) {
			sp = BaseApplication.getBaseApplication().getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
		}
		return sp;
	}
}
