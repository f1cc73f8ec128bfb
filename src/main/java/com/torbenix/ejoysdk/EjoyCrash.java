/*
 * Passes Lua and C# error reports to every registered listener, tagging each with "lua" or
 * "csharp" so that one listener interface serves both sources. Listeners are kept in a static
 * HashSet, so a listener registered twice is called once per error. Register and unregister both
 * ignore null.
 */
package com.torbenix.ejoysdk;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unused"})
public class EjoyCrash {
    private static Set<OnReceiveErrorListener> sErrListenerSet = new HashSet<>();

    public static void onLuaError(String type, String detail_msg) {
        for (OnReceiveErrorListener listener : sErrListenerSet) {
            listener.onReceiveError(OnReceiveErrorListener.LOGTYPE_LUA, type, detail_msg);
        }
    }

    public static void onCSharpError(String type, String detail_msg) {
        for (OnReceiveErrorListener listener : sErrListenerSet) {
            listener.onReceiveError(OnReceiveErrorListener.LOGTYPE_CSHARP, type, detail_msg);
        }
    }

    public static void registerErrorListener(OnReceiveErrorListener callback) {
        if (callback != null) {
            sErrListenerSet.add(callback);
        }
    }

    public static void unRegisterErrorListener(OnReceiveErrorListener callback) {
        if (callback == null) {
            return;
        }
        sErrListenerSet.remove(callback);
    }

    public interface OnReceiveErrorListener {
        String LOGTYPE_LUA = "lua";
        String LOGTYPE_CSHARP = "csharp";

        void onReceiveError(String logType, String type, String detail_msg);
    }
}
