/*
 * Checks the Java side of the Lua bridge: adapters and config loaded at startup, the main
 * activity's handling of launch URLs and duplicate starts, the callback queue read through tick,
 * an embedded Lua state, the key store, logging, crash listeners, phone signal and the forwarding
 * of activity events. Each test calls in the way Lua would, through LuaCall or EjoySDK, and reads
 * answers from the callback queue.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import com.torbenix.ejoysdk.utils.NetworkUtil;
import com.torbenix.ta.utdid2.test.MainActivity;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.one.VendorSDK;
import com.torbenix.unitysdk.UnitySdkActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

public class LuaBridgeTest extends SdkTestBase {

    @Test
    public void startLoadsAdaptersAndSendsLaunchUrl() throws Exception {
        // The adapter named ONE is a VendorSDK, and the main activity's class name comes from the
        // SDK meta config.
        assertTrue(SDKProxy.getInstance().getSDKAdatper("ONE") instanceof VendorSDK);
        assertEquals("com.torbenix.unitysdk.UnitySdkActivity",
                SDKProxy.getInstance().getConfig(SDKProxy.SDKMetaConfig.MAIN_ACTIVITY));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("x3://open?room=7"));
        // Starting the activity with a VIEW intent sends its data URI to Lua as an APP_EVENT of
        // type handleOpenUrl on id 0.
        Robolectric.buildActivity(UnitySdkActivity.class, intent).setup();
        JSONObject url = msg("APP_EVENT", 0);
        assertEquals("handleOpenUrl", url.getString("type"));
        assertEquals("x3://open?room=7", url.getString("url"));
    }

    @Test
    public void broughtToFrontDuplicateFinishes() {
        // An activity started with BROUGHT_TO_FRONT while the test activity already runs marks
        // itself a repeat and finishes, and the first one keeps running.
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        UnitySdkActivity duplicate = Robolectric.buildActivity(UnitySdkActivity.class, intent).setup().get();
        assertTrue(duplicate.mRepeatCreate);
        assertTrue(duplicate.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void callbacksQueueInOrderUntilTick() throws Exception {
        // Callbacks of different types share one queue and leave it through tick in the order they
        // were sent; a null chunk stays null.
        LuaCall.sendWebViewEvent(1, new JSONObject("{\"a\":1}"), null);
        LuaCall.sendGooglePlayBillingEvent(2, new JSONObject("{\"b\":2}"), new byte[]{7});
        LuaCall.onAsyncCallResponse(3, new JSONObject(), null);
        List<String> got = new ArrayList<>();
        for (EjoySDK.LuaCallbackAction a = LuaCall.tick(); a != null; a = LuaCall.tick()) {
            got.add(a.cb_type + " " + a.cbid + " " + a.msg + " " + (a.chunk == null ? 0 : a.chunk[0]));
        }
        assertEquals("[WEBVIEW_EVENT 1 {\"a\":1} 0, GPB_EVENT 2 {\"b\":2} 7, ASYNC_CALL 3 {} 0]", got.toString());
        // An empty queue gives null.
        assertNull(LuaCall.tick());
    }

    @Test
    public void luaStateRunsScriptsAndReceivesCallbacks() throws Exception {
        EjoySDK sdk = EjoySDK.getInstance();
        // This answer is queued before any Lua state exists, and it is still delivered later as
        // the first of the two callbacks.
        LuaCall.onAsyncCallResponse(5, new JSONObject("{\"early\":true}"), null);

        // After luaInit with true the state is still 0; scripts run only after the call with false
        // and initLuaLoader.
        sdk.luaInit(0, true);
        assertEquals(0, sdk.getLuaState());
        sdk.luaInit(0, false);
        sdk.initLuaLoader();
        sdk.doString("return 6 * 7");
        // getLastResult gives the script's return value as text, so 6 * 7 comes back as 42.
        assertEquals("42", sdk.getLastResult());

        assertTrue(sdk.tick(sdk.getLuaState(), true));
        assertFalse(sdk.tick(sdk.getLuaState(), false));
        LuaCall.sendWebViewEvent(6, new JSONObject(), "hi".getBytes());
        // By the time this script runs, both queued callbacks sit in the Lua table
        // ejoysdk_callbacks in queue order, with msg, cb_type, cbid and chunk fields and the chunk
        // as a Lua string.
        sdk.doString("local c = ejoysdk_callbacks return #ejoysdk_callbacks .. ' ' .. c[1].msg .. ' '"
                + " .. c[2].cb_type .. c[2].cbid .. c[2].chunk");
        assertEquals("2 {\"early\":true} WEBVIEW_EVENT6hi", sdk.getLastResult());
        // Handing the callbacks to Lua has emptied the Java queue.
        assertNull(LuaCall.tick());
    }

    @Test
    public void keyStoreKeepsValues() throws Exception {
        // Keys are kept per service: deleting k leaves k2, and clearing the service removes what
        // remains.
        LuaCall.invoke("KEYSTORE_SET", "{\"service\":\"s\",\"key\":\"k\",\"value\":\"v\"}", null);
        LuaCall.invoke("KEYSTORE_SET", "{\"service\":\"s\",\"key\":\"k2\",\"value\":\"w\"}", null);
        assertEquals("{\"value\":\"v\"}", LuaCall.sync_call("KEYSTORE_GET", "{\"service\":\"s\",\"key\":\"k\"}", null));
        LuaCall.invoke("KEYSTORE_DELETE", "{\"service\":\"s\",\"key\":\"k\"}", null);
        // A missing key is answered with an empty object.
        assertEquals("{}", LuaCall.sync_call("KEYSTORE_GET", "{\"service\":\"s\",\"key\":\"k\"}", null));
        assertEquals("{\"value\":\"w\"}", LuaCall.sync_call("KEYSTORE_GET", "{\"service\":\"s\",\"key\":\"k2\"}", null));
        LuaCall.invoke("KEYSTORE_CLEAR", "{\"service\":\"s\"}", null);
        assertEquals("{}", LuaCall.sync_call("KEYSTORE_GET", "{\"service\":\"s\",\"key\":\"k2\"}", null));
        // Params that are not JSON give null.
        assertNull(LuaCall.sync_call("KEYSTORE_GET", "not json", null));
    }

    @Test
    public void openLogSwitchesLogging() {
        // OPEN_LOG with is_open true turns INFO logging under tag EjoySDK on, and an OPEN_LOG
        // without is_open turns it off, so hidden is never logged; LOG_PARAMS logs its params with
        // a Lua prefix.
        LuaCall.invoke("OPEN_LOG", "{\"is_open\":true}", null);
        EjoySDK.output("shown");
        LuaCall.invoke("LOG_PARAMS", "{\"n\":1}", null);
        LuaCall.invoke("OPEN_LOG", "{}", null);
        EjoySDK.output("hidden");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EjoySDK")) {
            if (item.type == Log.INFO) {
                logged.add(item.msg);
            }
        }
        assertEquals("[shown, [ejoysdk lua] log params: {\"n\":1}]", logged.toString());
    }

    @Test
    public void crashListenersAreToldWithLogType() {
        final List<String> told = new ArrayList<>();
        EjoyCrash.OnReceiveErrorListener listener = new EjoyCrash.OnReceiveErrorListener() {
            @Override
            public void onReceiveError(String logType, String type, String detail_msg) {
                told.add(logType + " " + type + " " + detail_msg);
            }
        };
        // Registering the same listener twice, and registering null, still give one call per
        // error, as the expected list shows.
        EjoyCrash.registerErrorListener(listener);
        EjoyCrash.registerErrorListener(listener);
        EjoyCrash.registerErrorListener(null);
        EjoyCrash.onLuaError("nil", "trace");
        // The log type is lua for a Lua error and csharp for a C# one, followed by the type and
        // detail.
        EjoyCrash.onCSharpError("npe", "stack");
        EjoyCrash.unRegisterErrorListener(listener);
        // After unRegisterErrorListener the listener hears nothing more.
        EjoyCrash.onLuaError("late", "x");
        assertEquals("[lua nil trace, csharp npe stack]", told.toString());
    }

    @Test
    public void phoneSignalGivesTypeAndLevel() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Both requests come before any signal strength is known, so they wait; once a strength
        // arrives both get the same answer.
        NetworkUtil.getPhoneSignal(8);
        NetworkUtil.getPhoneSignal(10);
        shadowOf(tm).setSignalStrength(new SignalStrength());
        JSONObject signal = msg("ASYNC_CALL", 8);
        // A default SignalStrength gives level 0 on a mobile network.
        assertEquals(NetworkUtil.TYPE_MOBILE, signal.getInt("type"));
        assertEquals(0, signal.getInt("level"));
        assertEquals(signal.toString(), msg("ASYNC_CALL", 10).toString());
        // later calls are answered at once, with no listener added
        NetworkUtil.getPhoneSignal(11);
        assertEquals(signal.toString(), msg("ASYNC_CALL", 11).toString());
        // phoneStateRegistrations is the telephony shadow's private map of registered listeners,
        // read through field.
        assertEquals(1, ((Map<?, ?>) field(shadowOf(tm), "phoneStateRegistrations")).size());

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the answer holds only a type, 1, and no level.
        NetworkUtil.getPhoneSignal(9);
        assertEquals("{\"type\":1}", take("ASYNC_CALL", 9).msg);
    }

    @Test
    public void testActivityShowsOptionsMenu() {
        // The test activity builds without finishing and offers an options menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main)));
    }

    @Test
    public void activityForwardsReachTheSdk() throws Exception {
        Recorder recorder = addRecorder();
        // A back press reaches Lua as an APP_EVENT on id 2 with an empty body and does not finish
        // the activity.
        activity.onBackPressed();
        assertEquals("{}", take("APP_EVENT", 2).msg);
        // Configuration changes and state saves reach the recorder in that order.
        controller.configurationChange(new Configuration());
        controller.saveInstanceState(new Bundle());
        assertEquals("[config, save]", recorder.calls.toString());
        assertFalse(activity.isFinishing());
    }
}
