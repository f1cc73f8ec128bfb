package com.torbenix.ejoysdk.browser;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array of items. Each item names the "domain" (url host) it serves and may hold
 * "transparent" and "startupData". Null or unparseable text gives no items.
 */
public class BrowserInjection {
	private JSONArray items = new JSONArray();
	
	public BrowserInjection(String json) {
		if (json == null) {
			return;
		}
		try {
			items = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first item whose "domain" equals the url's host, or null.
	 */
	public JSONObject getItemByUrl(String url) {
		String host = Uri.parse(url).getHost();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null && item.optString("domain").equals(host)) {
				return item;
			}
		}
		return null;
	}
}
