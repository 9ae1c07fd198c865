package com.ralnotia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.backend.BackendStandIn;

/**
 * Starts the backend stand-in (stubs/backend) on 127.0.0.1 and points the app's settings at it:
 * the bootstrap document's contents URL and the YouTube page source of the extractor stand-in
 * (surefire's argLine gives the JVM the trust store holding its TLS root). Also the wait
 * that tests use while the app's background work runs.
 */
final class StandIns {
    private StandIns() {
    }

    static BackendStandIn startBackend(int port) throws IOException {
        return startBackend(port, Paths.get("stubs/backend/data"));
    }

    /** The same, answered from another data folder (a test's changed copy). */
    static BackendStandIn startBackend(int port, Path data) throws IOException {
        BackendStandIn backend = BackendStandIn.start(port, data);
        System.setProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY,
                backend.baseUrl() + "/repos/standin/config/contents/bootstrap.json");
        System.setProperty("ralnotia.youtubeBaseUrl", backend.baseUrl());
        return backend;
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
