/*
 * Answers device and app queries with small JSONObjects built from the activity EjoySDK holds,
 * Android system services, Build fields and the Play services advertising id client. Most getters
 * go through single() for a one-key reply, while the others put several keys and return whatever
 * was put before any JSONException. getUtdid keeps a generated id in EjoyUtils' key store, so
 * repeated calls agree. Caught failures are printed, and the caller gets an empty or partial
 * object, or null.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.NetworkUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app facts for sync_call, read from the SDK's activity. Each getter returns the
 * JSONObject it managed to fill.
 */
public class EjoySysinfo {
    /**
     * Name of the EjoyUtils key store that holds the generated utdid.
     */
    private static final String ID_SERVICE = "device_ids";

    /**
     * Most getters read through this, so their answers follow whichever activity EjoySDK holds at
     * the moment of the call.
     */
    private static Activity ctx() {
        return EjoySDK.getInstance().getCtx();
    }

    /**
     * One-key reply. A JSONException is printed and the object comes back empty. A null value
     * makes put remove the key, which is how idfa ends up without it.
     */
    private static JSONObject single(String key, Object value) {
        JSONObject ret = new JSONObject();
        try {
            ret.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static JSONObject getOpenGLInfo(JSONObject params, byte[] chunk) {
        // The GL ES version comes from the device configuration as a string such as "3.2".
        ActivityManager am = (ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE);
        return single("version", am.getDeviceConfigurationInfo().getGlEsVersion());
    }

    public static JSONObject getScreen(JSONObject params, byte[] chunk) {
        // Width and height are pixels from the resources' display metrics. Density is the scale
        // factor, for example 2.0 for two pixels per dp.
        DisplayMetrics dm = ctx().getResources().getDisplayMetrics();
        JSONObject ret = new JSONObject();
        try {
            ret.put("width", dm.widthPixels);
            ret.put("height", dm.heightPixels);
            ret.put("density", dm.density);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** Without an advertising id the key is left out. */
    public static JSONObject idfa(JSONObject params, byte[] chunk) {
        return single("idfa", getGoogleAdvertisingId());
    }

    public static JSONObject getAppName() {
        PackageManager pm = ctx().getPackageManager();
        // The label is read from the manifest's application entry and turned into plain text.
        return single("app_name", pm.getApplicationLabel(ctx().getApplicationInfo()).toString());
    }

    public static JSONObject getPackageName() {
        return single("package_name", ctx().getPackageName());
    }

    public static JSONObject getAppVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? new JSONObject() : single("version_code", info.versionCode);
    }

    public static JSONObject getAppVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? new JSONObject() : single("version_name", info.versionName);
    }

    /**
     * Looks up this app's own package with no extra flags. It returns null after
     * NameNotFoundException, and both version getters turn that into an empty object.
     */
    private static PackageInfo packageInfo() {
        try {
            return ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** "level" is a percentage; "charging" is also true when full. Empty if no battery state was sent. */
    public static JSONObject getBattery() {
        JSONObject ret = new JSONObject();
        // ACTION_BATTERY_CHANGED is sticky, so registering a null receiver only returns the last
        // broadcast and leaves nothing registered.
        Intent battery = ctx().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return ret;
        // Missing extras fall back to level -1, scale 100 and status -1.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        try {
            // Integer division to a percent: level 45 of scale 50 gives 90. A missing level with
            // the default scale gives -100/100 = -1. A non-positive scale keeps the raw level.
            ret.put("level", scale > 0 ? level * 100 / scale : level);
            ret.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** Sizes are in bytes. */
    public static JSONObject getMemory(Context context) {
        // Uses the context passed in, not the SDK activity. getMemoryInfo fills the MemoryInfo
        // object handed to it.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        JSONObject ret = new JSONObject();
        try {
            ret.put("total_memory", info.totalMem);
            ret.put("available_memory", info.availMem);
            ret.put("low_memory", info.lowMemory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** "type" holds NetworkUtil's TYPE_* codes, as in its signal replies. */
    public static JSONObject getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        int type;
        // A network that is active but not available counts as not available. Ethernet, VPN and
        // any other type map to unknown.
        if (info == null || !info.isAvailable())
            type = NetworkUtil.TYPE_NOT_AVAILABLE;
        else if (info.getType() == ConnectivityManager.TYPE_WIFI)
            type = NetworkUtil.TYPE_WIFI;
        else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            type = NetworkUtil.TYPE_MOBILE;
        else
            type = NetworkUtil.TYPE_UNKNOWN;
        return single("type", type);
    }

    public static JSONObject getOSVersion() {
        // This is the user-visible release string such as "13", not the API level.
        return single("os_version", Build.VERSION.RELEASE);
    }

    public static JSONObject deviceId() {
        // Settings.Secure.getString returns null when the value is unset, and single then leaves
        // "device_id" out.
        return single("device_id", Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static JSONObject getModel() {
        return single("model", Build.MODEL);
    }

    public static JSONObject getBrand() {
        return single("brand", Build.BRAND);
    }

    /** Made once and kept in the "device_ids" key store, so later calls return the same id. */
    public static synchronized String getUtdid() {
        // The default is null, so null here means no id has been stored yet.
        String id = EjoyUtils.getString(ID_SERVICE, "utdid", null);
        // Because the method is synchronized, concurrent first calls in this process share one
        // generated id instead of each storing their own.
        if (id == null) {
            id = UUID.randomUUID().toString();
            EjoyUtils.setKey(ID_SERVICE, "utdid", id);
        }
        return id;
    }

    /** Null when the id cannot be read. Google's client must not be called on the UI thread. */
    public static String getGoogleAdvertisingId() {
        try {
            // This call blocks on Play services. Any exception, including Play services being
            // absent, ends in null.
            return AdvertisingIdClient.getAdvertisingIdInfo(ctx()).getId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Safe insets in pixels; null before API 28, before the window is attached, or with no cutout. */
    public static JSONObject getCutoutInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;
        WindowInsets insets = ctx().getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null)
            return null;
        JSONObject ret = new JSONObject();
        try {
            ret.put("left", cutout.getSafeInsetLeft());
            ret.put("top", cutout.getSafeInsetTop());
            ret.put("right", cutout.getSafeInsetRight());
            ret.put("bottom", cutout.getSafeInsetBottom());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void openUrl(JSONObject params, byte[] chunk) {
        // No catch here: an exception from startActivity, such as ActivityNotFoundException when
        // no app handles the url, reaches the caller. A missing "url" parses as an empty Uri.
        ctx().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.optString("url"))));
    }
}
