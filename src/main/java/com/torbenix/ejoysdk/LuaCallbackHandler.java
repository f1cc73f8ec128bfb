package com.torbenix.ejoysdk;

/**
 * Handed in by the host to choose the thread that Lua callbacks run on.
 */
public interface LuaCallbackHandler {
    void post(Runnable runnable);
}
