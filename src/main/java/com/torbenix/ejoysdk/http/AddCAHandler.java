package com.torbenix.ejoysdk.http;

/** Result of AsyncHttpClient.addCert. */
public interface AddCAHandler {
    void onSuccess();

    void onFailure();
}
