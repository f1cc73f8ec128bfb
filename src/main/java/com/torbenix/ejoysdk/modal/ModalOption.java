/*
 * Parses a modal's JSON option string into a message and button labels; unparseable JSON prints
 * its stack trace and keeps the defaults.
 */
package com.torbenix.ejoysdk.modal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModalOption {
	public String message = "";
	public String[] buttons = new String[0];
	
	/**
	 * Unparseable JSON keeps the defaults: an empty message and no buttons.
	 */
	public ModalOption(String optionString) {
		JSONObject option = null;
		try {
			option = new JSONObject(optionString);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		this.message = option.optString("message", this.message);
		JSONArray buttons = option.optJSONArray("buttons");
		// A buttons entry that is missing or is not an array keeps the empty array, so the modal
		// gets no labels from here.
		if (buttons != null) {
			this.buttons = new String[buttons.length()];
			for (int i = 0; i < buttons.length(); i++) {
				this.buttons[i] = buttons.optString(i);
			}
		}
	}
}
