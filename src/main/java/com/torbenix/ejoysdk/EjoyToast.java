/*
 * Shows a toast on the SDK activity through ToastOpener, with the "message" text ("" when missing)
 * and "option" as JSON text. Any exception is printed, not thrown.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.toast.ToastOpener;

import org.json.JSONObject;

public class EjoyToast {

    /**
     * A missing "option" object is sent as "{}".
     */
    public static void open(JSONObject params, byte[] chunk) {
        try {
            String message = params.optString("message");
            JSONObject option = params.optJSONObject("option");
            ToastOpener.open(EjoySDK.getInstance().getCtx(), message,
                    option == null ? "{}" : option.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
