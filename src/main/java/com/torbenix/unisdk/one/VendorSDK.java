/*
 * Connects DingTalk login to the unified SDK. init reads the app id, test flag and product code
 * and creates the share API. login checks that DingTalk is installed and supports the request,
 * then sends an auth request with a fresh random state. The static onLoginResp, reached from the
 * callback activity, checks that state and reports to the listener stored by setAuthListener.
 * Listener, app id, flags and pending state are static so the activity can reach them without an
 * instance. setAuthListener must run before login or any response, since both call the stored
 * listener.
 */
package com.torbenix.unisdk.one;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;
import com.torbenix.unisdk.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class VendorSDK extends SDKProxyBase {

    private static final String vendor_name = "ONE";
    private static final String tag = "EjoySDK " + vendor_name;

    private static AuthListener mAuthListener;

    /**
     * Public and static because the callback activity reads it to build its own share API; it
     * stays null until init runs.
     */
    public static String dingAppId;
    private Activity mActivity;

    private IDDShareApi iddShareApi;

    private static boolean isTest;
    private static String productCode;
    /**
     * State of the one pending login request. login sets it and a success code in onLoginResp
     * clears it, so each state is accepted at most once.
     */
    private static String authState;


    @Override
    public void init(Activity activity, JSONObject initParams, InitListener listener, SDKDelegate delegate) {
        super.init(activity, initParams, listener, delegate);
        this.mActivity = activity;
        // A missing key throws JSONException, which falls through to the same failure callback as
        // an empty app id.
        try {
            dingAppId = initParams.getString("ding_appid");
            isTest = initParams.getBoolean("is_test");
            productCode = initParams.getString("product_code");
            if (!TextUtils.isEmpty(dingAppId)) {
                iddShareApi = DDShareApiFactory.createDDShareApi(mActivity, dingAppId, true);
                listener.onInitSuccess(vendor_name);
                return;
            } else {
                Log.e(tag, "appid is empty");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onInitFailure(vendor_name, "error params");
    }

    @Override
    public void setAuthListener(Activity activity, AuthListener listener) {
        super.setAuthListener(activity, listener);
        mAuthListener = listener;
    }

    @Override
    public void login(Activity activity, JSONObject params) {
        super.login(activity, params);
        // Null when init failed or never ran; login then returns without calling the listener.
        if (iddShareApi == null) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "sns_login";
        if (!iddShareApi.isDDAppInstalled()) {
            Toast.makeText(mActivity, "没有安装钉钉，请先安装", Toast.LENGTH_SHORT).show();
            mAuthListener.onLoginFailure(vendor_name, AuthListener.AUTH_ERROR.AUTH_FAIL, "没有安装钉钉，请先安装", null);
            return;
        }

        // Refuses login when the installed DingTalk app reports a lower API level than this
        // request needs.
        if (req.getSupportVersion() > iddShareApi.getDDSupportAPI()) {
            Toast.makeText(mActivity, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
            mAuthListener.onLoginFailure(vendor_name, AuthListener.AUTH_ERROR.AUTH_FAIL, "钉钉版本过低，不支持登录授权", null);
            return;
        }

        authState = newAuthState();
        req.state = authState;
        iddShareApi.sendReq(req);
    }

    /**
     * Builds a 32-character lowercase hex string from 16 random bytes. The mask turns a byte such
     * as -1 into the int 255, which formats as ff.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public String getSDKName() {
        return vendor_name;
    }

    public static void onLoginResp(SendAuth.Resp response) {
        switch (response.mErrCode) {
            case 0:
                // Reads and clears the pending state before comparing, so a repeated success
                // response finds null and fails.
                String expectedState = authState;
                authState = null;
                if (expectedState == null || !expectedState.equals(response.state)) {
                    LogUtil.i("钉钉授权state不匹配");
                    mAuthListener.onLoginFailure(vendor_name, AuthListener.AUTH_ERROR.AUTH_FAIL, "state mismatch", null);
                    break;
                }
                LogUtil.i("钉钉登录成功");
                UserInfo userInfo = new UserInfo();
                userInfo.channel = vendor_name;
                userInfo.token = response.code;
                userInfo.userId = "";
                userInfo.channelProductCode = "";
                JSONObject extras = new JSONObject();
                try {
                    extras.put("is_test", isTest);
                    extras.put("product_code", productCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAuthListener.onLoginSuccess(userInfo, extras);
                break;
            // -2 is logged as a user cancel and reported as AUTH_CANCEL with an empty message.
            case -2:
                LogUtil.i("钉钉登录取消");
                mAuthListener.onLoginFailure(vendor_name, AuthListener.AUTH_ERROR.AUTH_CANCEL, "", null);
                break;
            default:
                LogUtil.i("钉钉授权异常");
                mAuthListener.onLoginFailure(vendor_name, AuthListener.AUTH_ERROR.AUTH_FAIL, response.mErrStr, null);
                break;
        }
    }

}
