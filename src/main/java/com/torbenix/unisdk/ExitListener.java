/*
 * Two callbacks, each given the channel, for an exit that goes ahead or is cancelled.
 */
package com.torbenix.unisdk;

public interface ExitListener {
	void onExit(String channel);

	void onCancel(String channel);
}
