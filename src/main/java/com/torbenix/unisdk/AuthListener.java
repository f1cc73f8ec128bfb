/*
 * Callbacks through which an adapter reports a login result, a logout and an account switch, each
 * with an extra JSON object.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface AuthListener {
	enum AUTH_ERROR {
		AUTH_FAIL,
		AUTH_CANCEL
	}

	void onLoginSuccess(UserInfo userInfo, JSONObject extra);

	void onLoginFailure(String channel, AUTH_ERROR code, String msg, JSONObject extra);

	void onLogout(String channel, JSONObject extra);

	void onSwitch(UserInfo userInfo, JSONObject extra);
}
