package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.torbenix.ejoysdk.EjoyPermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers permission questions through GrantCallback. Requests shown to the user wait here until
 * the activity hands on its permission result.
 */
public class GrantManager {
    private static Map<String, List<GrantCallback>> pending = new HashMap<String, List<GrantCallback>>();

    /**
     * Tells each permission's present state, granted or denied, without asking the user.
     */
    public static void checkPermissions(Activity activity, String[] permissions, GrantCallback callback) {
        for (String permission : permissions) {
            if (EjoyPermissionHelper.checkPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(permission);
            } else {
                callback.onDeny(permission);
            }
        }
    }

    /**
     * Granted permissions answer at once. The others are asked for, unless the user chose never to
     * be asked again, and answered by onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, GrantCallback callback) {
        for (String permission : permissions) {
            if (EjoyPermissionHelper.checkPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(permission);
            } else if (EjoyPermissionHelper.requestPermission(activity, permission) == EjoyPermissionHelper.PERMISSION_STATE_NEVER_SHOW_REQ) {
                callback.onDenyNeverAsk(permission);
            } else {
                List<GrantCallback> callbacks = pending.get(permission);
                if (callbacks == null) {
                    callbacks = new ArrayList<GrantCallback>();
                    pending.put(permission, callbacks);
                }
                callbacks.add(callback);
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != EjoyPermissionHelper.REQUEST_PERMISSION_CODE) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            List<GrantCallback> callbacks = pending.remove(permissions[i]);
            if (callbacks == null) {
                continue;
            }
            for (GrantCallback callback : callbacks) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    callback.onGranted(permissions[i]);
                } else {
                    callback.onDeny(permissions[i]);
                }
            }
        }
    }
}
