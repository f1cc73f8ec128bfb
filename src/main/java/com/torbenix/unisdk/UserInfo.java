/*
 * Holds the channel, product code, user ID and token passed to login and switch callbacks.
 */
package com.torbenix.unisdk;

public class UserInfo {
	public String channel;
	public String channelProductCode;
	public String userId;
	public String token;
}
