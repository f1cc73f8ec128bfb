package com.torbenix.ejoysdk.http;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Receives a response whose 2xx body is streamed into {@link #file}; called on the client's worker
 * thread. A non-2xx body is not written.
 */
public abstract class FileHttpResponseHandler {

    protected File file;

    public FileHttpResponseHandler(File file) {
        this.file = file;
    }

    public abstract void onSuccess(int status, Map<String, List<String>> headers, File file);

    /** total is the content length, -1 when unknown. */
    public abstract void onProgressChanged(long received, long total);

    public abstract void onFailure(int status, Map<String, List<String>> headers, File file);

    public abstract void onFailure(Throwable error);
}
