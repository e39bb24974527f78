/*
 * Tests DraretraUtils.DoNetworkCall against a real HTTP server started on the loopback interface
 * before each test. The server's /file handler records the password header and any PUT body. It
 * answers PUT with 409 and "refused", and every other method with 200 and "file contents". The
 * tests check the returned status and exception text, what the server received and what reached
 * the output file. Further tests cover an unreachable port, an unparsable URL, and that no worker
 * thread outlives a call.
 */
package com.draretra.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DraretraUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Volatile because the handler writes these on the server's thread while the assertions read
     * them on the test thread.
     */
    private volatile String received;
    private volatile String password;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            // Recorded for every request, and null when the header is absent.
            password = exchange.getRequestHeaders().getFirst("X-Draretra-Password");
            byte[] body;
            if ("PUT".equals(exchange.getRequestMethod())) {
                received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = "refused".getBytes(StandardCharsets.UTF_8);
                // A PUT always gets an error status, so a test can check that the error body still
                // reaches the output file.
                exchange.sendResponseHeaders(409, body.length);
            } else {
                body = "file contents".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A zero delay stops the server at once, freeing its port before the next test.
        server.stop(0);
    }

    @Test
    public void getWritesTheBodyToTheFile() throws Exception {
        File out = folder.newFile();
        DraretraHTTPResponse response = DraretraUtils.DoNetworkCall(base + "/file", "GET", "secret", null, null, out.getPath(), 0);

        assertEquals(200, response.getStatusCode());
        assertNull(response.getJavaExceptionString());
        assertEquals("secret", password);
        assertEquals("file contents", Files.readString(out.toPath()));
    }

    @Test
    public void putSendsTheFileAndKeepsTheErrorBody() throws Exception {
        File in = folder.newFile();
        Files.writeString(in.toPath(), "upload body");
        File out = folder.newFile();

        DraretraHTTPResponse response = DraretraUtils.DoNetworkCall(base + "/file", "PUT", null, null, in.getPath(), out.getPath(), 0);

        assertEquals("upload body", received);
        assertEquals(409, response.getStatusCode());
        assertEquals("refused", Files.readString(out.toPath()));
    }

    @Test
    public void callLeavesNoWorkerThreadBehind() throws Exception {
        // The snapshot is taken before the call, so only threads started during it can count as
        // new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DraretraUtils.DoNetworkCall(base + "/file", "GET", null, null, null, null, 0);

        long deadline = System.currentTimeMillis() + 2000;
        // Threads may take a moment to end after the call returns, so the check polls for up to
        // two seconds before failing.
        while (newWorkers(before) > 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals(0, newWorkers(before));
    }

    private static long newWorkers(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).count();
    }

    @Test
    public void unreachableServerGivesConnectFailure() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that most likely has no
        // listener, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        DraretraHTTPResponse response = DraretraUtils.DoNetworkCall("http://127.0.0.1:" + port + "/file", "GET", null, null, null, null, 0);

        assertEquals(456, response.getStatusCode());
        assertTrue(response.getJavaExceptionString().contains("ConnectException"));
    }

    @Test
    public void unparsableUrlGivesItsOwnStatus() {
        DraretraHTTPResponse response = DraretraUtils.DoNetworkCall("no scheme here", "GET", null, null, null, null, 0);

        assertEquals(256, response.getStatusCode());
        assertTrue(response.getJavaExceptionString().contains("MalformedURLException"));
    }
}
