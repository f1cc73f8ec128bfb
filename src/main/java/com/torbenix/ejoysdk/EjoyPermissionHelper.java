package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

public class EjoyPermissionHelper {

    /**
     * Results come back to the activity's onRequestPermissionsResult with this request code.
     */
    public static int REQUEST_PERMISSION_CODE = 1337;
    public static int PERMISSION_STATE_SHOW_REQ = 0;
    public static int PERMISSION_STATE_NEVER_SHOW_REQ = 1;

    private static String SERVICE_KEY = "EjoySDKPermissionHelper";

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. On M and above, apps
     * targeting M or later use the runtime check, and older targets use PermissionChecker. If the
     * package lookup fails, target stays KITKAT (19) and the PermissionChecker path is taken.
     */
    public static int checkPermission(Activity ctx, String permission) {
        int ret = ContextCompat.checkSelfPermission(ctx, permission);
        int target = Build.VERSION_CODES.KITKAT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                target = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (target >= Build.VERSION_CODES.M) {
                ret = ctx.checkSelfPermission(permission);
            } else {
                ret = PermissionChecker.checkSelfPermission(ctx, permission);
            }
        }
        return ret;
    }

    /**
     * get permission state
     * @param ctx activity
     * @param permission permission code
     * @return int
     *      PERMISSION_STATE_SHOW_REQ: 0
     *      PERMISSION_STATE_NEVER_SHOW_REQ: 1
     */
    public static int requestPermission(Activity ctx, String permission) {
        boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission);
        // Per-permission flag kept in SharedPreferences, false until first stored.
        boolean lastState = getLastRequestState(permission);
        if(lastState && !shouldRequest) {
            // the rationale was requested last time but no longer is, so the request will not be shown again
            return PERMISSION_STATE_NEVER_SHOW_REQ;
        }
        // Stores whether a rationale was due this time. A true value followed later by false is
        // how the never-ask-again case above is detected.
        setLastRequestState(permission, shouldRequest);
        ActivityCompat.requestPermissions(ctx,
                new String[] {permission}, REQUEST_PERMISSION_CODE);
        return PERMISSION_STATE_SHOW_REQ;
    }

    public static void gotoAppSettings(Activity activity) {
        Uri packageURI = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        activity.startActivity(intent);
    }

    private static boolean getLastRequestState(String permission) {
        return getKey(SERVICE_KEY, permission, false);
    }

    private static void setLastRequestState(String permission, boolean shouldRequest) {
        setKey(SERVICE_KEY, permission, shouldRequest);
    }

    private static boolean getKey(String domain, String key, boolean defaultValue) {
        Context ctx = EjoySDK.getInstance().getCtx();
        return ctx.getSharedPreferences(domain, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    private static void setKey(String domain, String key, boolean value) {
        Context ctx = EjoySDK.getInstance().getCtx();
        // commit writes synchronously, so the flag is stored before the permission dialog is
        // requested.
        ctx.getSharedPreferences(domain, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
