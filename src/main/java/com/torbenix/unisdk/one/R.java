package com.torbenix.unisdk.one;

public final class R {

	private R() {
	}
}
