/*
 * Reads the modal flag from a toast's JSON option string; it stays false when the key is absent or
 * cannot be read as a boolean.
 */
package com.torbenix.ejoysdk.toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastOption {
	public boolean modal = false;
	
	/**
	 * Unparseable JSON keeps the default: not modal.
	 */
	public ToastOption(String optionString) {
		JSONObject option = null;
		try {
			option = new JSONObject(optionString);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		this.modal = option.optBoolean("modal", this.modal);
	}
}
