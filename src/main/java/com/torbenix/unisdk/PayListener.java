/*
 * Reports a payment's success or failure for an order ID; a failure is split into fail and cancel.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface PayListener {
	enum PAY_ERROR {
		PAY_FAIL,
		PAY_CANCEL
	}

	void onSuccess(String channel, String orderID, JSONObject extra);

	void onFailure(String channel, String orderID, PAY_ERROR error, String msg, JSONObject extra);
}
