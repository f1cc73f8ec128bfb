// Stand-in for the DingTalk share SDK's factory: requests go to the DingTalk app as an Intent, answers come back as
// Intent extras. The constants below name that Intent protocol so tests can build answers.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

/**
 * Builds an IDDShareApi that looks up the DingTalk package through PackageManager, sends each
 * request as an explicit Intent whose extras carry its type, app id, caller package, scope and
 * state, and copies the extras of any Intent with extras into a SendAuth.Resp passed to the
 * handler.
 */
public class DDShareApiFactory {
    public static final String DINGTALK_PACKAGE = "com.alibaba.android.rimet";
    public static final String ACTION_REQUEST = "com.android.dingtalk.share.ddsharemodule.REQUEST";
    public static final String EXTRA_TYPE = "dd_type";
    public static final String EXTRA_SCOPE = "dd_scope";
    public static final String EXTRA_STATE = "dd_state";
    public static final String EXTRA_APP_ID = "dd_app_id";
    public static final String EXTRA_CALLER_PACKAGE = "dd_caller_package";
    public static final String EXTRA_ERR_CODE = "dd_err_code";
    public static final String EXTRA_ERR_STR = "dd_err_str";
    public static final String EXTRA_AUTH_CODE = "dd_auth_code";

    public static IDDShareApi createDDShareApi(final Context context, final String appId, boolean unused) {
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(DINGTALK_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public int getDDSupportAPI() {
                try {
                    return context.getPackageManager().getPackageInfo(DINGTALK_PACKAGE, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent(ACTION_REQUEST);
                intent.setPackage(DINGTALK_PACKAGE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_TYPE, req.getType());
                intent.putExtra(EXTRA_APP_ID, appId);
                intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
                intent.putExtra(EXTRA_SCOPE, ((SendAuth.Req) req).scope);
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
                if (intent == null || intent.getExtras() == null) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.mErrCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.mErrStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
