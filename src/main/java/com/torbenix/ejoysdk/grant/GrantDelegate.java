/*
 * Bridges a Lua async call to GrantManager.checkPermissions and sends the state back under the
 * same cbid through LuaCall.onAsyncCallResponse.
 */
package com.torbenix.ejoysdk.grant;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers CHECK_PERMISSION with the state of params "permission": 1 granted, 0 denied, -1 denied
 * for good.
 */
public class GrantDelegate {
    /**
     * This only checks and never prompts. checkPermissions answers through onGranted or onDeny
     * before returning, so the response is queued synchronously. A missing "permission" is checked
     * as "".
     */
    public static void checkPermission(final int cbid, JSONObject params) {
        String permission = params.optString("permission");
        GrantManager.checkPermissions(EjoySDK.getInstance().getCtx(), new String[]{permission}, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                answer(cbid, permission, 1);
            }

            @Override
            public void onDeny(String permission) {
                answer(cbid, permission, 0);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                answer(cbid, permission, -1);
            }
        });
    }

    /**
     * Builds {"permission": name, "state": n}. A JSONException is printed, and whatever was put is
     * still sent, so Lua always gets an answer for cbid.
     */
    private static void answer(int cbid, String permission, int state) {
        JSONObject response = new JSONObject();
        try {
            response.put("permission", permission);
            response.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }
}
