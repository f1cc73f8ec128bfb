/*
 * Exercises the HTTP calls that Lua makes through the bridge against a JDK HttpServer started
 * fresh for each test. The tests cover plain requests, error statuses, a refused connection,
 * downloads to a file with progress events, and trusting an HTTPS server once its certificate is
 * added. Before each test the static clientInstance in EjoyHttp is set back to null by reflection,
 * so no client from an earlier test is left in place. call builds the url and params JSON and
 * returns the ASYNC_CALL answer with the same id, which text reduces to status and body.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HTTP calls from Lua against a server on 127.0.0.1; /missing answers 404, any other path echoes the request. */
public class HttpTest extends SdkTestBase {
    /**
     * Holds server.p12, the key store the HTTPS server loads, and server.pem, the certificate
     * given to HTTP_ADD_CERT.
     */
    private static final String DATA = "src/test/data/http/";
    private HttpServer server;
    private String base;
    private File dir;

    /**
     * Reads the stream one byte at a time until read returns -1.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toByteArray();
    }

    private static final HttpHandler ECHO = new HttpHandler() {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            // Only the exact path /missing gets the 404; /a, /d and /s all echo.
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            // The echo is method, X-Test header and body, joined by spaces; a missing header
            // prints as null, so a bodyless GET with X-Test h1 gives GET h1 and a trailing space,
            // 7 bytes.
            byte[] reply = (missing ? "nope" : ex.getRequestMethod() + " "
                    + ex.getRequestHeaders().getFirst("X-Test") + " " + new String(read(ex.getRequestBody()))).getBytes();
            ex.getResponseHeaders().add("X-Reply", "yes");
            // The length is sent before the body, so the reply carries a Content-length header,
            // which the first test reads back.
            ex.sendResponseHeaders(missing ? 404 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        }
    };

    /**
     * Mounts the echo handler at the root so every path reaches it, starts the server, and returns
     * the URL without its scheme so one helper serves both http and https. The port is the one
     * picked when the server was bound to port 0.
     */
    private String start(HttpServer s) {
        server = s;
        s.createContext("/", ECHO);
        s.start();
        return "://127.0.0.1:" + s.getAddress().getPort();
    }

    @Before
    public void startServer() throws Exception {
        Field f = EjoyHttp.class.getDeclaredField("clientInstance");
        f.setAccessible(true);
        f.set(null, null);
        base = "http" + start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        dir = activity.getCacheDir();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * params must be JSON text; a null body sends no chunk.
     */
    private EjoySDK.LuaCallbackAction call(String type, int cbid, String url, String params, String body) throws Exception {
        JSONObject args = new JSONObject().put("url", url).put("params", new JSONObject(params));
        LuaCall.async_call(type, cbid, args.toString(), body == null ? null : body.getBytes());
        return take("ASYNC_CALL", cbid);
    }

    private static String text(EjoySDK.LuaCallbackAction a) throws Exception {
        // optInt gives 0 when no status is present, and a missing chunk prints as null.
        return new JSONObject(a.msg).optInt("status") + " " + (a.chunk == null ? null : new String(a.chunk));
    }

    private String event(int cbid) throws Exception {
        // Progress events come as HTTP_EVENT with the request's own id; total is read with
        // optString, so an event without a total prints it empty.
        JSONObject e = msg(EjoyHttp.HTTP_EVENT, cbid);
        return e.getString("file") + " " + e.getInt("received") + " " + e.optString("total");
    }

    @Test
    public void getAndPostAnswerWithStatusHeadersAndBody() throws Exception {
        EjoySDK.LuaCallbackAction get = call("HTTP_GET", 1, base + "/a", "{\"headers\":{\"X-Test\":\"h1\"}}", null);
        assertEquals("200 GET h1 ", text(get));
        JSONObject headers = new JSONObject(get.msg).getJSONObject("headers");
        // Header names come back in the form X-reply and Content-length, so they are looked up in
        // that case.
        assertEquals("yes", headers.getString("X-reply"));
        // 7 is the length of the echo GET h1 plus its trailing space.
        assertEquals("7", headers.getString("Content-length"));
        assertEquals("200 POST h2 payload",
                text(call("HTTP_POST", 2, base + "/a", "{\"headers\":{\"X-Test\":\"h2\"}}", "payload")));
        // no params object at all
        LuaCall.async_call("HTTP_GET", 12, "{\"url\":\"" + base + "/a\"}", null);
        // Without params no X-Test header is sent, so the echo shows null.
        assertEquals("200 GET null ", text(take("ASYNC_CALL", 12)));
        LuaCall.async_call("HTTP_POST", 13, "{\"url\":\"" + base + "/a\"}", "p".getBytes());
        assertEquals("200 POST null p", text(take("ASYNC_CALL", 13)));
    }

    @Test
    public void failedStatusAndRefusedConnection() throws Exception {
        EjoySDK.LuaCallbackAction missing = call("HTTP_GET", 3, base + "/missing", "{}", null);
        assertEquals("404 nope", text(missing));
        assertEquals("yes", new JSONObject(missing.msg).getJSONObject("headers").getString("X-reply"));
        // Binding and then closing a socket leaves a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        EjoySDK.LuaCallbackAction refused = call("HTTP_POST", 4, "http://127.0.0.1:" + closed.getLocalPort(), "{}", "x");
        // A refused connection is answered with only a status, -1005 here, and no headers or body.
        assertEquals("{\"status\":-1005}", refused.msg);
        assertNull(refused.chunk);
    }

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        File file = new File(dir, "down.txt");
        EjoySDK.LuaCallbackAction done = call("HTTP_POST", 5, base + "/d",
                "{\"file\":\"" + file.getPath() + "\",\"headers\":{\"X-Test\":\"f\"}}", "data");
        // With a file target the body goes to disk rather than into the chunk, so the answer reads
        // 200 null.
        assertEquals("200 null", text(done));
        assertEquals("POST f data", new String(Files.readAllBytes(file.toPath())));
        // Progress reports 11 of 11 bytes, the length of POST f data, then a last event with
        // received -1 and no total.
        assertEquals(file.getPath() + " 11 11", event(5));
        assertEquals(file.getPath() + " -1 ", event(5));
    }

