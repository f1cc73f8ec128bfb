/*
 * Drives the unified SDK layer from the Lua side and checks what comes back. Init outcomes arrive
 * as UNISDK_EVENT with cbid 5, including a late adapter report and a missing config file. DingTalk
 * login is answered by building DDShareActivity with an answer intent, with results on cbid 1.
 * Routed calls reach a Recorder adapter, and listener callbacks become events with cbids 2 to 7
 * plus ASYNC_CALL. Activity request codes are rewritten so each result reaches the adapter that
 * asked. Private SDK state is reached through field() and reflection.
 */
package com.torbenix.ejoysdk;

import static com.android.dingtalk.share.ddsharemodule.DDShareApiFactory.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.ExitListener;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.UserInfo;
import com.torbenix.x3.ddshare.DDShareActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UniSdkTest extends SdkTestBase {

    /** EjoysdkInit keeps its listener and outcome in statics; drop those left by an earlier test. */
    @Test
    public void initReportsToLua() throws Exception {
        // With only the configured adapters, init succeeds for channel ALL and the proxy records
        // that init was called.
        LuaCall.invoke("UNISDK_INIT", "{}", null);
        assertEquals("{\"succ\":true,\"channel\":\"ALL\"}", take("UNISDK_EVENT", 5).msg);
        assertTrue(SDKProxy.getInstance().isInitCalled());
    }

    @Test
    public void initOutcomeReachesListenerSetBeforeOrAfterIt() throws Exception {
        // REC never reported its init, so the retry fails at once, before the listener is set.
        addRecorder();
        LuaCall.invoke("UNISDK_INIT", "{}", null);
        assertEquals("{\"succ\":false,\"channel\":\"ALL\",\"msg\":\"init recheck error\"}",
                take("UNISDK_EVENT", 5).msg);
        // REC answering afterwards completes the init for the listener set by then.
        InitListener adapterListener = field(SDKProxy.getInstance(), "checkInitResultListener");
        // checkInitResultListener is the listener SDKProxy keeps for adapter init reports; calling
        // it with the name REC acts as REC's own late report.
        adapterListener.onInitSuccess("REC");
        assertEquals("{\"succ\":true,\"channel\":\"ALL\"}", take("UNISDK_EVENT", 5).msg);
    }

    @Test
    public void initRetryAfterFailedLoadFailsAgain() throws Exception {
        // SdkConfigPath and _sdkProxy are statics; with a path that is not found and no instance
        // kept, the next init has to load the config again and fails.
        Field path = SDKProxy.class.getDeclaredField("SdkConfigPath");
        Field instance = SDKProxy.class.getDeclaredField("_sdkProxy");
        path.setAccessible(true);
        instance.setAccessible(true);
        path.set(null, "unisdk/none.json");
        instance.set(null, null);
        try {
            // Two rounds check that the second init fails the same way instead of reusing the
            // first outcome.
            for (int i = 0; i < 2; i++) {
                LuaCall.invoke("UNISDK_INIT", "{}", null);
                assertEquals("{\"succ\":false,\"channel\":\"ALL\",\"msg\":\"SDKConfigFile not Found\"}",
                        take("UNISDK_EVENT", 5).msg);
            }
        } finally {
            // The startSdk reset clears only fields of type SDKProxy, not this String path, so it
            // must be restored here for later tests.
            path.set(null, "unisdk/sdkconfig.json");
        }
    }

    /**
     * Registers the DingTalk package with versionCode 20 in the shadow package manager so a login
     * finds it installed.
     */
    private void installDingTalk() {
        PackageInfo info = new PackageInfo();
        info.packageName = DINGTALK_PACKAGE;
        info.versionCode = 20;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent login() {
        // Logs in on channel ONE and returns the request intent that was started, or null if none
        // was started.
        LuaCall.invoke("UNISDK_LOGIN", "{\"channel\":\"ONE\",\"params\":{}}", null);
        drain();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** DingTalk answers by starting the callback activity; returns what Lua gets. */
    private JSONObject answer(int errCode, String code, String state) throws Exception {
        // Builds the intent DingTalk would send back, with error code, error text, auth code and
        // state.
        Intent intent = new Intent().putExtra(EXTRA_ERR_CODE, errCode).putExtra(EXTRA_ERR_STR, "e")
                .putExtra(EXTRA_AUTH_CODE, code).putExtra(EXTRA_STATE, state);
        Activity callback = Robolectric.buildActivity(DDShareActivity.class, intent).setup().get();
        // The callback activity finishes itself once it has handed the answer on.
        assertTrue(callback.isFinishing());
        // Login answers come to Lua as UNISDK_EVENT cbid 1.
        return msg("UNISDK_EVENT", 1);
    }

    @Test
    public void loginThroughDingTalkGivesToken() throws Exception {
        installDingTalk();
        Intent request = login();
        assertEquals(DINGTALK_PACKAGE, request.getPackage());
        assertEquals("dingoa_x3_app", request.getStringExtra(EXTRA_APP_ID));
        String state = request.getStringExtra(EXTRA_STATE);
        // The state is 32 lowercase hex characters, and the answer must return it for the login to
        // be accepted.
        assertTrue(state, state.matches("[0-9a-f]{32}"));
        JSONObject got = answer(0, "auth7", state);
        // The token is the auth code from the answer; is_test and product_code come in ext_params.
        assertEquals("{\"succ\":true,\"channel\":\"ONE\",\"channel_product_code\":\"\",\"user_id\":\"\","
                + "\"token\":\"auth7\",\"ext_params\":{\"is_test\":false,\"product_code\":\"x3\"}}", got.toString());
        // A state matches once: a second answer to the same request is refused.
        assertEquals("state mismatch", answer(0, "auth7", state).getString("msg"));
    }

    @Test
    public void loginFailuresReachLua() throws Exception {
        // DingTalk not installed: no request leaves.
        assertNull(login());
        // Without DingTalk the login fails at once with code 0 and the message shown.
        assertEquals("{\"succ\":false,\"channel\":\"ONE\",\"code\":0,\"msg\":\"没有安装钉钉，请先安装\",\"ext_params\":{}}",
                msg("UNISDK_EVENT", 1).toString());

        installDingTalk();
        // DingTalk error -2 is a cancel, sent as -AUTH_CANCEL.ordinal().
        JSONObject cancel = answer(-2, null, login().getStringExtra(EXTRA_STATE));
        assertEquals(false, cancel.getBoolean("succ"));
        assertEquals(-1, cancel.getInt("code"));

        login();
        // "0123" is not the state that was issued, so the login is refused.
        JSONObject mismatch = answer(0, "a", "0123");
        assertEquals(false, mismatch.getBoolean("succ"));
        assertEquals("state mismatch", mismatch.getString("msg"));
    }

    @Test
    public void callsReachTheNamedAdapter() throws Exception {
        Recorder rec = addRecorder();
        LuaCall.invoke("UNISDK_LOGOUT", "{\"channel\":\"REC\"}", null);
        LuaCall.invoke("UNISDK_PAY", "{\"channel\":\"REC\",\"orderId\":\"o1\",\"params\":{\"p\":1}}", null);
        LuaCall.invoke("UNISDK_EXIT", "{\"channel\":\"REC\"}", null);
        LuaCall.invoke("UNISDK_SET_PLAYER_INFO", "{\"channel\":\"REC\",\"type\":\"enter\",\"params\":{\"lv\":3}}", null);
        // The channel picks the adapter, type becomes the method name, and the remaining keys form
        // the params, e.g. {"channel":"REC","type":"c","a":1} becomes cast c {"a":1}; for the
        // async call, cbid 4 becomes the id.
        LuaCall.invoke("UNISDK_CAST", "{\"channel\":\"REC\",\"type\":\"c\",\"a\":1}", null);
        LuaCall.async_call("UNISDK_ASYNC_CALL", 4, "{\"channel\":\"REC\",\"type\":\"m\",\"b\":2}", null);
        // Runs work posted to the UI thread before the recorded calls are read.
        drain();
        assertEquals("[logout, pay o1 {\"p\":1}, exit, player enter {\"lv\":3}, cast c {\"a\":1}, async m 4 {\"b\":2}]",
                rec.calls.toString());
        // A sync call returns the adapter's answer directly, not through a callback.
        assertEquals("{\"answer\":\"s\"}", LuaCall.sync_call("UNISDK_SYNC_CALL", "{\"channel\":\"REC\",\"type\":\"s\"}", null));

        // An entry listing no ability is skipped, and the scan goes on to ONE.
        addCfg("REC", 2607);
        assertEquals("{\"sdks\":[\"ONE\"]}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{\"ability\":\"ACCOUNT\"}", null));
        // No adapter offers VIP, so the answer is an empty object rather than an empty sdks list.
        assertEquals("{}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{\"ability\":\"VIP\"}", null));
    }

    /**
     * ProxyCfg is an inner class of SDKProxy, so its constructor takes the proxy first; an empty
     * JSONObject lists no ability, and the entry is stored in proxyCfgs under the given name with
     * the given call id.
     */
    private void addCfg(String name, int callId) throws Exception {
        SDKProxy proxy = SDKProxy.getInstance();
        Constructor<?> c = Class.forName(SDKProxy.class.getName() + "$ProxyCfg")
                .getDeclaredConstructor(SDKProxy.class, JSONObject.class, int.class);
        c.setAccessible(true);
        Map<String, Object> cfgs = field(proxy, "proxyCfgs");
        cfgs.put(name, c.newInstance(proxy, new JSONObject(), callId));
    }

    @Test
    public void listenerAnswersReachLua() throws Exception {
        // Fetches the listeners the SDK holds and calls them as an adapter would, to see which
        // events reach Lua.
        EjoySDK sdk = EjoySDK.getInstance();
        AuthListener auth = field(sdk, "mAuthListener");
        PayListener pay = field(sdk, "mPayListener");
        ExitListener exit = field(sdk, "mExitListener");
        SDKDelegate delegate = field(sdk, "mDelegateImpl");
        JSONObject extra = new JSONObject("{\"k\":1}");
        UserInfo user = new UserInfo();
        user.channel = "ONE";
        user.userId = "u9";

        auth.onLogout("ONE", extra);
        pay.onSuccess("ONE", "o1", null);
        pay.onFailure("ONE", "o2", PayListener.PAY_ERROR.PAY_CANCEL, "no", extra);
        delegate.onEvent("ONE", "share", "{\"n\":1}", null);
        exit.onExit("ONE");
        exit.onCancel("ONE");
        auth.onSwitch(user, null);
        // The extra bytes come back as the callback's chunk, checked at the end through chunk[0].
        delegate.onAsyncCallResult("ONE", 9, "{\"r\":1}", new byte[]{5});

        assertEquals("{\"channel\":\"ONE\",\"ext_params\":{\"k\":1}}", take("UNISDK_EVENT", 2).msg);
        assertEquals("{\"succ\":true,\"channel\":\"ONE\",\"order_id\":\"o1\",\"ext\":{}}", take("UNISDK_EVENT", 3).msg);
        // The two pay events share cbid 3 and come out in queue order: the success first, then the
        // failure.
        assertEquals("{\"succ\":false,\"channel\":\"ONE\",\"order_id\":\"o2\",\"error_code\":\"PAY_CANCEL\","
                + "\"error_message\":\"no\",\"ext\":{\"k\":1}}", take("UNISDK_EVENT", 3).msg);
        assertEquals("{\"channel\":\"ONE\",\"type\":\"share\",\"body\":{\"n\":1}}", take("UNISDK_EVENT", 4).msg);
        assertEquals("{\"channel\":\"ONE\",\"succ\":true}", take("UNISDK_EVENT", 6).msg);
        assertEquals("{\"channel\":\"ONE\",\"succ\":false}", take("UNISDK_EVENT", 6).msg);
        assertEquals("{\"succ\":true,\"channel\":\"ONE\",\"user_id\":\"u9\",\"ext_params\":{}}",
                take("UNISDK_EVENT", 7).msg);
        EjoySDK.LuaCallbackAction async = take("ASYNC_CALL", 9);
        assertEquals("{\"r\":1} 5", async.msg + " " + async.chunk[0]);
    }

    @Test
    public void activityResultGoesToOwnerOfCallId() throws Exception {
        Recorder rec = addRecorder();
        addCfg("REC", 2607);
        SDKProxy proxy = SDKProxy.getInstance();
        // ONE's request code 3 is sent as 26063, so the result can later be matched to ONE.
        proxy.startActivityForResult(activity, "ONE", new Intent("one"), 3);
        assertEquals(26063, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        proxy.startActivityForResult(activity, "REC", new Intent("rec"), 5);
        // A code carrying no known call id reaches every adapter unchanged.
        activity.startActivityForResult(new Intent("plain"), 77);
        for (String action : new String[]{"one", "rec", "plain"}) {
            // Each result is matched to its pending request by intent action.
            shadowOf(activity).receiveResult(new Intent(action), Activity.RESULT_OK, null);
        }
        // REC sees its own code restored to 5 and the plain 77, but not ONE's result.
        assertEquals("[result 5, result 77]", rec.calls.toString());
    }
}
