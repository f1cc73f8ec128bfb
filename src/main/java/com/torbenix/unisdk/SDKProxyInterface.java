/*
 * Declares what each adapter must offer: an init step given the main activity, its config, an init
 * listener and a delegate for results; a hook for each activity lifecycle event; listener setters
 * with login, logout, pay, exit and player-info actions; and three generic JSON calls, one
 * answered later by id, one returning a string at once and one expecting no answer.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * An SDK adapter that SDKProxy loads by class name from the config and reaches by getSDKName().
 */
public interface SDKProxyInterface {

	String getSDKName();

	void init(Activity mainActivity, JSONObject sdkConfig, InitListener listener, SDKDelegate sdkDelegate);

	void onCreate(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onStart(Activity activity);

	void onRestart(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onConfigurationChanged(Activity activity, Configuration newConfig);

	void onSaveInstanceState(Activity activity, Bundle outState);

	void onWindowFocusChanged(Activity activity, boolean hasFocus);

	void setAuthListener(Activity activity, AuthListener listener);

	void setPayListener(Activity activity, PayListener listener);

	void setExitListener(Activity activity, ExitListener listener);

	void login(Activity activity, JSONObject extra);

	void pay(Activity activity, String orderId, JSONObject extra);

	void exit(Activity activity);

	void setPlayerInfo(Activity activity, String type, JSONObject extra);

	void logout(Activity activity, JSONObject extra);

	/**
	 * The id given here is the one the adapter later passes back to SDKDelegate.onAsyncCallResult.
	 */
	void jsonAsyncCall(String method, int id, String params, byte[] extra);

	String jsonSyncCall(String method, String params, byte[] extra);

	void jsonCast(String method, String params, byte[] extra);
}
