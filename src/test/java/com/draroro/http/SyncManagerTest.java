/*
 * Robolectric tests of SyncManager against a local JDK HTTP server. The server records each
 * request's auth_code and language headers. It answers paths ending in "forbidden" with a
 * plain-text 403. Other paths get JSON that echoes the second and third path segments as
 * controller and action, with status NOK when the path ends in "refused". Recorder keeps what
 * reaches onSyncSuccess and onSyncForbidden, and await polls until one is set, idling the main
 * looper so posted callbacks run.
 */
package com.draroro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private HttpServer server;
    private final List<String> seenHeaders = new ArrayList<>();
    private SyncManager syncManager;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seenHeaders.add(exchange.getRequestHeaders().getFirst("auth_code") + "|"
                    + exchange.getRequestHeaders().getFirst("language"));
            // "/api/driver/login" splits into "", "api", "driver" and "login", so parts[2] and
            // parts[3] are the controller and the action.
            String[] parts = path.split("/");
            int code = path.endsWith("forbidden") ? 403 : 200;
            String status = path.endsWith("refused") ? "NOK" : "OK";
            byte[] body = (code == 403 ? "Forbidden" : "{\"controller\":\"" + parts[2] + "\",\"action\":\"" + parts[3]
                    + "\",\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        syncManager = SyncManager.getInstance(RuntimeEnvironment.getApplication());
        // This runs before every test, so the manager targets the current test's server port.
        syncManager.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/", "Test", "pt-BR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void await() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; if nothing arrives, the asserts then fail
        // on the unset fields.
        for (int i = 0; i < 500 && recorder.success == null && recorder.forbidden == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void okReplyReachesSuccessWithHeaders() throws Exception {
        // A 32-character code, the length loginCodeMustBe32Characters requires.
        String code = "0123456789abcdef0123456789abcdef";
        syncManager.setLoginStatus(code);
        assertTrue(syncManager.sendToServer("api/driver/login", new RequestParams(), recorder));
        await();
        // The JSON status "OK" arrives as true, with the controller and action the server echoed.
        assertEquals("driver|login|true", recorder.success);
        // The first request's headers carry the login code and the language given to setBaseUrl.
        assertEquals(code + "|pt-BR", seenHeaders.get(0));
    }

    @Test
    public void statusNotOkGivesFalse() throws Exception {
        syncManager.getFromServer("api/user/refused", null, recorder);
        await();
        // A "NOK" status still reaches onSyncSuccess, with status false.
        assertEquals("user|refused|false", recorder.success);
    }

    @Test
    public void forbiddenReachesOnSyncForbidden() throws Exception {
        syncManager.getFromServer("api/user/forbidden", null, recorder);
        await();
        assertEquals(403, recorder.forbidden);
        // A 403 goes to onSyncForbidden instead of onSyncSuccess.
        assertNull(recorder.success);
    }

    @Test
    public void loginCodeMustBe32Characters() {
        // Clearing the status first means the null check below shows the rejected code was not
        // stored.
        syncManager.setLoginStatus(null);
        try {
            syncManager.setLoginStatus("short");
            fail();
        } catch (RuntimeException expected) {
            assertNull(syncManager.getLoginStatus());
        }
    }

    /**
     * Records only the success triple and the forbidden status code; the other callbacks do
     * nothing.
     */
    static class Recorder implements SyncEventListner {
        String success;
        int forbidden;

        @Override
        public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
            success = controller + "|" + action + "|" + status;
        }

        @Override
        public void onSyncFailure(int statusCode) {
        }

        @Override
        public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }

        @Override
        public void onSyncForbidden(int statusCode, String responseString) {
            forbidden = statusCode;
        }

        @Override
        public void onSyncStart() {
        }

        @Override
        public void onSyncFinish() {
        }

        @Override
        public void onSyncProgress(long bytesWritten, long totalSize) {
        }

        @Override
        public void onSyncProgress(int bytesWritten, int totalSize) {
        }
    }
}
