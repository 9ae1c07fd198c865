/*
 * Tests BackendBootstrapResolver against a local com.sun HttpServer. One test serves a JSON
 * envelope whose content field holds the bootstrap document, MIME-Base64 encoded, and checks the
 * parsed base URL, the version and the cached snapshot. The other test runs with the bootstrap
 * property unset and expects an IOException that names the property. resolveBlocking is only
 * called on the worker thread, and tearDown clears the property and stops the server so each test
 * starts from an unset setting.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BackendBootstrapResolverTest {

    /**
     * The single-thread executor runs resolveBlocking off the Robolectric main thread;
     * Future.get() rethrows any failure wrapped in an ExecutionException.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private HttpServer server;

    @After
    public void tearDown() {
        // Clearing the property keeps the unset-setting test valid whatever order JUnit runs the
        // tests in.
        System.clearProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY);
        worker.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void backendBaseUrlComesFromTheConfiguredBootstrapDocument() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress().getPort()
        // when the property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String document = "{\"backendBaseUrl\":\"http://127.0.0.1:9123/\",\"version\":4}";
        // The MIME encoder breaks long output with CRLF; each break is replaced by the two
        // characters backslash and n, so the JSON string literal stays valid and its decoded value
        // carries a newline.
        String body = "{\"sha\":\"s1\",\"content\":\""
                + Base64.getMimeEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8)).replace("\r\n", "\\n")
                + "\"}";
        server.createContext("/repos/o/r/contents/boot/backend.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/repos/o/r/contents/boot/backend.json");

        BackendBootstrapResolver.Snapshot snapshot = worker.submit(BackendBootstrapResolver::resolveBlocking).get();

        // The document gives the URL with a trailing slash, but the snapshot is expected to hold
        // it without one.
        assertEquals("http://127.0.0.1:9123", snapshot.backendBaseUrl);
        assertEquals(4L, snapshot.version);
        // assertSame requires the cached snapshot to be the very instance resolveBlocking
        // returned, not an equal copy.
        assertSame(snapshot, BackendBootstrapResolver.getCachedSnapshot());
    }

    @Test
    public void unsetSettingFailsWithIOException() throws Exception {
        try {
            worker.submit(BackendBootstrapResolver::resolveBlocking).get();
            fail("resolved without a bootstrap setting");
        } catch (ExecutionException error) {
            assertTrue(error.getCause() instanceof IOException);
            // The message must name the property, so a missing setting is reported in terms a
            // developer can act on.
            assertTrue(error.getCause().getMessage().contains(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY));
        }
    }
}
