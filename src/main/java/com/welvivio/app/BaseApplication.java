/*
 * Keeps the Application instance reachable statically and makes sure the local database tables
 * exist at startup. Both main-thread helpers share one handler bound to the main looper.
 */
package com.welvivio.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.welvivio.util.DBUtils;

public class BaseApplication extends Application {

	private static BaseApplication sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static BaseApplication getBaseApplication() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getBaseApplication returns null until this line has run.
		sInstance = this;
		// 创建本地数据库表
		DBUtils.createTablesIfNotExist();
	}

	/**
	 * Runs at once when called on the main thread, otherwise posts to it.
	 */
	public void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/**
	 * Always posts through the handler, even when called on the main thread, unlike the
	 * single-argument form.
	 */
	public void runOnUiThread(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}
}
