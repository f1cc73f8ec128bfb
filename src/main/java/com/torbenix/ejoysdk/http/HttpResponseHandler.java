package com.torbenix.ejoysdk.http;

import java.util.List;
import java.util.Map;

/** Receives an in-memory response on the client's worker thread; exactly one method is called per request. */
public abstract class HttpResponseHandler {

    /** 2xx status. */
    public abstract void onSuccess(int status, Map<String, List<String>> headers, byte[] content);

    /** Any other status, with the error body. */
    public abstract void onFailure(int status, Map<String, List<String>> headers, byte[] content);

    /** The request could not be completed (IOException etc.). */
    public abstract void onFailure(Throwable error);
}