    @Test
    public void downloadFailuresLeaveNoFile() throws Exception {
        File noDir = new File(dir, "none/x.txt");
        // A target whose parent directory does not exist fails with status 0 and FILE_ERROR, and
        // the last event with received -1 is still sent.
        EjoySDK.LuaCallbackAction bad = call("HTTP_GET", 6, base + "/d", "{\"file\":\"" + noDir.getPath() + "\"}", null);
        assertEquals("{\"status\":0,\"message\":\"FILE_ERROR\"}", bad.msg);
        assertEquals(noDir.getPath() + " -1 ", event(6));

        File file = new File(dir, "404.txt");
        // A download that gets 404 answers the status without a body, sends the received -1 event
        // and leaves no file behind.
        assertEquals("404 null", text(call("HTTP_GET", 7, base + "/missing", "{\"file\":\"" + file.getPath() + "\"}", null)));
        assertEquals(file.getPath() + " -1 ", event(7));
        assertFalse(file.exists());
    }

    @Test
    public void addedCertTrustsHttpsServer() throws Exception {
        // The plain server is stopped and replaced by an HTTPS one; start stores the new one, so
        // stopServer stops it after the test.
        server.stop(0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(DATA + "server.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its own certificate and asks none from
        // clients.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String url = "https" + start(https) + "/s";

        // Before the certificate is added the request fails, answered as status -1001.
        assertEquals("-1001 null", text(call("HTTP_GET", 8, url, "{}", null)));
        // Bytes that are not a certificate are refused with succ false.
        LuaCall.async_call("HTTP_ADD_CERT", 9, "{\"name\":\"test\"}", "no certificate".getBytes());
        assertEquals("{\"succ\":false}", take("ASYNC_CALL", 9).msg);
        byte[] pem = Files.readAllBytes(new File(DATA + "server.pem").toPath());
        LuaCall.async_call("HTTP_ADD_CERT", 10, "{\"name\":\"test\"}", pem);
        assertEquals("{\"succ\":true}", take("ASYNC_CALL", 10).msg);
        // Once the PEM is added, the same URL succeeds.
        assertEquals("200 GET null ", text(call("HTTP_GET", 11, url, "{}", null)));
    }
}
