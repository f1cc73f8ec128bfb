/*
 * Connects script-side calls, each tagged with a cbid, to one shared asynchronous HTTP client.
 * get, post and addCert build requests on that client. Handler subclasses turn each outcome into a
 * JSON object, which goes to LuaCall.onAsyncCallResponse under the same cbid. Responses carry the
 * status and the first value of each header, and transport errors become negative codes through
 * getErrorCode. Downloads to a file first probe the path with testFile, then report progress
 * through EjoySDK.onLuaCallback under HTTP_EVENT and end that stream with a received value of -1.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.http.AddCAHandler;
import com.torbenix.ejoysdk.http.AsyncHttpClient;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.http.HttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyHttp {

    public static String TAG = "EJOY HTTP";
    public static String HTTP_EVENT = "HTTP_EVENT";
    
    /**
     * chunk holds the certificate bytes and args "name" labels them. If "name" is missing,
     * getString throws, the trace is printed and no handler is created, so no reply reaches this
     * cbid.
     */
    public static void addCert(final int cbid, JSONObject args, byte[] chunk){
        AsyncHttpClient client = getConfigedClient();
        try {
            client.addCert(args.getString("name"), chunk, new EjoyAddCAHandler(cbid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A non-empty params "file" streams the body to that path instead of returning it in memory.
     * GET sends no body; post() is the same but sends chunk as the body.
     */
    public static void get(final int cbid, JSONObject args, byte[] chunk) {
    	
    	AsyncHttpClient client = getConfigedClient();
        String url = args.optString("url");
        JSONObject params = args.optJSONObject("params");
        String file = params == null ? "" : params.optString("file");
        // optString gives "" for a missing key, so an absent params or "file" also takes the
        // in-memory path.
        if(file.equals("")) {
            HttpResponseHandler handler = new EjoyHttpHandler(cbid);
            client.request(HttpRequestMethod.GET, url, params, null, handler);
        } else {
            // On a null result testFile has already sent the FILE_ERROR reply and the
            // end-of-progress event, so nothing more is done here.
            File testFile = testFile(file, cbid);
            if(testFile != null) {
                FileHttpResponseHandler handler = new EjoyFileHttpHandler(cbid, testFile);
                client.request(HttpRequestMethod.GET, url, params, null, handler);
            }
        }

    }

    /**
     * Unlike get, the chunk is handed to the client as the request body, in both the in-memory and
     * the file branch.
     */
    public static void post(final int cbid, JSONObject args, byte[] chunk) {
    	
        AsyncHttpClient client = getConfigedClient();
        String url = args.optString("url");
        JSONObject params = args.optJSONObject("params");
        String file = params == null ? "" : params.optString("file");
        if(file.equals("")) {
            HttpResponseHandler handler = new EjoyHttpHandler(cbid);
            client.request(HttpRequestMethod.POST, url, params, chunk, handler);
        } else {
            File testFile = testFile(file, cbid);
            if(testFile != null) {
                FileHttpResponseHandler handler = new EjoyFileHttpHandler(cbid, testFile);
                client.request(HttpRequestMethod.POST, url, params, chunk, handler);
            }
        }

    }

    /**
     * Handles in-memory responses. HTTP success and HTTP failure send the same shape, {status,
     * headers} plus the raw body bytes, so the caller must tell them apart by status.
     */
    static class EjoyHttpHandler extends HttpResponseHandler {
        private int cbid;
        
        public EjoyHttpHandler(final int cbid){
            this.cbid = cbid;
        }
        
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] content) {
            JSONObject resp = new JSONObject();
            try {
                resp.put("status", statusCode);
                resp.put("headers", headersToJson(headers));
                LuaCall.onAsyncCallResponse(cbid, resp, content);
            } catch (JSONException e) {
            }
            
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] content) {
            JSONObject resp = new JSONObject();
            try {
                resp.put("status", statusCode);
                resp.put("headers", headersToJson(headers));
                LuaCall.onAsyncCallResponse(cbid, resp, content);
            } catch (JSONException e) {
            }
        }
        
        /**
         * Transport-level failure with no HTTP response: status holds a negative code from
         * getErrorCode, there is no headers key, and the body is null.
         */
        @Override
        public void onFailure(Throwable e) {
            JSONObject resp = new JSONObject();
            try {
                    resp.put("status", getErrorCode(e));
                    LuaCall.onAsyncCallResponse(cbid, resp, null);
            } catch (JSONException ie) {
            }
            
        }
    }
    
    /**
     * Handles responses whose body is written to the file given to the superclass, which is read
     * back here through the inherited file field. Final replies therefore pass null content, and
     * progress is reported separately.
     */
    static class EjoyFileHttpHandler extends FileHttpResponseHandler {

        private int cbid;

        public EjoyFileHttpHandler(int cbid, File file) {
            super(file);
            this.cbid = cbid;
        }

        @Override
        public void onSuccess(int status, Map<String, List<String>> header, File resp) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("status", status);
                obj.put("headers", headersToJson(header));
                LuaCall.onAsyncCallResponse(cbid, obj, null);
                // The end-of-progress event is sent after the final reply, on the HTTP_EVENT
                // channel.
                sendProgressFinished();
            } catch (JSONException e) {
            }
        }

        /**
         * Progress goes through onLuaCallback tagged HTTP_EVENT rather than onAsyncCallResponse,
         * so it uses a separate channel from the final reply. total is passed through exactly as
         * the superclass reports it.
         */
        @Override
        public void onProgressChanged(long total_received, long total_length) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("file", file.getPath());
                obj.put("received", total_received);
                obj.put("total", total_length);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, obj, null);
            } catch (JSONException e) {
            }
        }

        @Override
        public void onFailure(int status, Map<String, List<String>> header, File f) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("status", status);

                obj.put("headers", headersToJson(header));
                LuaCall.onAsyncCallResponse(cbid, obj, null);
                sendProgressFinished();
                // The partly written download is removed after the reply and the end-of-progress
                // event, so a failed request leaves no file at the path.
                file.delete();
            } catch (JSONException e) {
            }
        }

        @Override
        public void onFailure(Throwable error) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("status", getErrorCode(error));
                LuaCall.onAsyncCallResponse(cbid, obj, null);
                sendProgressFinished();
                file.delete();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A received value of -1 marks the end of the progress stream for this file. No total key
         * is sent with it.
         */
        private void sendProgressFinished() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("file", file.getPath());
                obj.put("received", -1);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, obj, null);
            } catch (JSONException e) {
            }
        }
    }
    
    /**
     * The order of checks matters because of subclassing. SocketTimeoutException extends
     * InterruptedIOException, so it is tested first to get -1002 rather than -1003. SSLException,
     * UnknownHostException and SocketException are all IOExceptions, so each is matched before the
     * -1006 fallback. For example, a java.net.ConnectException, which is a SocketException, maps
     * to -1005. Anything that is not an IOException yields -1100.
     */
    static int getErrorCode(Throwable error) {
        if(error instanceof SSLException){
            return -1001;
        }else if(error instanceof SocketTimeoutException) {
            return -1002;
        }else if(error instanceof InterruptedIOException) {
            return -1003;
        }else if(error instanceof UnknownHostException) {
            return -1004;
        }else if(error instanceof SocketException) {
            return -1005;
        }else if(error instanceof IOException) {
            return -1006;
        } else {
            return -1100;
        }
    }
    
    /**
     * Reports the outcome of addCert as {succ: true|false} with no body.
     */
    static class EjoyAddCAHandler implements AddCAHandler {

        private int cbid;

        EjoyAddCAHandler(int cbid) {
            this.cbid = cbid;
        }

        @Override
        public void onSuccess() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("succ", true);
                LuaCall.onAsyncCallResponse(cbid, obj, null);
            } catch (JSONException e) {
            }
        }

        @Override
        public void onFailure() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("succ", false);
                LuaCall.onAsyncCallResponse(cbid, obj, null);
            } catch (JSONException e) {
            }
        }
    }
    
    /**
     * Keeps only the first value of each header, so a header such as Set-Cookie with two values
     * yields just the first. A null map gives an empty object. An entry with a null key, or a null
     * or empty value list, throws inside put or get(0) and is skipped without stopping the loop.
     */
    private static JSONObject headersToJson(Map<String, List<String>>headers){
        JSONObject header = new JSONObject();
        if(headers != null){
            Set<Entry<String, List<String>>> entrySet = headers.entrySet();
            for(Entry<String, List<String>> entry : entrySet){
                try {
                    header.put(entry.getKey(), entry.getValue().get(0));
                } catch (Exception e) {
                }
            }
        }
        return header;
    }
    
    private static AsyncHttpClient clientInstance;
    /**
     * Created lazily on first use, then reused for every later get, post and addCert call.
     */
    private static AsyncHttpClient getConfigedClient(){
        if(clientInstance != null){
            return clientInstance;
        }
        clientInstance = new AsyncHttpClient();
        return clientInstance;
    }

    /**
     * Probes the path by creating and then deleting the file, and returns it on success. If a file
     * already exists, createNewFile returns false without throwing and the delete still removes
     * the existing file. If creation throws, for example because the parent directory is missing,
     * the method sends the error reply and an end-of-progress event, then returns null.
     */
    private static File testFile(String file, int cbid) {
        File localFile = new File(file);
        try {
            localFile.createNewFile();
            localFile.delete();
            return localFile;
        } catch (IOException e1) {
            e1.printStackTrace();
            try {
                final JSONObject resp = new JSONObject();
                // Status 0 marks a local file error. This keeps it apart from real HTTP statuses
                // and from the negative transport codes of getErrorCode.
                resp.put("status", 0);
                resp.put("message", "FILE_ERROR");
                LuaCall.onAsyncCallResponse(cbid, resp, null);

                JSONObject obj = new JSONObject();
                obj.put("file", localFile.getPath());
                obj.put("received", -1);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, obj, null);

            } catch (JSONException e2) {
            }
        }
        return null;
    }

}
