package com.ralnotia.app;

import java.io.IOException;
import java.nio.file.Paths;

import standin.backend.BackendStandIn;

/**
 * Starts the backend stand-in (stubs/backend) on 127.0.0.1 and points the app's settings at it:
 * the bootstrap document's contents URL, the YouTube page source of the extractor stand-in, and
 * the trust store that holds the stand-in's TLS root (its image host is https).
 */
final class StandIns {
    private StandIns() {
    }

    static BackendStandIn startBackend(int port) throws IOException {
        BackendStandIn backend = BackendStandIn.start(port, Paths.get("stubs/backend/data"));
        System.setProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY,
                backend.baseUrl() + "/repos/standin/config/contents/bootstrap.json");
        System.setProperty("ralnotia.youtubeBaseUrl", backend.baseUrl());
        System.setProperty("javax.net.ssl.trustStore", backend.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(BackendStandIn.TRUST_STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return backend;
    }
}
