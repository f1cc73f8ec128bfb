/*
 * Reports the device's network type and, when connected, a signal level to the async callback cbid
 * through LuaCall.onAsyncCallResponse. getPhoneSignal maps the active network to this class's own
 * type codes and hands off to getSignal. getSignal answers at once from the cached signalLevel
 * once any listener has had a reading; otherwise it registers a PhoneStateListener that answers on
 * its first reading. setSignalLevel fills that shared cache, using the public getLevel on API 23
 * and later and reflection before.
 */
package com.torbenix.ejoysdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
    static final int SIGNAL_LEVEL_MAX = 4;
    /**
     * Shared cache of the last reading, 0 to 4 as SignalStrength.getLevel returns it; it starts at
     * the maximum, which is still what gets reported if the first reflective read fails.
     */
    private static int signalLevel = SIGNAL_LEVEL_MAX;

	/**
	 * Codes sent as "type"; they are this class's own values, not ConnectivityManager's.
	 */
	public final static int TYPE_NOT_AVAILABLE = 1;
    public final static int TYPE_WIFI = 2;
    public final static int TYPE_MOBILE = 3;
    public final static int TYPE_UNKNOWN = 4;

    /**
     * False until some listener has delivered a first reading; after that getSignal answers from
     * signalLevel without registering anything.
     */
    private static boolean isSignalListening = false;
    private static final String tag = "SMinsss NetworkUtil";

    public static void getPhoneSignal(final int cbid) {
        Context ctx = EjoySDK.getInstance().getCtx();
        JSONObject ret = new JSONObject();
        ConnectivityManager manager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        //无网络
        if (networkInfo == null || !networkInfo.isAvailable()) {
            try {
                // With no usable network the response carries only "type" and no "level".
                ret.put("type", TYPE_NOT_AVAILABLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, ret, null);
            return;
        }
        //有网络
        Log.i(tag, "type is: " + networkInfo.getType());
        final int networkType;
        // For example, ConnectivityManager.TYPE_WIFI becomes 2 and TYPE_MOBILE becomes 3, while
        // any other kind of network becomes 4.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI: // WIFI
                networkType = TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE: // MOBILE
                networkType = TYPE_MOBILE;
                break;
            default:
                networkType = TYPE_UNKNOWN;
        }
        getSignal(ctx, cbid, networkType);
    }

    private static void getSignal(final Context context, final int cbid, final int networkType) {
        //之前listen过则立刻回调
        if (isSignalListening) {
            try {
                JSONObject signalResp = new JSONObject();
                signalResp.put("type", networkType);
                // This level is whatever the still-registered first listener last read, so it can
                // lag behind the current signal.
                signalResp.put("level", signalLevel);
                LuaCall.onAsyncCallResponse(cbid, signalResp, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(new PhoneStateListener() {
                private boolean answered = false;

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    setSignalLevel(signalStrength);
                    // Each listener answers its own call on its first reading. The first listener
                    // to read sets the flag and keeps refreshing signalLevel for later calls; any
                    // other, registered by a call made before that reading, stops listening.
                    if (!answered) {
                        answered = true;
                        try {
                            JSONObject signalResp = new JSONObject();
                            signalResp.put("type", networkType);
                            signalResp.put("level", signalLevel);
                            LuaCall.onAsyncCallResponse(cbid, signalResp, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isSignalListening) {
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        }
                        isSignalListening = true;
                    }
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } else {
            // Without a telephony service the level is reported as the maximum, 4.
            try {
                JSONObject noSignalResp = new JSONObject();
                noSignalResp.put("type", networkType);
                noSignalResp.put("level", SIGNAL_LEVEL_MAX);
                LuaCall.onAsyncCallResponse(cbid, noSignalResp, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void setSignalLevel(SignalStrength signalStrength) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            signalLevel = signalStrength.getLevel();
        } else {
            try {
                // Before API 23 getLevel is not in the public SDK, so it is looked up and opened
                // by reflection; if that fails, signalLevel keeps its previous value.
                Method method = signalStrength.getClass().getDeclaredMethod("getLevel");
                method.setAccessible(true);
                signalLevel = (int) method.invoke(signalStrength);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
