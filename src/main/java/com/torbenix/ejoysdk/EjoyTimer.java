package com.torbenix.ejoysdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * One-shot timers for async_call: cbid is answered with an empty object on the UI thread.
 */
public class EjoyTimer {
    /** Answers after params "delay" milliseconds (0 if missing). */
    public static void once(final int cbid, JSONObject params, byte[] chunk) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                LuaCall.onAsyncCallResponse(cbid, new JSONObject(), null);
            }
        }, params.optLong("delay"));
    }
}
