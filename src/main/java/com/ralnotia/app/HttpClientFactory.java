/*
 * Lazily builds shared OkHttp clients that differ in timeouts and redirect rules, and caches them
 * in volatile fields using double-checked locking on the class monitor. The API and asset clients,
 * and the base client behind streaming builders, get a TLS setup that accepts both the system
 * trust store and X.509 certificates bundled as raw resources. The GitHub client uses platform
 * trust only. initialize() must supply a context before that TLS setup can be built. If the API
 * client was built without it, initialize() drops the client so the next getApiClient() rebuilds
 * it.
 */
package com.ralnotia.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

final class HttpClientFactory {

    private static final String TAG = "RalnoTia.HttpClientFactory";
    /**
     * Raw resource ids, each read as one X.509 certificate into the extra trust store.
     */
    private static final int[] EXTRA_TRUST_CERTS = new int[]{
            R.raw.isrg_root_x1,
            R.raw.letsencrypt_e7,
            R.raw.gts_root_r1,
            R.raw.gts_root_r4
    };

    /**
     * These fields are volatile so the unlocked fast-path reads in the getters see a fully built
     * client published by another thread.
     */
    private static volatile OkHttpClient apiClient;
    private static volatile OkHttpClient githubClient;
    private static volatile OkHttpClient assetClient;
    private static volatile OkHttpClient streamingBaseClient;
    private static volatile Context appContext;
    private static volatile TlsConfig apiTlsConfig;

    private HttpClientFactory() {}

    static void initialize(@Nullable Context context) {
        if (context == null) {
            return;
        }
        synchronized (HttpClientFactory.class) {
            appContext = context.getApplicationContext();
            // A null apiTlsConfig here means the cached API client was built without bundled
            // anchors. Clearing it lets the next getApiClient() build one that can include them
            // now that a context exists.
            if (apiClient != null && apiTlsConfig == null) {
                Log.w(TAG, "Rebuilding API client after late context initialization");
                apiClient = null;
            }
        }
    }

