package com.welvivio.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

	private static Gson sGson;

	private JsonUtils() {
	}

	public static Gson getGson() {
		if (sGson == null) {
			sGson = new Gson();
		}
		return sGson;
	}

	public static String toJson(Object obj) {
		return getGson().toJson(obj);
	}

	/**
	 * Returns null for empty or malformed JSON.
	 */
	public static <T> T toObject(String json, Class<T> clazz) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return getGson().fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The JSON text of the "items" array of a paged result, or null when there is none.
	 */
	public static String getItems(String json) {
		try {
			JSONArray items = new JSONObject(json).optJSONArray("items");
			return items == null ? null : items.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The value of a key of a JSON object, or null when it is missing or the text is not an object.
	 */
	public static Object getJsonValue(String json, String key) {
		try {
			return new JSONObject(json).opt(key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
