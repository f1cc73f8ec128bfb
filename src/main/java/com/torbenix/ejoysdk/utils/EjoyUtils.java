/*
 * Key-value storage backed by SharedPreferences, where service names the preferences file, opened
 * in private mode from EjoySDK's context on every call. The JSON-argument methods read service,
 * key and value with optString, which gives "" for a missing field, and pass them to the typed
 * overloads. Every write uses commit(), which saves synchronously.
 */
package com.torbenix.ejoysdk.utils;

import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyUtils {
	public static JSONObject getKey(JSONObject args, byte[] raw) {
		// The response holds "value" only when a string is stored under the key; otherwise it is
		// an empty object.
		JSONObject response = new JSONObject();
		String value = EjoyUtils.getString(args.optString("service"),
				args.optString("key"), null);
		if (null != value)
			try {
				response.put("value", value);
			} catch (JSONException e) {
				return response;
			}
		return response;
	}

	public static void setKey(JSONObject args, byte[] raw) {
		setKey(args.optString("service"), args.optString("key"),
				args.optString("value"));
	}

	public static void deleteKey(JSONObject args, byte[] raw) {
		deleteKey(args.optString("service"),
				args.optString("key"));
	}

	public static void clearData(JSONObject args, byte[] raw) {
		clearData(args.optString("service"));}

	public static void deleteKey(String service, String key) {
		EjoySDK.getInstance().getCtx()
				.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
				.edit().remove(key).commit();
	}

	public static void clearData(String service) {
		EjoySDK.getInstance().getCtx()
				.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
				.edit().clear().commit();
	}

	public static void setKey(String service, String key, String value) {
		EjoySDK.getInstance().getCtx()
				.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
				.edit().putString(key, value).commit();
	}

	/**
	 * A key written by the long or int setKey throws ClassCastException here, as SharedPreferences
	 * does on a type mismatch.
	 */
	public static String getString(String service, String key, String dft) {
		return EjoySDK.getInstance().getCtx()
				.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
				.getString(key, dft);
	}

	/**
	 * Writing a key with any setKey overload replaces whatever value and type the key held before.
	 */
	public static void setKey(String service, String key, long value) {
		EjoySDK.getInstance().getCtx()
		.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
		.edit().putLong(key, value).commit();
	}

	public static long getLong(String service, String key, long dft) {
		return EjoySDK.getInstance().getCtx()
		.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
		.getLong(key, dft);
	}

	public static void setKey(String service, String key, int value) {
		EjoySDK.getInstance().getCtx()
		.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
		.edit().putInt(key, value).commit();
	}

	public static int getInt(String service, String key, int dft) {
		return EjoySDK.getInstance().getCtx()
		.getSharedPreferences(service, android.content.Context.MODE_PRIVATE)
		.getInt(key, dft);
	}
}
