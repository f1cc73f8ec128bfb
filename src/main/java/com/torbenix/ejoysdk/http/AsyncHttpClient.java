/*
 * Sends GET and POST requests off the caller's thread and hands status, headers and body to a
 * handler. Both request overloads go through execute, which opens the connection, reads the
 * response into memory or a file, and disconnects before calling back. addCert rebuilds an SSL
 * socket factory over the system CAs plus the added certificates. open reads that factory from a
 * volatile field, so a request keeps the factory that was current when it opened.
 */
package com.torbenix.ejoysdk.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Runs each request on a background thread with HttpURLConnection and reports to its handler on
 * that thread. params "headers" (a JSONObject) gives the request headers; the body is sent for POST.
 */
public class AsyncHttpClient {

    /**
     * Threads are created as needed and idle ones are reused, so concurrent requests do not wait
     * behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Holds every certificate added so far. It is created on the first addCert and only touched
     * under synchronized(this).
     */
    private KeyStore addedCerts;
    /**
     * Null until the first successful addCert, which leaves default HTTPS trust in place. Volatile
     * so workers see the newest factory without locking.
     */
    private volatile SSLSocketFactory sslSocketFactory;

    public void request(HttpRequestMethod method, String url, JSONObject params, byte[] body,
            HttpResponseHandler handler) {
        execute(method, url, params, body, handler, null);
    }

    public void request(HttpRequestMethod method, String url, JSONObject params, byte[] body,
            FileHttpResponseHandler handler) {
        execute(method, url, params, body, null, handler);
    }

