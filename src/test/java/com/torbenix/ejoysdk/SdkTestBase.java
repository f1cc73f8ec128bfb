/*
 * Robolectric base for the SDK tests: before each test it nulls selected static fields and then
 * builds and starts UnitySdkActivity, so each test begins with a freshly set-up activity. Tests
 * read what Lua would receive through drain, which runs due UI-thread work and moves every queued
 * LuaCall.tick() result into received, and through take, which polls for one callback by type and
 * cbid and removes it. field reads private state by reflection, and addRecorder puts a Recorder
 * adapter into SDKProxy's adapter map so a test can see which adapter calls reach it.
 */
package com.torbenix.ejoysdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.torbenix.ejoysdk.browser.BrowserDialogFragment;
import com.torbenix.ejoysdk.modal.ModalDialogFragment;
import com.torbenix.ejoysdk.toast.ToastDialogFragment;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unitysdk.UnitySdkActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torbenix.unisdk.SDKProxyBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as the host does (UnitySdkActivity with the shipped sdkconfig.json) and reads
 * the callbacks that Lua would get from LuaCall.tick(). Singletons and the kept init outcome are
 * dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ActivityController<UnitySdkActivity> controller;
    protected UnitySdkActivity activity;
    /**
     * Collects callbacks across drain calls; take removes only the one it matches, so the rest
     * stay for later takes.
     */
    protected final List<EjoySDK.LuaCallbackAction> received = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        // The statics are cleared before the activity is built, so its setup never meets objects
        // left by an earlier test.
        for (Class<?> c : new Class<?>[]{EjoySDK.class, SDKProxy.class, ModalDialogFragment.class,
                ToastDialogFragment.class, BrowserDialogFragment.class, EjoysdkInit.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Chooses fields whose type is the class itself, and every declared field of
                // EjoysdkInit; set(null, null) needs each chosen field to be static, non-final and
                // of a reference type, or it throws and the test fails in setup.
                if (f.getType() == c || c == EjoysdkInit.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // setup() drives the activity through create, start and resume as the host would.
        controller = Robolectric.buildActivity(UnitySdkActivity.class).setup();
        activity = controller.get();
    }

    /** Runs what is due on the UI thread and moves every queued callback into received. */
    protected List<EjoySDK.LuaCallbackAction> drain() {
        // Runs the tasks already due on the paused main looper without moving its clock.
        shadowOf(getMainLooper()).idle();
        // tick returns null once the queue is empty, which ends the loop.
        for (EjoySDK.LuaCallbackAction a = LuaCall.tick(); a != null; a = LuaCall.tick()) {
            received.add(a);
        }
        return received;
    }

    /** Waits (for real threads too) for the callback of that type and cbid and takes it. */
    protected EjoySDK.LuaCallbackAction take(String type, int cbid) throws Exception {
        // 1000 rounds with a 10 ms sleep give background threads at least about 10 s before the
        // test fails.
        for (int i = 0; i < 1000; i++) {
            for (Iterator<EjoySDK.LuaCallbackAction> it = drain().iterator(); it.hasNext(); ) {
                EjoySDK.LuaCallbackAction a = it.next();
                if (a.cb_type.equals(type) && a.cbid == cbid) {
                    // Removing the match means a second take with the same type and cbid finds the
                    // next one, e.g. the two pay events that both use cbid 3.
                    it.remove();
                    return a;
                }
            }
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("no " + type + " " + cbid + " in " + received.size() + " callbacks");
        return null;
    }

    protected JSONObject msg(String type, int cbid) throws Exception {
        return new JSONObject(take(type, cbid).msg);
    }

    /** A private field of an object (or of a class, for a static one), read as the program holds it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        // A Class owner means a static field of that class; getDeclaredField sees only fields
        // declared on that exact class, not inherited ones.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    /** Adds an adapter under the name REC beside the configured ones; it writes down what reaches it. */
    protected Recorder addRecorder() throws Exception {
        Recorder recorder = new Recorder();
        // Putting under REC replaces any adapter already kept under that name.
        Map<String, Object> proxies = field(SDKProxy.getInstance(), "proxies");
        proxies.put("REC", recorder);
        return recorder;
    }

    /**
     * Records each call it receives as a string, in arrival order, so tests can compare the whole
     * list at once.
     */
    protected static class Recorder extends SDKProxyBase {
        public final List<String> calls = new ArrayList<>();

        @Override
        public String getSDKName() {
            return "REC";
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode);
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            calls.add("config");
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
            calls.add("save");
        }

        @Override
        public void logout(Activity activity, org.json.JSONObject extra) {
            calls.add("logout");
        }

        @Override
        public void pay(Activity activity, String orderId, org.json.JSONObject extra) {
            calls.add("pay " + orderId + " " + extra);
        }

        @Override
        public void exit(Activity activity) {
            calls.add("exit");
        }

        @Override
        public void setPlayerInfo(Activity activity, String message, org.json.JSONObject extra) {
            calls.add("player " + message + " " + extra);
        }

        @Override
        public void jsonAsyncCall(String method, int id, String params, byte[] extra) {
            calls.add("async " + method + " " + id + " " + params);
        }

        @Override
        public String jsonSyncCall(String method, String params, byte[] extra) {
            calls.add("sync " + method + " " + params);
            // For method "s" this returns {"answer":"s"}, letting a test check that the sync
            // answer comes back unchanged.
            return "{\"answer\":\"" + method + "\"}";
        }

        @Override
        public void jsonCast(String method, String params, byte[] extra) {
            calls.add("cast " + method + " " + params);
        }
    }
}
