/*
 * Keeps one process-wide app config, loaded from the backend, from a JSON file in app storage or
 * from a bundled raw resource, and publishes it as an AppConfigSnapshot. Each source goes through
 * the same steps: read the raw text, take its SHA-256 hash, parse it with Gson, sanitize it, and
 * reject it unless AppConfigValidator accepts it. A success is written to the volatile
 * currentSnapshot and then to the StateFlow, and isInitialized is set. initialize and refresh hand
 * off to AppConfigRepositoryRuntime, which is built with this repository. The package-private
 * blocking loaders, the scheduling flag and the callback queue sit next to that runtime, and the
 * blocking loaders refuse to run on the main thread.
 */
package com.ralnotia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppConfigRepository {

    private static final String TAG = "RalnoTia.AppConfigRepository";

    private static final String CACHE_FILE_NAME = "ralnotia_app_config_cache.json";
    /**
     * Metadata keys in the shared preferences; the constructor removes all three, and only the
     * timestamp key is read back, by shouldKickoffStartupRefreshAfterCache.
     */
    private static final String CACHE_ETAG_KEY = "ralnotia_app_config_cache_etag";
    private static final String CACHE_HASH_KEY = "ralnotia_app_config_cache_hash";
    private static final String CACHE_TS_KEY = "ralnotia_app_config_cache_ts";

    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile AppConfigRepository instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Used only by tryDispatchInitializedCallback, to deliver an already-available config on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final File cacheFile;
    private final Gson gson = new Gson();
    private final OkHttpClient httpClient = HttpClientFactory.getApiClient();

    /**
     * Copy-on-write, so notifyListenersInternal can loop over the listeners while others are added
     * or removed, with no ConcurrentModificationException; each loop sees the list as it was when
     * the loop began.
     */
    private final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks that arrived before a config was ready; they wait here until finishInitialize
     * drains them.
     */
    private final CopyOnWriteArrayList<InitializeCallback> pendingInitializeCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Receives this repository during field initialisation, before the constructor body runs.
     */
    private final AppConfigRepositoryRuntime runtime = new AppConfigRepositoryRuntime(this);

    /**
     * Starts at null, so observers see null until a loader publishes its first snapshot.
     */
    private final MutableStateFlow<AppConfigSnapshot> snapshotFlow = StateFlowKt.MutableStateFlow(null);

    /**
     * True only after a loader has published a non-null snapshot; tryDispatchInitializedCallback
     * checks it.
     */
    private volatile boolean isInitialized = false;
    private volatile AppConfigSnapshot currentSnapshot = null;
    /**
     * Zero means no fetch has succeeded yet, and refreshIfStale then never throttles.
     */
    private volatile long lastNetworkCheckAt = 0L;

    /**
     * Read and written only inside blocks synchronized on this repository.
     */
    private boolean initializeScheduled = false;

    private AppConfigRepository(@NonNull Context context) {
        // Only the application context is kept, so the singleton never holds an activity.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("ralnotia", Context.MODE_PRIVATE);
        this.cacheFile = new File(appContext.getFilesDir(), CACHE_FILE_NAME);
        // Runs on each construction, so the cache file and its preference keys are gone before any
        // loader can read them.
        purgeLegacyLocalCacheArtifacts();
    }

    /**
     * Double-checked locking. Only the first caller's context is used; later callers get the same
     * instance whatever context they pass.
     */
    public static AppConfigRepository getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (AppConfigRepository.class) {
                if (instance == null) {
                    instance = new AppConfigRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Nullable
    public AppConfig getConfig() {
        // The volatile field is read once, so the null check and the returned config come from the
        // same snapshot.
        AppConfigSnapshot snapshot = currentSnapshot;
        if (snapshot == null) {
            return null;
        }
        // Hands back the snapshot's own instance without copying it, so callers must treat it as
        // read-only.
        return snapshot.readOnlyConfig();
    }

    @Nullable
    public AppConfigSnapshot getSnapshot() {
        return currentSnapshot;
    }

    @NonNull
    public StateFlow<AppConfigSnapshot> observe() {
        return snapshotFlow;
    }

    public void addListener(@Nullable ConfigListener listener) {
        if (listener != null) {
            // addIfAbsent stops a listener added twice from being notified twice.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(@Nullable ConfigListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void initialize(@Nullable InitializeCallback callback) {
        runtime.initialize(callback);
    }

    public void refreshIfStale() {
        // Nothing happens until some config is loaded, or when neither section turns on runtime
        // refresh.
        AppConfig current = getConfig();
        if (current == null) {
            return;
        }
        if (!isRuntimeRefreshEnabled(current)) {
            return;
        }
        long intervalMs = getRefreshIntervalMs(current);
        long lastCheckAt = lastNetworkCheckAt;
        // Example: with a 300000 ms interval and a check 120000 ms ago, this returns early; at
        // 300000 ms or more, or with no check yet, refresh runs.
        if (lastCheckAt > 0L && System.currentTimeMillis() - lastCheckAt < intervalMs) {
            return;
        }
        refresh();
    }

    public void refresh() {
        runtime.refresh(false);
    }

    @NonNull
    LoadOutcome loadConfigBlocking(boolean allowNotModified) throws IOException {
        MainThreadGuard.assertNotMainThread("AppConfigRepository.loadConfigBlocking");
        AppConfigSnapshot previousSnapshot = currentSnapshot;
        AppConfigSnapshot remote = fetchRemoteConfigBlocking(allowNotModified).snapshot;
        AppConfigSnapshot nextSnapshot = remote != null ? remote : previousSnapshot;
        // Example: the same payload fetched twice gives equal hashes, so changed is false; the
        // first load, with no previous snapshot, always counts as changed.
        boolean changed = previousSnapshot == null || nextSnapshot == null
                || !TextUtils.equals(previousSnapshot.configHash, nextSnapshot.configHash);
        currentSnapshot = nextSnapshot;
        // The volatile field is set before the flow, so a collector that reads getSnapshot in
        // response already sees the new value.
        snapshotFlow.setValue(nextSnapshot);
        isInitialized = nextSnapshot != null;
        return new LoadOutcome(nextSnapshot, changed);
    }

    @Nullable
    AppConfigSnapshot loadDiskCacheBlocking() {
        MainThreadGuard.assertNotMainThread("AppConfigRepository.loadDiskCacheBlocking");
        // Resolved before the existence check, so the bootstrap lookup runs even when no cache
        // file exists.
        String channelsUrl = resolveChannelsUrlFallback();
        if (!cacheFile.exists()) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(cacheFile)) {
            byte[] data = readAllBytes(stream);
            if (data.length == 0) {
                return null;
            }
            String json = new String(data, StandardCharsets.UTF_8);
            // The hash is taken over the raw text before parsing, so identical bytes from any
            // source give the same configHash.
            String hash = sha256(json);
            AppConfig parsed = gson.fromJson(json, AppConfig.class);
            AppConfigSanitizer.SanitizedResult sanitized = AppConfigSanitizer.sanitize(
                    parsed,
                    1,
                    channelsUrl,
                    hash
            );
            if (sanitized == null || sanitized.config == null || !AppConfigValidator.isConfigUsable(sanitized.config)) {
                return null;
            }
            AppConfigSnapshot snapshot = AppConfigSnapshot.fromConfig(sanitized.config, hash);
            currentSnapshot = snapshot;
            snapshotFlow.setValue(snapshot);
            isInitialized = true;
            return snapshot;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load cached app config", e);
            return null;
        }
    }

    @Nullable
    AppConfigSnapshot loadBundledFallbackBlocking() {
        MainThreadGuard.assertNotMainThread("AppConfigRepository.loadBundledFallbackBlocking");
        String channelsUrl = resolveChannelsUrlFallback();
        try (InputStream stream = appContext.getResources().openRawResource(R.raw.app_config_bootstrap)) {
            byte[] data = readAllBytes(stream);
            if (data.length == 0) {
                return null;
            }
            String json = new String(data, StandardCharsets.UTF_8);
            String hash = sha256(json);
            AppConfig parsed = gson.fromJson(json, AppConfig.class);
            AppConfigSanitizer.SanitizedResult sanitized = AppConfigSanitizer.sanitize(
                    parsed,
                    1,
                    channelsUrl,
                    hash
            );
            if (sanitized == null || sanitized.config == null || !AppConfigValidator.isConfigUsable(sanitized.config)) {
                return null;
            }
            AppConfigSnapshot snapshot = AppConfigSnapshot.fromConfig(sanitized.config, hash);
            currentSnapshot = snapshot;
            snapshotFlow.setValue(snapshot);
            isInitialized = true;
            return snapshot;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load bundled app config fallback", e);
            return null;
        }
    }

    boolean shouldKickoffStartupRefreshAfterCache() {
        // A missing key reads as 0, so without a recorded cache time the answer is always true.
        long cachedAt = prefs.getLong(CACHE_TS_KEY, 0L);
        if (cachedAt <= 0L) {
            return true;
        }
        // Refresh automatically when the cached config is older than 12 hours.
        return System.currentTimeMillis() - cachedAt > 12L * 60L * 60L * 1000L;
    }

    @NonNull
    private FetchResult fetchRemoteConfigBlocking(boolean allowNotModified) throws IOException {
        MainThreadGuard.assertNotMainThread("AppConfigRepository.fetchRemoteConfigBlocking");
        long tBootstrapStart = System.currentTimeMillis();
        BackendBootstrapResolver.Snapshot bootstrap = BackendBootstrapResolver.resolveBlocking();
        String baseUrl = bootstrap.backendBaseUrl;
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IOException("Backend base URL is empty from bootstrap");
        }
        // Example: a base URL of "base" gives "base/api/v1/content/app-config"; a base that
        // already ends with a slash would yield a double slash.
        String url = baseUrl + "/api/v1/content/app-config";
        Log.i(TAG, "config_fetch_start bootstrapVersion=" + bootstrap.version + " url=" + url);

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store");

        // Try-with-resources closes the response and its body on every exit path, including the
        // thrown IOExceptions.
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("App config fetch failed, code: " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("App config response body is null");
            }
            // Reads the whole body into memory; the body can be consumed only once, so the same
            // string is used both to hash and to parse.
            String rawJson = body.string();
            long tParseStart = System.currentTimeMillis();
            String hash = sha256(rawJson);
            AppConfig parsed = gson.fromJson(rawJson, AppConfig.class);
            // The channels URL passed to the sanitizer comes from the same base URL as the config
            // request.
            AppConfigSanitizer.SanitizedResult sanitized = AppConfigSanitizer.sanitize(
                    parsed,
                    1,
                    baseUrl + "/api/v1/content/channels",
                    hash
            );
            long tSanitizeDone = System.currentTimeMillis();
            if (sanitized == null || sanitized.config == null || !AppConfigValidator.isConfigUsable(sanitized.config)) {
                throw new IOException("App config rejected by sanitizer");
            }
            // Stamped only after validation succeeds, so a failed fetch does not hold back the
            // next refreshIfStale.
            lastNetworkCheckAt = System.currentTimeMillis();
            // dtMs covers the whole call including bootstrap; parseMs is measured from the
            // bootstrap start and so includes the network time; sanitizeMs covers hashing, parsing
            // and sanitizing.
            Log.i(TAG, "config_fetch_ok code=" + response.code()
                    + " bytes=" + (rawJson != null ? rawJson.length() : 0)
                    + " dtMs=" + (System.currentTimeMillis() - tBootstrapStart)
                    + " parseMs=" + (tParseStart - tBootstrapStart)
                    + " sanitizeMs=" + (tSanitizeDone - tParseStart));
            return new FetchResult(AppConfigSnapshot.fromConfig(sanitized.config, hash));
        }
    }

    /**
     * Does nothing for null or empty text. It writes to a sibling .tmp file and renames it over
     * the cache; if the rename fails, it writes the cache file directly and then deletes the temp
     * file.
     */
    private void persistConfigCache(@Nullable String json) throws IOException {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        File parent = cacheFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create app config cache directory");
        }
        // Writing to a temp file first means a failed write never truncates the existing cache.
        File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmpFile)) {
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
        if (tmpFile.renameTo(cacheFile)) {
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(cacheFile)) {
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
        tmpFile.delete();
    }

    /**
     * Reads until end of stream in 16 KB chunks into a buffer that starts at 64 KB and grows. An
     * empty stream gives a zero-length array, which the loaders treat as no data.
     */
    private static byte[] readAllBytes(@NonNull FileInputStream stream) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Same loop for any InputStream; Java overload resolution picks the FileInputStream version
     * for the disk cache and this one for the raw resource.
     */
    private static byte[] readAllBytes(@NonNull InputStream stream) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private boolean isRuntimeRefreshEnabled(@NonNull AppConfig config) {
        // A null section or a null flag counts as disabled; either section being enabled is
        // enough.
        boolean startupEnabled = config.startup != null && Boolean.TRUE.equals(config.startup.runtimeRefreshEnabled);
        boolean playerEnabled = config.player != null && Boolean.TRUE.equals(config.player.runtimeRefreshEnabled);
        return startupEnabled || playerEnabled;
    }

    /**
     * Takes the smaller of the two configured intervals; an absent value counts as Long.MAX_VALUE,
     * so it never wins the min.
     */
    private long getRefreshIntervalMs(@NonNull AppConfig config) {
        long startup = config.startup != null && config.startup.runtimeRefreshIntervalMs != null
                ? config.startup.runtimeRefreshIntervalMs
                : Long.MAX_VALUE;
        long player = config.player != null && config.player.runtimeRefreshIntervalMs != null
                ? config.player.runtimeRefreshIntervalMs
                : Long.MAX_VALUE;
        long interval = Math.min(startup, player);
        // Example: startup 600000 with no player value gives 600000; with neither value set, the
        // fallback is 300000 ms (five minutes).
        return interval == Long.MAX_VALUE ? 5L * 60L * 1000L : interval;
    }

    @NonNull
    private String resolveChannelsUrlFallback() {
        try {
            BackendBootstrapResolver.Snapshot bootstrap = BackendBootstrapResolver.resolveBlocking();
            if (bootstrap != null && !TextUtils.isEmpty(bootstrap.backendBaseUrl)) {
                return bootstrap.backendBaseUrl + "/api/v1/content/channels";
            }
        } catch (Exception ignored) {
        }

        // Normalizing strips the seed's "/api/v1" suffix, so the appended path holds that segment
        // only once.
        String seed = normalizeBackendBaseUrl("https://config-backend.example/api/v1");
        if (!TextUtils.isEmpty(seed)) {
            return seed + "/api/v1/content/channels";
        }
        return "";
    }

    @NonNull
    private String normalizeBackendBaseUrl(@Nullable String raw) {
        String candidate = raw != null ? raw.trim() : "";
        if (TextUtils.isEmpty(candidate)) {
            return "";
        }
        while (candidate.endsWith("/")) {
            candidate = candidate.substring(0, candidate.length() - 1);
        }
        if (candidate.endsWith("/api/v1") || candidate.endsWith("/api/v2")) {
            return candidate.substring(0, candidate.lastIndexOf("/api/"));
        }
        return candidate;
    }

    private void purgeLegacyLocalCacheArtifacts() {
        // Every failure is logged rather than thrown, so construction always completes; apply()
        // writes the removals in the background.
        try {
            if (cacheFile.exists() && !cacheFile.delete()) {
                Log.w(TAG, "Failed to delete legacy app config cache file: " + cacheFile.getAbsolutePath());
            }
            prefs.edit()
                    .remove(CACHE_ETAG_KEY)
                    .remove(CACHE_HASH_KEY)
                    .remove(CACHE_TS_KEY)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "Failed to purge legacy app config cache artifacts", e);
        }
    }

    /**
     * Runs on the caller's thread and passes each listener the shared read-only config, which may
     * be null. An exception from one listener is logged and does not stop the rest.
     */
    void notifyListenersInternal() {
        if (listeners.isEmpty()) {
            return;
        }
        AppConfig config = getConfig();
        for (ConfigListener listener : listeners) {
            try {
                listener.onConfigChanged(config);
            } catch (Exception e) {
                Log.w(TAG, "Config listener failed", e);
            }
        }
    }

    /**
     * Synchronized with enqueue and the scheduling flag. It returns false when no config is ready,
     * so the caller can queue the callback instead. When a config is ready, a deep copy goes to
     * the callback on the main thread.
     */
    synchronized boolean tryDispatchInitializedCallback(@Nullable InitializeCallback callback) {
        AppConfigSnapshot snapshot = currentSnapshot;
        if (!isInitialized || snapshot == null) {
            return false;
        }
        AppConfig config = snapshot.toAppConfig();
        if (callback != null) {
            mainHandler.post(() -> callback.onSuccess(config));
        }
        return true;
    }

    synchronized void enqueueInitializeCallback(@Nullable InitializeCallback callback) {
        if (callback != null) {
            pendingInitializeCallbacks.add(callback);
        }
    }

    /**
     * Test-and-set: only the first caller after the flag was last cleared gets true, so one
     * initialization runs at a time.
     */
    synchronized boolean markInitializeScheduled() {
        if (initializeScheduled) {
            return false;
        }
        initializeScheduled = true;
        return true;
    }

    /**
     * The flag is cleared before callbacks run, so a callback may start a new initialize. The
     * callbacks run on the calling thread, not through mainHandler.
     */
    void finishInitialize(@Nullable AppConfig finalConfig, @Nullable Exception finalError) {
        synchronized (this) {
            initializeScheduled = false;
        }
        dispatchInitializeCallbacks(finalConfig, finalError);
    }

    @NonNull
    AppConfigRepositoryRuntime runtime() {
        return runtime;
    }

    /**
     * All callbacks drained by one call share a single deep copy. With no config, each one gets
     * the given error, or a generic IOException when none was given.
     */
    private void dispatchInitializeCallbacks(@Nullable AppConfig finalConfig, @Nullable Exception finalError) {
        if (pendingInitializeCallbacks.isEmpty()) {
            return;
        }
        AppConfig callbackConfig = finalConfig != null ? ModelCopyUtils.deepCopyAppConfig(finalConfig) : null;
        Exception terminalError = finalError != null
                ? finalError
                : new IOException("Remote app config unavailable");
        List<InitializeCallback> callbacks = new ArrayList<>(pendingInitializeCallbacks);
        // Only the copied callbacks are removed; one enqueued meanwhile waits for the next finish.
        pendingInitializeCallbacks.removeAll(callbacks);
        for (InitializeCallback callback : callbacks) {
            if (callback == null) {
                continue;
            }
            if (callbackConfig != null) {
                callback.onSuccess(callbackConfig);
            } else {
                callback.onError(terminalError);
            }
        }
    }

    @NonNull
    private String sha256(@Nullable String value) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF stops sign extension from giving a negative index; example:
                // byte -1 becomes 255 and renders as "ff", high nibble first.
                int v = bytes[i] & 0xFF;
                hex[i * 2] = HEX_CHARS[v >>> 4];
                hex[i * 2 + 1] = HEX_CHARS[v & 0x0F];
            }
            return new String(hex);
        } catch (Exception e) {
            throw new IOException("Unable to hash app config", e);
        }
    }

    public interface ConfigListener {
        /**
         * Called on whatever thread triggers notifyListenersInternal; the config is the shared
         * instance and may be null.
         */
        void onConfigChanged(@Nullable AppConfig config);
    }

    public interface InitializeCallback {
        /**
         * Exactly one of these methods is called for each queued callback.
         */
        void onSuccess(@NonNull AppConfig config);

        void onError(@NonNull Exception error);
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Holds the snapshot returned by fetchRemoteConfigBlocking.
     */
    private static final class FetchResult {
        final AppConfigSnapshot snapshot;

        FetchResult(AppConfigSnapshot snapshot) {
            this.snapshot = snapshot;
        }
    }

    static final class LoadOutcome {
        final AppConfigSnapshot snapshot;
        /**
         * True when there was no previous snapshot, the result is null, or the config hash
         * changed.
         */
        final boolean changed;

        LoadOutcome(AppConfigSnapshot snapshot, boolean changed) {
            this.snapshot = snapshot;
            this.changed = changed;
        }
    }

}
