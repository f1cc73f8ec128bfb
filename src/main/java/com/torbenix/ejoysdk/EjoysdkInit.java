package com.torbenix.ejoysdk;

import android.app.Activity;

import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;

/**
 * Runs the UniSDK init and keeps its outcome until a listener takes it. SDKProxy may answer at
 * once or later, so an outcome already known goes to a listener as it is set, and a later one to
 * the listener set by then. Each outcome is handed over once.
 */
public class EjoysdkInit {

    public interface InitListener {
        void onSuccess();

        void onFailure(int code, String msg);
    }

    private static InitListener sListener;
    // Null while no outcome waits to be handed over.
    private static Boolean sSucc;
    private static String sMsg;

    public static void init(Activity activity, SDKDelegate delegate) {
        sSucc = null;
        SDKProxy.getInstance().init(activity, new com.torbenix.unisdk.InitListener() {
            @Override
            public void onInitSuccess(String channel) {
                report(true, null);
            }

            @Override
            public void onInitFailure(String channel, String errinfo) {
                report(false, errinfo);
            }
        }, delegate);
    }

    public static void setInitListener(InitListener listener) {
        sListener = listener;
        deliver();
    }

    private static void report(boolean succ, String msg) {
        sSucc = succ;
        sMsg = msg;
        deliver();
    }

    private static void deliver() {
        Boolean succ = sSucc;
        if (sListener == null || succ == null) {
            return;
        }
        sSucc = null;
        if (succ) {
            sListener.onSuccess();
        } else {
            sListener.onFailure(-1, sMsg);
        }
    }
}
