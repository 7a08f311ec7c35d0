/*
 * Routes every get, post, postJson, delete and put call through request, which sends it on one
 * shared xUtils client with a csrf token appended to the URL and a Cookie header rebuilt from a
 * static cookie map. Successful responses pass through saveCookies first, so cookies and a
 * csrftoken from one response go out with later requests. The JSON envelope is then unwrapped
 * before the caller's RequestCallback runs, and failures may show toasts or start an automatic
 * login.
 */
package com.welvivio.util;

import android.text.TextUtils;
import android.util.Log;

import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseApplication;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.widget.Toaster;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class HttpUtils {

	/** 接口当前的最新版本 */
	private static String sApiVersion;

	private static com.lidroid.xutils.HttpUtils sHttpUtils;
	/**
	 * No-op listener that callers subclass; request calls onCallBack after each terminal
	 * onSuccess, onFailure or onCancelled, so it works as a completion hook.
	 */
	public static class RequestCallback {
		public void onStart() {
			
		};
		public void onLoading(long total, long current, boolean isUploading) {
			
		};
		public void onSuccess(ResponseInfo<String> response) {
			
		};
		public void onFailure(String error, boolean catched) {
			
		};
		public void onCallBack() {
			
		};
		public void onCancelled() {
			
		};
	}

	/**
	 * Cookie name to value, written by saveCookies and read by configCookies; a repeated name
	 * overwrites the earlier value.
	 */
	private static Map<String, String> cookieContiner = new HashMap<String, String>();
	static {
		getHttpUtils();
	}
	private HttpUtils() {
	}
	/**
	 * Single client with a three-thread request pool, first created by the static initializer when
	 * the class loads.
	 */
	public static com.lidroid.xutils.HttpUtils getHttpUtils(){
		if(sHttpUtils == null){
			sHttpUtils = new com.lidroid.xutils.HttpUtils();
			//设置请求线程池大小
			sHttpUtils.configRequestThreadPoolSize(3);
		}
		return sHttpUtils;
	}

	/**
	 * A csrftoken header is persisted for getUrlWithToken; each Set-Cookie header adds its leading
	 * name=value pair to cookieContiner.
	 */
	private static void saveCookies(Header[] HeaderArrays) {
		if (HeaderArrays == null) {
			return;
		}

		for (Header item : HeaderArrays) {
			if (item == null) {
				continue;
			}

			final String name = item.getName();
			if ("csrftoken".equalsIgnoreCase(name)) {
				SharedPrefUtils.saveString("csrftoken", item.getValue());
			} else if ("Set-Cookie".equalsIgnoreCase(name)){
				String value = item.getValue();
				// Only the first pair is the cookie; Path, Expires, HttpOnly and the like follow it
				String [] keyPair = value.split(";")[0].split("=", 2);
				String key = keyPair[0].trim();
				// The split limit of 2 keeps later '=' in the value, so "a=b=c; Path=/" stores a →
				// b=c; a pair with no '=' gets an empty value.
				String val = keyPair.length>1?keyPair[1].trim():"";
				cookieContiner.put(key, val);
			}
		}
	}

	/**
	 * Joins all remembered pairs as name=value, each followed by ';' (e.g. "a=1;b=2;" in HashMap
	 * order), creating params when null; with no cookies the header value is empty.
	 */
	public static RequestParams configCookies(RequestParams params) {
		if (params == null) {
			params = new RequestParams();
		}

		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> iter = cookieContiner.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			final String key = entry.getKey().toString();
			final String val = entry.getValue().toString();
			sb.append(key).append("=").append(val).append(";");
		}
		params.addHeader("Cookie", sb.toString());
		// 日志中只输出 cookie 名，不输出值
		LogUtils.d("cookie " + cookieContiner.keySet());

		return params;
	}

	public static String getUrlWithToken(String url) {
		final String plainUrl = url;
		String token = SharedPrefUtils.getString("csrftoken", "");
		if (!TextUtils.isEmpty(token)) {
			// 解析失败时按 url 中有无 "?" 追加 token
			String temp = (url.contains("?") ? "&" : "?") + "_csrf=" + token;
			try {
				String separator;
				// url 不包含任何参数
				if (URLEncodedUtils.parse(URI.create(url), "utf-8").isEmpty()) {
					separator = "?";
				} else {
					separator = "&";
				}
				temp = separator + "_csrf=" + URLEncoder.encode(token, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			url += temp;
		}

		// 日志中不输出 csrf token
		LogUtils.d("url : " + plainUrl);
		return url;
	}

	public static void get(String url, RequestCallback callBack) {
		request(HttpRequest.HttpMethod.GET, url, null, callBack);
	}

	public static void post(String url, RequestParams params, RequestCallback callBack) {
		request(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	public static void postJson(String url, RequestParams params, RequestCallback callBack) {
		params.addHeader("Content-Type", "application/json;charset=UTF-8");
		request(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	/**
	 * 删除
	 */
	public static void delete(String url, RequestParams params, RequestCallback callBack) {
		request(HttpRequest.HttpMethod.DELETE, url, params, callBack);
	}

	/**
	 * 更新
	 */
	public static void put(String url, RequestParams params, RequestCallback callBack) {
		request(HttpRequest.HttpMethod.PUT, url, params, callBack);
	}

	/**
	 * Http request
	 */
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null);
	}

	/**
	 * Adapts xUtils callbacks to the caller's listener; callBack must be non-null, as only the
	 * success path checks it.
	 */
	public static void request(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallback callBack) {
		getHttpUtils().send(method, getUrlWithToken(url), configCookies(params), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				callBack.onStart();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				callBack.onLoading(total, current, isUploading);
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				LogUtils.d("onSuccess " + response.statusCode);

				// Cookies are saved before the body is read, so they persist even when the
				// envelope reports an error.
				saveCookies(response.getAllHeaders());

				try {
					// A non-empty error field goes to onFailure with that text, and a non-empty
					// data string replaces response.result for the caller; empty data, a missing
					// field or an unparsable body fall through to onFailure with an empty error.
					JSONObject jo = new JSONObject(response.result);
					sApiVersion = jo.optString("apiVersion");
					LogUtils.d("apiVersion " + sApiVersion);
					String result = jo.optString("data");
					String error = jo.optString("error");
					if (!TextUtils.isEmpty(error)) {
						onFailure(null, error);
						return;
					}
					if (!TextUtils.isEmpty(result)) {
						response.result = result;
						if (callBack != null) {
							callBack.onSuccess(response);
							callBack.onCallBack();
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				onFailure(null , "");

			}

			@Override
			public void onFailure(HttpException e, String error) {
				LogUtils.d("onFailure " + error);
				boolean catched = false;
				Log.i("test","catched = "+catched +"      sssasa= "+error);
				if (error!=null && error.contains("Target host must not be null")) {
					doAutoLogin();
				}
				// 网络不可用
				if (!DeviceUtils.isNetworkAvailable(BaseApplication.getBaseApplication())) {
					Toaster.show("当前网络不可用");
					catched = true;
				}
				// 解析服务器返回的错误码
				try {
					// A non-JSON error or one without code throws and is ignored; catched, passed
					// to the caller, is set for no network, OUT_OF_SERVICE and TEMPLATE_NOT_FOUND,
					// each of which has already shown a toast.
					JSONObject jo = new JSONObject(error);
					final String code = jo.getString("code");
					if ("OUT_OF_SERVICE".equals(code)) {
						Toaster.show("该项服务已没有剩余量，请确认");
						catched = true;
					} else if ("TEMPLATE_NOT_FOUND".equals(code)) {
						Toaster.show("您选择的文书，安和平台暂时不支持自助生成,请拨打安和平台热线电话咨询");
						catched = true;
					}else if("MOBILEERR".equals(code)){
						Toaster.show("您输入的手机号码并未被注册，请确认");
					}
				} catch (Exception e2) {
				}
				callBack.onFailure(error,catched);
				callBack.onCallBack();
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				callBack.onCancelled();
				callBack.onCallBack();
			}
		});
	}

	/**
	 * 自动登录
	 */
	private static void doAutoLogin() {
		User user = SharedPrefUtils.getObject("user_info", User.class);
		String userId = "";
		String password = "";
		if (user != null) {
			Boolean isAutoLogin = SharedPrefUtils.getBoolean("user_auto_login", true);
			if (isAutoLogin) {
				userId = user.id;
			} else {
				userId = "";
			}
		}

		password = SharedPrefUtils.getString("password", "");
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", userId);
		params.addBodyParameter("password", password);
		post(AppConfig.URL_ROOT_HTTPS + "/user/quickLogin", params, new RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				if (!DataHolder.getInstance().isLogin()) {
					User user = JsonUtils.toObject(response.result, User.class);
					if (user != null) {
						DataHolder.getInstance().setUser(user);
					}
				}
			}
		});
	}
}
