/*
 * Holds two browser options parsed from JSON text, defaulting to false and an empty string.
 */
package com.torbenix.ejoysdk.browser;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserOption{
	public boolean compactMode = false;
	public String closeEventData = "";
	
	public BrowserOption(String optionString){
		JSONObject option = null;
		try {
			option = new JSONObject(optionString);
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable text keeps both defaults instead of failing the open.
			return;
		}
		
		// A missing key keeps the current default, e.g. {"compactMode":true} leaves closeEventData
		// empty.
		this.compactMode = option.optBoolean("compactMode", this.compactMode);
		this.closeEventData = option.optString("closeEventData", this.closeEventData);
	}
	
	public JSONObject toJSONObject(){
		JSONObject option = new JSONObject();
		try {
			option.put("compactMode", this.compactMode);
			option.put("closeEventData", this.closeEventData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return option;
	}
	
	@Override
	public String toString(){
		JSONObject option = this.toJSONObject();
		return option.toString();
	}
}
