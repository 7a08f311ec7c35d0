/*
 * Common base for the app's screens. onCreate registers the screen with the default EventBus only
 * when reflection finds a suitable public onEvent method. onDestroy first drops the handler's
 * pending posts and then unregisters the screen. Subclasses must call setContentView before they
 * touch injected fields. getRemind is the one network helper: it skips the call when nobody is
 * logged in, sums three unread counts from the reply and posts a single string event when the sum
 * is positive.
 */
package com.welvivio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welvivio.util.HttpUtils;
import com.welvivio.widget.Toaster;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens: view injection after setContentView, EventBus registration for
 * screens that declare an onEvent method, and shared helpers.
 */
public class BaseActivity extends Activity {

	/**
	 * Bound to the main looper. runOnUiThread(Runnable, long) posts through it, and onDestroy
	 * clears its queue, so delayed work never runs after the screen is gone.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EventBus 2 throws for a subscriber without onEvent methods
		if (hasEventMethod()) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	private boolean hasEventMethod() {
		// getMethods returns only public methods, inherited ones included, so a private or
		// protected onEvent handler does not trigger registration.
		for (Method m : getClass().getMethods()) {
			if (m.getName().startsWith("onEvent") && m.getParameterTypes().length == 1
					&& !Modifier.isStatic(m.getModifiers())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection looks views up by id, so it only works after the layout has created them.
		ViewUtils.inject(this);
	}

	public void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void startActivity(Class<?> cls, String key, String value) {
		Intent it = new Intent(this, cls);
		it.putExtra(key, value);
		startActivity(it);
	}

	public void startActivity(Class<?> cls, String key, Serializable value) {
		Intent it = new Intent(this, cls);
		it.putExtra(key, value);
		startActivity(it);
	}

	public void showToast(String message) {
		Toaster.show(message);
	}

	public void setLayoutHeight(View v, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = height;
		v.setLayoutParams(lp);
	}

	public void runOnUiThread(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	/**
	 * 获取新消息提醒: posts "steward_has_new" when any of the counts is positive.
	 */
	public void getRemind() {
		// With no user logged in, no request is sent and no event is posted.
		if (!DataHolder.getInstance().isLogin()) {
			return;
		}
		RequestParams params = new RequestParams();
		// The same key is sent three times, so the server receives the three schema names as an
		// array.
		params.addBodyParameter("schemaArray[]", "contractAudit");
		params.addBodyParameter("schemaArray[]", "letter");
		params.addBodyParameter("schemaArray[]", "contract");
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/app/remind/get", params, new HttpUtils.RequestCallback() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject jo = new JSONObject(response.result);
					// A missing count reads as 0. For example, contractAudit 2, letter 0 and no
					// contract key sum to 2, which posts the event.
					int count = jo.optInt("contractAudit", 0) + jo.optInt("letter", 0) + jo.optInt("contract", 0);
					if (count > 0) {
						EventBus.getDefault().post("steward_has_new");
					}
				} catch (Exception e) {
					// A reply that fails to parse is only logged, and no event is posted.
					e.printStackTrace();
				}
			}
		});
	}
}
