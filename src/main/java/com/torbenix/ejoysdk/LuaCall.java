/*
 * Routes requests that arrive as a call-type string, a JSON parameter text and a byte chunk to the
 * SDK's feature classes. There are three entry points. async_call runs its handler later on the UI
 * thread and passes along a callback id. sync_call runs on the caller's thread and returns JSON
 * text straight away. invoke is fire-and-forget: some types run at once and the rest are posted to
 * the UI thread through uiInvoke. Replies are pushed into EjoySDK through onLuaCallback under an
 * event tag and are fetched back with tick. The unisdk helpers take "channel" and "type" out of
 * the parameters and forward the rest to SDKProxy or EjoySDK.
 */
package com.torbenix.ejoysdk;

import android.util.Log;

import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.SDKProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCall {
    /**
     * The JSON text is parsed on the caller's thread before anything is scheduled. If parsing
     * fails, the method only logs and returns, so no handler ever sees this cbid.
     */
    public static void async_call(final String call_type, final int cbid, final String json, final byte[] chunk) {
        final JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "async call json error " + json);
            return;
        }

        // The type switch runs inside the runnable, so an unknown call_type is noticed only later
        // on the UI thread and is just logged; the caller gets no error back. Each handler gets
        // the cbid so that its reply can be matched to this request.
        Runnable runnable = new Runnable() {
            public void run() {
                switch (call_type) {
                    case "HTTP_GET":
                        EjoyHttp.get(cbid, params, chunk);
                        break;
                    case "HTTP_POST":
                        EjoyHttp.post(cbid, params, chunk);
                        break;
                    case "HTTP_ADD_CERT":
                        EjoyHttp.addCert(cbid, params, chunk);
                        break;
                    case "TIMER_ONCE":
                        EjoyTimer.once(cbid, params, chunk);
                        break;
                    case "MODAL_OPEN":
                        EjoyModal.open(cbid, params, chunk);
                        break;
                    case "CHECK_PERMISSION":
                        // Unlike the other cases, the permission check receives no chunk.
                        GrantDelegate.checkPermission(cbid, params);
                        break;
                    case "MEDIA_START_RECORD":
                        // The media and unisdk cases log the raw JSON text, using the call type as
                        // the log tag.
                        Log.d("MEDIA_START_RECORD", json);
                        EJoyMedia.startRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
                        break;
                    case "MEDIA_STOP_RECORD":
                        Log.d("MEDIA_STOP_RECORD", json);
                        EJoyMedia.stopRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
                        break;
                    case "MEDIA_START_PLAY":
                        Log.d("MEDIA_START_PLAY", json);
                        EJoyMedia.startPlay(cbid, params, chunk);
                        break;
                    case "MEDIA_STOP_PLAY":
                        Log.d("MEDIA_STOP_PLAY", json);
                        EJoyMedia.stopPlay(cbid, params, chunk);
                        break;
                    case "MEDIA_DELETE":
                        Log.d("MEDIA_DELETE", json);
                        EJoyMedia.delete(cbid, params, chunk);
                        break;
                    case "UNISDK_ASYNC_CALL":
                        Log.d("UNISDK_ASYNC_CALL", json);
                        unisdkAsyncCall(cbid, params, chunk);
                        break;
                    default:
                        Log.d("ejoysdk", "async call type " + call_type + "not found");
                        break;
                }
            }
        };
        // runOnUiThread queues the runnable when it is called from another thread, so async_call
        // usually returns before the handler has run.
        EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
    }

    /**
     * Runs on the caller's thread and returns the handler's JSON as text. It returns null when the
     * JSON is malformed, when the type is unknown, or when the handler itself returns null.
     */
    public static String sync_call(final String call_type, final String json, final byte[] chunk) {
        final JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "sync call json error " + json);
            return null;
        }

        final JSONObject result;
        switch (call_type) {
            case "SYSINFO_OPENGL":
                result = EjoySysinfo.getOpenGLInfo(params, chunk);
                break;
            case "SYSINFO_SCREEN":
                result = EjoySysinfo.getScreen(params, chunk);
                break;
            case "SYSINFO_IDFA":
                result = EjoySysinfo.idfa(params, chunk);
                break;
            case "SYSINFO_APP_NAME":
                result = EjoySysinfo.getAppName();
                break;
            case "SYSINFO_BATTERY":
                result = EjoySysinfo.getBattery();
                break;
            case "SYSINFO_MEMORY":
                result = EjoySysinfo.getMemory(EjoySDK.getInstance().getCtx());
                break;
            case "SYSINFO_NETWORK_TYPE":
                result = EjoySysinfo.getNetworkType();
                break;
            case "SYSINFO_PACKAGE_NAME":
                result = EjoySysinfo.getPackageName();
                break;
            case "SYSINFO_APP_VERSION_CODE":
                result = EjoySysinfo.getAppVersionCode();
                break;
            case "SYSINFO_APP_VERSION_NAME":
                result = EjoySysinfo.getAppVersionName();
                break;
            case "SYSINFO_OS_VERSION":
                result = EjoySysinfo.getOSVersion();
                break;
            case "SYSINFO_DEVICE_ID":
                result = EjoySysinfo.deviceId();
                break;
            case "SYSINFO_MODEL":
                result = EjoySysinfo.getModel();
                break;
            case "SYSINFO_BRAND":
                result = EjoySysinfo.getBrand();
                break;
            case "KEYSTORE_GET":
                result = EjoyUtils.getKey(params, chunk);
                break;
            case "WEBVIEW_IS_OPENED":
                result = EjoyWebView.isOpened(params, chunk);
                break;
            case "GET_UTDID":
                // Handlers that return a plain value are wrapped by toResultJson, so the caller
                // always gets an object such as {"value":...}.
                result = toResultJson(EjoySysinfo.getUtdid());
                break;
            case "MEDIA_RECORD_DIR":
                Log.d("MEDIA_RECORD_DIR", json);
                result = EJoyMedia.get_record_dir();
                break;
            case "UNISDK_GET_ABILITY":
                result = unisdkAbility(params, chunk);
                break;
            case "UNISDK_SYNC_CALL":
                Log.d("UNISDK_SYNC_CALL", json);
                result = unisdkSyncCall(params, chunk);
                break;
            case "GET_GOOGLE_ADVERTISING_ID":
                result = toResultJson(EjoySysinfo.getGoogleAdvertisingId());
                break;
            case "GET_CUTOUT_INFO":
                result = toResultJson(EjoySysinfo.getCutoutInfo());
                break;
            default:
                Log.d("ejoysdk", "sync call type " + call_type + "not found");
                // This returns at once, because result must be definitely assigned before the null
                // check below.
                return null;
        }

        if (result != null)
            return result.toString();
        else
            return null;
    }

    /**
     * Types in this first switch are handled on the calling thread and return early. Every other
     * type, known or not, falls through to uiInvoke.
     */
    public static void invoke(final String call_type, final String json, final byte[] chunk) {
        final JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "invoke json error " + json);
            return;
        }
        switch (call_type) {
            case "LOG_PARAMS":
                LogUtil.i("[ejoysdk lua] log params: " + params.toString());
                return;
            case "OPEN_LOG":
                LogUtil.openLog(params);
                return;
            case "KEYSTORE_SET":
                EjoyUtils.setKey(params, chunk);
                return;
            case "KEYSTORE_DELETE":
                EjoyUtils.deleteKey(params, chunk);
                return;
            case "KEYSTORE_CLEAR":
                EjoyUtils.clearData(params, chunk);
                return;
            case "GOTO_APPLICATION_SETTINGS":
                EjoyPermissionHelper.gotoAppSettings(EjoySDK.getInstance().getCtx());
                return;
        }

        // Reached only when call_type matched none of the cases above; an unknown type ends up as
        // a log line on the UI thread.
        uiInvoke(call_type, params, chunk);
    }

    /**
     * Carries no callback id, so none of these UI-bound actions can report a result or an error
     * back to the caller.
     */
    private static void uiInvoke(final String call_type, final JSONObject params, final byte[] chunk) {
        Runnable runnable = new Runnable() {
            public void run() {
                switch (call_type) {
                    case "SYSINFO_OPEN_URL":
                        EjoySysinfo.openUrl(params, chunk);
                        break;
                    case "WEBVIEW_OPEN":
                        EjoyWebView.open(params, chunk);
                        break;
                    case "WEBVIEW_CLOSE":
                        EjoyWebView.close(params, chunk);
                        break;
                    case "TOAST_OPEN":
                        EjoyToast.open(params, chunk);
                        break;
                    case "UNISDK_INIT":
                        unisdkInit(params, chunk);
                        break;
                    case "UNISDK_LOGIN":
                        unisdkLogin(params, chunk);
                        break;
                    case "UNISDK_LOGOUT":
                        unisdkLogout(params, chunk);
                        break;
                    case "UNISDK_PAY":
                        unisdkPay(params, chunk);
                        break;
                    case "UNISDK_CAST":
                        unisdkCast(params, chunk);
                        break;
                    case "UNISDK_SET_PLAYER_INFO":
                        unisdkSetPlayerInfo(params, chunk);
                        break;
                    case "UNISDK_EXIT":
                        unisdkExit(params, chunk);
                        break;
                    default:
                        Log.d("ejoysdk", "invoke type " + call_type + "not found");
                        break;
                }
            }
        };
        EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
    }

    /**
     * Polls the next pending Lua callback action.
     */
    public static EjoySDK.LuaCallbackAction tick() {
        return EjoySDK.getInstance().pollAction();
    }

    /**
     * These three senders differ only in the event tag given to onLuaCallback. json is turned into
     * text first, so a null json throws NullPointerException here.
     */
    public static void onAsyncCallResponse(int cbid, JSONObject json, byte[] chunk) {
        EjoySDK.getInstance().onLuaCallback("ASYNC_CALL", cbid, json.toString(), chunk);
    }

    public static void sendWebViewEvent(int cbid, JSONObject json, byte[] chunk) {
        EjoySDK.getInstance().onLuaCallback("WEBVIEW_EVENT", cbid, json.toString(), chunk);
    }

    public static void sendGooglePlayBillingEvent(int cbid, JSONObject json, byte[] chunk) {
        EjoySDK.getInstance().onLuaCallback("GPB_EVENT", cbid, json.toString(), chunk);
    }

    /**
     * Ignores both params and chunk; the channel setup is left entirely to EjoySDK.initUnisdk.
     */
    private static void unisdkInit(JSONObject params, byte[] chunk) {
        EjoySDK.getInstance().initUnisdk();
    }

    /**
     * Requires a "channel" string and a nested "params" object. If either is missing, the
     * JSONException is only printed and login is never called.
     */
    private static void unisdkLogin(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            JSONObject sdkParams = params.getJSONObject("params");
            EjoySDK.getInstance().login(channel, sdkParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void unisdkLogout(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            EjoySDK.getInstance().logout(channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs all three keys, for example {"channel":"c","orderId":"42","params":{}}. If any one is
     * missing, pay is skipped and only a stack trace is printed.
     */
    private static void unisdkPay(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String orderId = params.getString("orderId");
            JSONObject sdkParams = params.getJSONObject("params");
            EjoySDK.getInstance().pay(channel, orderId, sdkParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "ability" key, or a name that SDKAbility lacks, returns an empty object with no
     * "sdks" key.
     */
    private static JSONObject unisdkAbility(JSONObject params, byte[] chunk) {
        JSONObject jsonObject = new JSONObject();
        try {
            // valueOf needs the exact, case-sensitive enum constant name. Any other string throws
            // IllegalArgumentException, which is caught below.
            SDKProxy.SDKAbility ability = SDKProxy.SDKAbility.valueOf(params.getString("ability"));
            ArrayList<String> list = SDKProxy.getInstance().getSDKByAbility(ability);
            JSONArray jsonArray = new JSONArray();
            // A null list still yields {"sdks":[]}. That differs from the error path, which
            // returns {} with no "sdks" key.
            if (list != null) {
                for (String item : list) {
                    jsonArray.put(item);
                }
            }
            jsonObject.put("sdks", jsonArray);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Removes "channel" and "type" from params in place, so only the remaining payload is
     * forwarded. For example, {"channel":"a","type":"b","x":1} is sent as {"x":1}. If either key
     * is missing, the method returns silently and nothing answers the cbid.
     */
    private static void unisdkAsyncCall(int cbid, JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            params.remove("channel");
            params.remove("type");
            SDKProxy.getInstance().jsonAsyncCall(channel, type, cbid, params.toString(), chunk);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Uses the same key stripping as unisdkAsyncCall. The reply text is parsed back into an
     * object, and a null reply or unparseable text gives null, which sync_call passes on as null.
     */
    private static JSONObject unisdkSyncCall(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            params.remove("channel");
            params.remove("type");
            String result = SDKProxy.getInstance().jsonSyncCall(channel, type, params.toString(), chunk);
            if (result != null) {
                return new JSONObject(result);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Unlike cast and the calls, this does not strip keys. The payload must sit under a nested
     * "params" object, and a missing key means setPlayerInfo is never reached.
     */
    private static void unisdkSetPlayerInfo(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            JSONObject jsonObject = params.getJSONObject("params");
            EjoySDK.getInstance().setPlayerInfo(channel, type, jsonObject);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Fire-and-forget version of the key-stripping forward: no cbid is passed, so SDKProxy has
     * nothing to reply to.
     */
    private static void unisdkCast(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            params.remove("channel");
            params.remove("type");
            SDKProxy.getInstance().jsonCast(channel, type, params.toString(), chunk);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Only "channel" is read; without it, exit is skipped without any log.
     */
    private static void unisdkExit(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            EjoySDK.getInstance().exit(channel);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * org.json drops the key when the value is null, so a null value yields {} rather than
     * {"value":null}. The broad catch also covers put rejecting a NaN or infinite number, which
     * returns the object without the key.
     */
    private static JSONObject toResultJson(Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put("value", value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