    @NonNull
    static OkHttpClient getApiClient() {
        // This is the lock-free fast path. The second null check inside the lock ensures that only
        // one thread builds the client when several race.
        OkHttpClient local = apiClient;
        if (local != null) {
            return local;
        }
        synchronized (HttpClientFactory.class) {
            if (apiClient == null) {
                // Calls time out after 25 s overall, even though connect (8 s) plus read (20 s)
                // could add up to more.
                apiClient = newApiBuilder()
                        .connectTimeout(8, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .callTimeout(25, TimeUnit.SECONDS)
                        .build();
            }
            return apiClient;
        }
    }

    @NonNull
    static OkHttpClient getGitHubClient() {
        OkHttpClient local = githubClient;
        if (local != null) {
            return local;
        }
        synchronized (HttpClientFactory.class) {
            if (githubClient == null) {
                githubClient = newGitHubBuilder()
                        .connectTimeout(8, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .callTimeout(30, TimeUnit.SECONDS)
                        .build();
            }
            return githubClient;
        }
    }

    @NonNull
    static OkHttpClient getAssetClient() {
        OkHttpClient local = assetClient;
        if (local != null) {
            return local;
        }
        synchronized (HttpClientFactory.class) {
            if (assetClient == null) {
                assetClient = newAssetBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .callTimeout(40, TimeUnit.SECONDS)
                        .build();
            }
            return assetClient;
        }
    }

    @NonNull
    static OkHttpClient.Builder newStreamingBuilder(int connectTimeoutSeconds, int readTimeoutSeconds) {
        // Each call returns a fresh builder derived from the shared base client through
        // newBuilder(), so streaming clients inherit its TLS settings while the caller picks the
        // connect and read timeouts.
        return getStreamingBaseClient()
                .newBuilder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true);
    }

    @NonNull
    private static OkHttpClient getStreamingBaseClient() {
        OkHttpClient local = streamingBaseClient;
        if (local != null) {
            return local;
        }
        synchronized (HttpClientFactory.class) {
            if (streamingBaseClient == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .followRedirects(true)
                        .followSslRedirects(true);
                applyExtraTrustAnchors(builder);
                streamingBaseClient = builder.build();
            }
            return streamingBaseClient;
        }
    }

    @NonNull
    private static OkHttpClient.Builder newApiBuilder() {
        // HTTPS-to-HTTP and HTTP-to-HTTPS redirects are not followed. Same-scheme redirects keep
        // OkHttp's default behaviour.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followSslRedirects(false);
        applyExtraTrustAnchors(builder);
        return builder;
    }

    @NonNull
    private static OkHttpClient.Builder newGitHubBuilder() {
        // Unlike the other builders, this one never calls applyExtraTrustAnchors(), so GitHub
        // requests rely on system trust alone.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true);
    }

    @NonNull
    private static OkHttpClient.Builder newAssetBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true);
        applyExtraTrustAnchors(builder);
        return builder;
    }

    private static void applyExtraTrustAnchors(@NonNull OkHttpClient.Builder builder) {
        TlsConfig tlsConfig = resolveApiTlsConfig();
        // Without a config, the builder keeps OkHttp's default socket factory and trust manager.
        if (tlsConfig == null) {
            return;
        }
        builder.sslSocketFactory(tlsConfig.socketFactory, tlsConfig.trustManager);
    }

    @Nullable
    private static TlsConfig resolveApiTlsConfig() {
        // Only a successful result is stored, so each null outcome below is retried the next time
        // any builder needs it.
        TlsConfig local = apiTlsConfig;
        if (local != null) {
            return local;
        }
        synchronized (HttpClientFactory.class) {
            if (apiTlsConfig != null) {
                return apiTlsConfig;
            }
            try {
                Context context = appContext;
                // Returning null before initialize() leaves apiTlsConfig unset, so a later call
                // can still succeed once a context is known.
                if (context == null) {
                    Log.w(TAG, "App context is not initialized; API client will rely on system trust only");
                    return null;
                }
                // This may be null. The composite manager accepts a null primary and then relies
                // on the bundled anchors alone.
                X509TrustManager defaultTrustManager = resolveSystemTrustManager();
                X509TrustManager extraTrustManager = resolveExtraTrustManager(context, EXTRA_TRUST_CERTS);
                // When no bundled certificate loads, no composite is made, and callers fall back
                // to system defaults.
                if (extraTrustManager == null) {
                    return null;
                }
                // The system store is consulted first. The bundled anchors are tried only when the
                // system check fails.
                X509TrustManager mergedTrustManager = new CompositeX509TrustManager(defaultTrustManager, extraTrustManager);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{mergedTrustManager}, new SecureRandom());
                apiTlsConfig = new TlsConfig(sslContext.getSocketFactory(), mergedTrustManager);
                Log.i(TAG, "Configured API TLS trust manager with bundled anchors for legacy Android");
            } catch (Exception e) {
                Log.w(TAG, "Failed to configure extra API trust anchors; using system defaults", e);
                return null;
            }
            return apiTlsConfig;
        }
    }

    @Nullable
    private static X509TrustManager resolveSystemTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return pickX509TrustManager(factory.getTrustManagers());
    }

    @Nullable
    private static X509TrustManager resolveExtraTrustManager(@NonNull Context context, @Nullable int[] certificateResIds) throws Exception {
        if (certificateResIds == null || certificateResIds.length == 0) {
            return null;
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments creates an empty in-memory keystore to receive the bundled
        // certificates.
        keyStore.load(null, null);
        int loaded = 0;
        for (int certRes : certificateResIds) {
            // Each resource is read on its own, so one bad file is logged and skipped. For
            // example, 3 of 4 loading logs "3/4" and still yields a trust manager.
            try (InputStream is = context.getResources().openRawResource(certRes)) {
                Certificate cert = certificateFactory.generateCertificate(is);
                // The alias embeds the resource id, which keeps entries distinct across the array.
                keyStore.setCertificateEntry("extra-ca-" + certRes, cert);
                loaded++;
            } catch (Exception e) {
                Log.w(TAG, "Failed to load extra trust anchor resource id=" + certRes, e);
            }
        }
        Log.i(TAG, String.format(Locale.US, "Extra trust anchors loaded: %d/%d %s",
                loaded, certificateResIds.length,
                describeTrustAnchorResourceNames(context, certificateResIds)));
        if (loaded == 0) {
            return null;
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return pickX509TrustManager(factory.getTrustManagers());
    }

    @NonNull
    private static String describeTrustAnchorResourceNames(@NonNull Context context, @Nullable int[] certificateResIds) {
        if (certificateResIds == null || certificateResIds.length == 0) {
            return "[]";
        }
        List<String> names = new ArrayList<>(certificateResIds.length);
        for (int certRes : certificateResIds) {
            try {
                names.add(context.getResources().getResourceEntryName(certRes));
            } catch (Exception ignored) {
                names.add(String.valueOf(certRes));
            }
        }
        return names.toString();
    }

    @Nullable
    private static X509TrustManager pickX509TrustManager(@Nullable TrustManager[] trustManagers) {
        if (trustManagers == null) {
            return null;
        }
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * Pairs the socket factory with the trust manager it was built from, since OkHttp's
     * sslSocketFactory(factory, trustManager) takes both.
     */
    private static final class TlsConfig {
        final SSLSocketFactory socketFactory;
        final X509TrustManager trustManager;

        TlsConfig(@NonNull SSLSocketFactory socketFactory, @NonNull X509TrustManager trustManager) {
            this.socketFactory = socketFactory;
            this.trustManager = trustManager;
        }
    }

    /**
     * Combines system trust (primary) with bundled anchors (secondary). Either side may be null.
     */
    private static final class CompositeX509TrustManager implements X509TrustManager {

        @Nullable
        private final X509TrustManager primary;
        @Nullable
        private final X509TrustManager secondary;

        CompositeX509TrustManager(@Nullable X509TrustManager primary, @Nullable X509TrustManager secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (primary != null) {
                primary.checkClientTrusted(chain, authType);
                return;
            }
            if (secondary != null) {
                secondary.checkClientTrusted(chain, authType);
                return;
            }
            throw new CertificateException("No trust manager available");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException lastError = null;
            if (primary != null) {
                try {
                    primary.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    lastError = e;
                }
            }
            if (secondary != null) {
                secondary.checkServerTrusted(chain, authType);
                return;
            }
            if (lastError != null) {
                throw lastError;
            }
            throw new CertificateException("No trust manager available");
        }

        @NonNull
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> issuers = new ArrayList<>();
            if (primary != null) {
                X509Certificate[] values = primary.getAcceptedIssuers();
                if (values != null) {
                    for (X509Certificate value : values) {
                        if (value != null) {
                            issuers.add(value);
                        }
                    }
                }
            }
            if (secondary != null) {
                X509Certificate[] values = secondary.getAcceptedIssuers();
                if (values != null) {
                    for (X509Certificate value : values) {
                        if (value != null) {
                            issuers.add(value);
                        }
                    }
                }
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }
}
