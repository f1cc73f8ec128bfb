// Stand-in for the game's native Lua runtime behind EjoySDK's native methods: each Lua state is a LuaJ Globals
// kept under a numeric handle, so Lua code really runs in Robolectric tests.
package com.torbenix.ejoysdk;

import android.content.res.AssetManager;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(EjoySDK.class)
public class ShadowEjoySDK {

    private static final Map<Long, Globals> states = new ConcurrentHashMap<Long, Globals>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long luaNewState() {
        long handle = nextHandle.getAndIncrement();
        states.put(handle, JsePlatform.standardGlobals());
        return handle;
    }

    /** The child state is a fresh state of its own; the parent handle and assets are not used. */
    @Implementation
    protected static long ejoySDKinit(long luaState, AssetManager am) {
        return luaNewState();
    }

    @Implementation
    protected static void luaClose(long luaState) {
        states.remove(luaState);
    }

    /** First result as text, null for nil or no result, the message text for a Lua error. */
    @Implementation
    protected static String nativeDoString(long luaState, String luaCode) {
        try {
            LuaValue ret = states.get(luaState).load(luaCode).call();
            return ret.isnil() ? null : ret.tojstring();
        } catch (LuaError e) {
            return e.getMessage();
        }
    }

    /** Calls the state's global ejoysdk_callback; a Lua error is printed, as a native pcall would not throw. */
    @Implementation
    protected static void luaCallback(long luaState, String cb_type, int cbid, String msg, byte[] chunk) {
        try {
            states.get(luaState).get("ejoysdk_callback").invoke(LuaValue.varargsOf(new LuaValue[] {
                    LuaValue.valueOf(cb_type), LuaValue.valueOf(cbid), LuaValue.valueOf(msg),
                    chunk == null ? LuaValue.NIL : LuaValue.valueOf(chunk)}));
        } catch (LuaError e) {
            e.printStackTrace();
        }
    }
}