    /** Exactly one of the handlers is given: the body goes to memory or into fileHandler's file. */
    private void execute(final HttpRequestMethod method, final String url, final JSONObject params,
            final byte[] body, final HttpResponseHandler handler, final FileHttpResponseHandler fileHandler) {
        // Each request is its own pool task, and every handler callback comes from that worker
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                int status;
                Map<String, List<String>> headers;
                byte[] content = null;
                // Any exception from opening, the response code or reading ends in
                // onFailure(Throwable) and stops the task. The finally still disconnects.
                try {
                    conn = open(method, url, params, body);
                    status = conn.getResponseCode();
                    headers = headers(conn);
                    if (fileHandler == null) {
                        // In memory mode a non-2xx body comes from the error stream, which may be
                        // null; readAll then yields an empty array.
                        content = readAll(isOk(status) ? conn.getInputStream() : conn.getErrorStream());
                    } else if (isOk(status)) {
                        save(conn, fileHandler);
                    }
                } catch (Exception e) {
                    if (fileHandler == null) {
                        handler.onFailure(e);
                    } else {
                        fileHandler.onFailure(e);
                    }
                    return;
                } finally {
                    // The disconnect happens before any success or failure callback, because the
                    // callbacks run after the try.
                    if (conn != null) conn.disconnect();
                }
                // The callbacks sit outside the try, so an exception thrown by onSuccess is not
                // turned into onFailure. Example: a 404 in memory mode calls onFailure(404,
                // headers, error body).
                if (fileHandler != null) {
                    if (isOk(status)) {
                        fileHandler.onSuccess(status, headers, fileHandler.file);
                    } else {
                        fileHandler.onFailure(status, headers, fileHandler.file);
                    }
                } else if (isOk(status)) {
                    handler.onSuccess(status, headers, content);
                } else {
                    handler.onFailure(status, headers, content);
                }
            }
        });
    }

    /** Streams the body into the handler's file, telling it of the progress (total -1 when unknown). */
    private static void save(HttpURLConnection conn, FileHttpResponseHandler handler) throws IOException {
        // getContentLength gives -1 when the length is unknown or larger than an int.
        long total = conn.getContentLength();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(handler.file);
        try {
            byte[] buf = new byte[8192];
            long received = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                received += n;
                // Progress is reported after every chunk of at most 8192 bytes. A 20000-byte body
                // could report 8192, 16384 and then 20000 against a total of 20000.
                handler.onProgressChanged(received, total);
            }
        } finally {
            // The file is closed first and then the network stream, even when a read or write
            // throws.
            out.close();
            in.close();
        }
    }

    /** Trusts cert (PEM or DER X.509) under name, besides the system CAs, for later HTTPS requests. */
    public void addCert(String name, byte[] cert, AddCAHandler handler) {
        try {
            // The certificate is parsed outside the lock, so a bad certificate fails without
            // touching the shared store.
            Certificate c = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            // Keeps concurrent addCert calls from interleaving creation of the store, adding
            // entries and rebuilding the factory.
            synchronized (this) {
                if (addedCerts == null) {
                    addedCerts = KeyStore.getInstance(KeyStore.getDefaultType());
                    // load(null, null) initialises an empty store, which setCertificateEntry
                    // needs.
                    addedCerts.load(null, null);
                }
                // Reusing a name replaces the earlier certificate under that name.
                addedCerts.setCertificateEntry(name, c);
                // The factory is rebuilt from the whole store, so it trusts every certificate
                // added so far. If the rebuild throws, the entry stays in the store but the old
                // factory stays published.
                sslSocketFactory = buildSocketFactory(addedCerts);
            }
        } catch (Exception e) {
            handler.onFailure();
            return;
        }
        // onSuccess is called outside the try, so an exception thrown by the handler is not
        // reported as onFailure.
        handler.onSuccess();
    }

    private HttpURLConnection open(HttpRequestMethod method, String url, JSONObject params, byte[] body)
            throws IOException {
        // openConnection does not connect yet, which lets the socket factory, method and headers
        // be set first.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The volatile is read once, so the check and the use see the same factory.
        SSLSocketFactory factory = sslSocketFactory;
        if (factory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
        }
        conn.setRequestMethod(method.name());
        // Header values go through optString, so non-string values become text: {"X-N": 5} sends
        // "5".
        JSONObject headers = params == null ? null : params.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                conn.setRequestProperty(key, headers.optString(key));
            }
        }
        // A body is sent only for POST. setDoOutput must come before getOutputStream, and writing
        // the body starts the connection.
        if (method == HttpRequestMethod.POST && body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return conn;
    }

    /**
     * Only 200–299 counts as success, so a redirect left unfollowed or a 304 goes to onFailure.
     */
    private static boolean isOk(int status) {
        return status >= 200 && status < 300;
    }

    /** The header map without the status line's null key. */
    private static Map<String, List<String>> headers(HttpURLConnection conn) {
        // getHeaderFields returns an unmodifiable map, so it is copied into a HashMap, which also
        // accepts the remove(null).
        Map<String, List<String>> headers = new HashMap<String, List<String>>(conn.getHeaderFields());
        headers.remove(null);
        return headers;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream, such as an error response with no body, gives an empty array.
        if (in == null) return out.toByteArray();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** A chain is trusted if the system trust manager or the one over the added certs accepts it. */
    private static SSLSocketFactory buildSocketFactory(KeyStore added) throws GeneralSecurityException {
        // Passing null loads the platform's default CAs; the second manager covers only the added
        // certificates.
        final X509TrustManager system = trustManager(null);
        final X509TrustManager extra = trustManager(added);
        TrustManager either = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client chains are checked against the system CAs only.
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The system CAs are tried first. Only on their rejection is the added store
                // asked, and if it also rejects, its exception fails the handshake.
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    extra.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports the system issuers followed by the added ones in one array.
                X509Certificate[] a = system.getAcceptedIssuers();
                X509Certificate[] b = extra.getAcceptedIssuers();
                X509Certificate[] all = new X509Certificate[a.length + b.length];
                System.arraycopy(a, 0, all, 0, a.length);
                System.arraycopy(b, 0, all, a.length, b.length);
                return all;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random let SSLContext use its defaults, with only the
        // combined trust manager replaced.
        context.init(null, new TrustManager[] { either }, null);
        return context.getSocketFactory();
    }

    /** ks null means the system's default CAs. */
    private static X509TrustManager trustManager(KeyStore ks) throws GeneralSecurityException {
        // Uses the platform's default algorithm. init(null) means the system trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // The first X509TrustManager the factory offers is used.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        // Thrown when the factory offers no X509 manager, which addCert reports through onFailure.
        throw new KeyStoreException("no X509TrustManager");
    }
}
