/*
 * Gives empty defaults for the lifecycle, listener, account, payment and JSON calls that SDKProxy
 * forwards, and jsonSyncCall returns null. A subclass overrides only what it supports. It must
 * still supply getSDKName(), which this abstract class leaves out and SDKProxy uses as the
 * adapter's key in every map.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

public abstract class SDKProxyBase implements SDKProxyInterface {

	@Override
	public void onCreate(Activity activity) {

	}

	/**
	 * An adapter that keeps this empty init never reports to the listener. SDKProxy then never
	 * sees every adapter answer and sends no overall init result.
	 */
	@Override
	public void init(Activity mainActivity, JSONObject sdkConfig, InitListener listener, SDKDelegate sdkDelegate) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onRestart(Activity activity) {

	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {

	}

	/**
	 * For results started through SDKProxy.startActivityForResult, requestCode arrives as the
	 * original code, with the call id already removed.
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {

	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {

	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

	}

	@Override
	public void setAuthListener(Activity activity, AuthListener listener) {

	}

	@Override
	public void setPayListener(Activity activity, PayListener listener) {

	}

	@Override
	public void setExitListener(Activity activity, ExitListener listener) {

	}

	@Override
	public void login(Activity activity, JSONObject extra) {
	}

	@Override
	public void pay(Activity activity, String orderId, JSONObject extra) {

	}

	@Override
	public void exit(Activity activity) {

	}

	@Override
	public void setPlayerInfo(Activity activity, String type, JSONObject extra) {

	}

	@Override
	public void logout(Activity activity, JSONObject extra) {

	}

    @Override
    public void jsonAsyncCall(String method, int id, String params, byte[] extra) {

    }

    @Override
    public String jsonSyncCall(String method, String params, byte[] extra) {
        return null;
    }

    @Override
    public void jsonCast(String method, String params, byte[] extra) {

    }
}
