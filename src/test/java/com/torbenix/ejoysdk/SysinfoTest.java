/*
 * Checks the system-information calls that Lua reaches through LuaCall. Each test first sets a
 * device value with Robolectric shadows, Settings, a sticky broadcast or shared preferences, then
 * compares the exact JSON text returned. It also covers how a stored id is kept, how network types
 * map to SDK codes, and how window cutout insets are reported. Further tests check that opening a
 * URL starts a viewer and that a one-shot timer fires only once the main-looper clock reaches its
 * delay.
 */
package com.torbenix.ejoysdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.ViewRootImpl;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SysinfoTest extends SdkTestBase {

    /**
     * Sends empty JSON params and no extra bytes, and returns the answer text as given.
     */
    private static String call(String type) {
        return LuaCall.sync_call(type, "{}", null);
    }

    @Test
    public void sysinfoReadsTheDevice() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setBrand("google");
        ShadowBuild.setVersionRelease("15.1");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x30002 is 3 and 2, reported as "3.2".
        gl.reqGlEsVersion = 0x30002;
        shadowOf(am).setDeviceConfigurationInfo(gl);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.totalMem = 4000;
        mem.availMem = 1500;
        mem.lowMemory = true;
        shadowOf(am).setMemoryInfo(mem);
        // Sticky, so the battery state stays available after sending; level 50 on scale 200 is 25
        // percent, and status FULL is expected to report charging true.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // Both SYSINFO_IDFA and GET_GOOGLE_ADVERTISING_ID are expected to answer with the ad-77
        // stored here.
        activity.getSharedPreferences("advertising_id_stub", Context.MODE_PRIVATE).edit()
                .putString("advertising_id", "ad-77").commit();

        assertEquals("{\"model\":\"Pixel 9\"}", call("SYSINFO_MODEL"));
        assertEquals("{\"brand\":\"google\"}", call("SYSINFO_BRAND"));
        assertEquals("{\"os_version\":\"15.1\"}", call("SYSINFO_OS_VERSION"));
        assertEquals("{\"device_id\":\"a1b2c3\"}", call("SYSINFO_DEVICE_ID"));
        assertEquals("{\"version\":\"3.2\"}", call("SYSINFO_OPENGL"));
        assertEquals("{\"total_memory\":4000,\"available_memory\":1500,\"low_memory\":true}",
                call("SYSINFO_MEMORY"));
        assertEquals("{\"level\":25,\"charging\":true}", call("SYSINFO_BATTERY"));
        assertEquals("{\"idfa\":\"ad-77\"}", call("SYSINFO_IDFA"));
        assertEquals("{\"value\":\"ad-77\"}", call("GET_GOOGLE_ADVERTISING_ID"));
        assertEquals("{\"app_name\":\"X3\"}", call("SYSINFO_APP_NAME"));
        assertEquals("{\"package_name\":\"com.torbenix.x3\"}", call("SYSINFO_PACKAGE_NAME"));
        assertEquals("{\"version_code\":1}", call("SYSINFO_APP_VERSION_CODE"));
        assertEquals("{\"version_name\":\"1.0\"}", call("SYSINFO_APP_VERSION_NAME"));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        JSONObject screen = new JSONObject(call("SYSINFO_SCREEN"));
        // Compares all three values in one string so a mismatch shows them together; density is
        // cast to float so its text matches dm.density.
        assertEquals(dm.widthPixels + "x" + dm.heightPixels + "@" + dm.density, screen.getInt("width")
                + "x" + screen.getInt("height") + "@" + (float) screen.getDouble("density"));
    }

    @Test
    public void utdidIsMadeOnceAndKept() throws Exception {
        String utdid = new JSONObject(call("GET_UTDID")).getString("value");
        // The value is not known ahead of time, so only its length is fixed here; the later
        // asserts require the same value every time.
        assertEquals(36, utdid.length());
        assertEquals("{\"value\":\"" + utdid + "\"}", call("GET_UTDID"));
        // The same value under service device_ids and key utdid shows where it is stored.
        assertEquals("{\"value\":\"" + utdid + "\"}",
                LuaCall.sync_call("KEYSTORE_GET", "{\"service\":\"device_ids\",\"key\":\"utdid\"}", null));
    }

    @Test
    public void networkTypeMapsToSdkCodes() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        StringBuilder got = new StringBuilder();
        // WIFI appears twice: with i < 3 the first three networks are marked available and the
        // last WIFI is not, so the expected codes run 2, 3, 4 and then 1.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIFI};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    types[i], 0, i < 3, NetworkInfo.State.CONNECTED));
            got.append(call("SYSINFO_NETWORK_TYPE"));
        }
        // No active network at all also gives type 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        got.append(call("SYSINFO_NETWORK_TYPE"));
        assertEquals("{\"type\":2}{\"type\":3}{\"type\":4}{\"type\":1}{\"type\":1}", got.toString());
    }

    @Test
    public void cutoutGivesTheWindowsSafeInsets() {
        // Before any cutout has been applied the answer is an empty object.
        assertEquals("{}", call("GET_CUTOUT_INFO"));
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // Copies the current insets state, then adds a cutout whose safe insets are left 6, top
        // 80, right 7, bottom 40, in the order Insets.of takes them.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(6, 80, 7, 40), null, new Rect(100, 0, 220, 80), null, null));
        root.getInsetsController().onStateChanged(state);
        // Lets the posted inset dispatch run before the cutout is queried again.
        drain();
        assertEquals("{\"value\":{\"left\":6,\"top\":80,\"right\":7,\"bottom\":40}}", call("GET_CUTOUT_INFO"));
    }

    @Test
    public void openUrlStartsAViewer() {
        // invoke returns nothing, so the drain below runs the posted start before the started
        // intent is read.
        LuaCall.invoke("SYSINFO_OPEN_URL", "{\"url\":\"https://example.com/a?b=1\"}", null);
        drain();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a?b=1", started.getDataString());
    }

    @Test
    public void timerAnswersAtItsDelay() throws Exception {
        // TIMER_ONCE with cbid 4 and a 500 ms delay; the first drain only runs the work that
        // schedules it.
        LuaCall.async_call("TIMER_ONCE", 4, "{\"delay\":500}", null);
        drain();
        // At 499 ms nothing is queued yet; one more millisecond reaches 500 and brings ASYNC_CALL
        // 4 with an empty body.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, drain().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("{}", take("ASYNC_CALL", 4).msg);
    }
}
