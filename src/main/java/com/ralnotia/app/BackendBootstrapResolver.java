package com.ralnotia.app;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Resolves the backend base URL from a bootstrap document read through the repository contents
 * API. Where the document lives is a setting: the system property {@value #BOOTSTRAP_URL_PROPERTY}
 * holds its contents URL, "{host}/repos/{owner}/{repo}/contents/{path}". The document is JSON:
 * {"backendBaseUrl": "...", "version": N}. A resolved snapshot is reused for CACHE_TTL_MS while the
 * setting stays the same.
 */
public final class BackendBootstrapResolver {

    static final String BOOTSTRAP_URL_PROPERTY = "ralnotia.bootstrapUrl";
    private static final String TAG = "RalnoTia.Bootstrap";
    private static final String CONTENTS_SEGMENT = "/contents/";
    private static final long CACHE_TTL_MS = 5L * 60L * 1000L;

    public static final class Snapshot {
        /**
         * Origin of the backend without a trailing slash; callers append "/api/v1/...".
         */
        @NonNull
        public final String backendBaseUrl;
        public final long version;

        Snapshot(@NonNull String backendBaseUrl, long version) {
            this.backendBaseUrl = backendBaseUrl;
            this.version = version;
        }
    }

    private static volatile Snapshot cachedSnapshot;
    private static String cachedDocumentUrl;
    private static long cachedAtMs;

    private BackendBootstrapResolver() {
    }

    /**
     * Throws IOException when the setting is missing, the document cannot be read, or it names no
     * backend. The previous snapshot stays cached after a failure.
     */
    @NonNull
    @WorkerThread
    public static synchronized Snapshot resolveBlocking() throws IOException {
        String documentUrl = System.getProperty(BOOTSTRAP_URL_PROPERTY, "").trim();
        if (documentUrl.isEmpty()) {
            throw new IOException("Backend bootstrap is not configured (" + BOOTSTRAP_URL_PROPERTY + ")");
        }
        Snapshot cached = cachedSnapshot;
        if (cached != null && documentUrl.equals(cachedDocumentUrl)
                && System.currentTimeMillis() - cachedAtMs < CACHE_TTL_MS) {
            return cached;
        }
        GitHubContentsClient client = new GitHubContentsClient(
                HttpClientFactory.getGitHubClient(), documentUrl, null);
        int contentsIndex = documentUrl.indexOf(CONTENTS_SEGMENT);
        if (!client.isConfigured() || contentsIndex < 0) {
            throw new IOException("Backend bootstrap URL is not a contents URL: " + documentUrl);
        }
        String documentPath = documentUrl.substring(contentsIndex + CONTENTS_SEGMENT.length());
        int queryIndex = documentPath.indexOf('?');
        if (queryIndex >= 0) {
            documentPath = documentPath.substring(0, queryIndex);
        }
        GitHubContentsClient.ReadResult document = client.readTextFile(documentPath);
        if (document == null) {
            throw new IOException("Backend bootstrap document not found: " + documentUrl);
        }
        Snapshot snapshot = parse(document.content);
        cachedSnapshot = snapshot;
        cachedDocumentUrl = documentUrl;
        cachedAtMs = System.currentTimeMillis();
        Log.i(TAG, "bootstrap_ok version=" + snapshot.version + " backend=" + snapshot.backendBaseUrl);
        return snapshot;
    }

    /**
     * The last snapshot resolveBlocking returned, or null before the first success.
     */
    @Nullable
    public static Snapshot getCachedSnapshot() {
        return cachedSnapshot;
    }

    @NonNull
    private static Snapshot parse(@Nullable String json) throws IOException {
        JsonObject object;
        try {
            object = JsonParser.parseString(json != null ? json : "").getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("Backend bootstrap document is not a JSON object", error);
        }
        JsonElement baseElement = object.get("backendBaseUrl");
        String baseUrl = baseElement != null && baseElement.isJsonPrimitive() ? baseElement.getAsString().trim() : "";
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (baseUrl.isEmpty()) {
            throw new IOException("Backend bootstrap document has no backendBaseUrl");
        }
        JsonElement versionElement = object.get("version");
        long version = 0L;
        try {
            version = versionElement != null && versionElement.isJsonPrimitive() ? versionElement.getAsLong() : 0L;
        } catch (NumberFormatException ignored) {
        }
        return new Snapshot(baseUrl, version);
    }
}
