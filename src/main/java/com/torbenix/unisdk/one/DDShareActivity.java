/*
 * Receives the DingTalk callback intent, passes it to the share API, and sends an authorization
 * response on to VendorSDK.onLoginResp before closing itself. It needs VendorSDK.init to have set
 * the static dingAppId first. If creating the API or handling the intent throws, the activity
 * finishes at once.
 */
package com.torbenix.unisdk.one;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

public class DDShareActivity extends Activity implements IDDAPIEventHandler {

	private IDDShareApi mIDDShareApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("jdoe", "onCreate==========>");
		try {
			mIDDShareApi = DDShareApiFactory.createDDShareApi(this, VendorSDK.dingAppId, false);
			mIDDShareApi.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("jdoe", "e===========>" + e.toString());
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d("jdoe", "onReq=============>");
	}

	@Override
	public void onResp(BaseResp resp) {
		// 100: auth response type
		if (resp.getType() == 100) {
			if (resp instanceof SendAuth.Resp) {
				VendorSDK.onLoginResp((SendAuth.Resp) resp);
			}
		}

		// Finishes after every response, auth or not, so the activity never stays open once the
		// callback is handled.
		finish();
	}
}
