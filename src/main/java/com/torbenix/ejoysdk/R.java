package com.torbenix.ejoysdk;

public final class R {
    private R() {
    }
}
