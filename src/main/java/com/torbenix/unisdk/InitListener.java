/*
 * Reports, per channel, that an adapter's init succeeded or why it failed.
 */
package com.torbenix.unisdk;

public interface InitListener {
	void onInitSuccess(String channel);

	void onInitFailure(String channel, String errinfo);
}
