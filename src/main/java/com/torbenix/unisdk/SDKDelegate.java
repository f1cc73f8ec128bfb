package com.torbenix.unisdk;

/**
 * Lets an adapter answer an async call by its id, or raise an event of its own, towards Lua.
 */
public interface SDKDelegate {
	void onAsyncCallResult(String channel, int id, String body, byte[] chunk);

	void onEvent(String channel, String type, String body, byte[] chunk);
}
