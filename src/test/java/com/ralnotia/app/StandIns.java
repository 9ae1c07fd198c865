package com.ralnotia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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

    /**
     * A copy of the stand-in's data with the player's entry ad off, so that a paid device's player
     * is at its channel as soon as it starts; a test may change the copy while the stand-in runs.
     */
    static Path dataWithoutEntryAd() throws IOException {
        Path data = Files.createTempDirectory("backend-data");
        Path source = Paths.get("stubs/backend/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        Path config = data.resolve("app-config.json");
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("\"player_entry\": {\n        \"enabled\": true", "\"player_entry\": {\n        \"enabled\": false")
                .getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** The extras MainActivity gives PlayerActivity for channel am-1 of the stand-in's catalog. */
    static Intent playerIntent(BackendStandIn backend) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("channelId", "am-1")
                .putExtra("channelName", "Stand-in One")
                .putExtra("streamUrl", backend.baseUrl() + "/hls/main/master.m3u8")
                .putExtra("countryCode", "armenia")
                .putExtra("listCode", "armenia");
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
