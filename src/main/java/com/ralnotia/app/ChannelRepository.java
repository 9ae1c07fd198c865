/*
 * Keeps one process-wide catalog of countries and channels, loaded from a remote JSON endpoint, a
 * binary or JSON file cache, or a bundled raw resource. Each loader parses into ChannelData and
 * passes it to applyData, which normalizes fields in place, sorts countries and swaps the volatile
 * snapshot (mirrored into a StateFlow) only when the catalog's fingerprint changes. The public
 * initialize and refresh calls delegate to ChannelRepositoryRuntime, which calls back into the
 * package-private blocking loaders, the initialize-callback queue and listener notification. The
 * blocking loaders assert that they are off the main thread. Readers take the current snapshot
 * once and convert its entries to the mutable Country and Channel types on every call.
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
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ChannelRepository {

    private static final String TAG = "RalnoTia.ChannelRepository";
    private static final String CACHE_FILE_NAME = "ralnotia_channels_cache.json";
    private static final String BINARY_CACHE_FILE_NAME = "ralnotia_channels_cache.bin";
    private static final int BINARY_CACHE_VERSION = 1;
    private static final String CACHE_TS_KEY = "ralnotia_channels_cache_ts";
    private static final String ETAG_KEY = "ralnotia_channels_etag";
    /**
     * Orders countries by a fixed priority, then by name ignoring case, then by code ignoring
     * case; a null country or field compares as an empty string. For codes "france", "russian" and
     * "armenia" the result is armenia, russian, france, and two countries with other codes fall
     * back to alphabetical name order.
     */
    private static final Comparator<Country> COUNTRY_ORDER_COMPARATOR = (left, right) -> {
        int priority = getCountryPriority(left) - getCountryPriority(right);
        if (priority != 0) {
            return priority;
        }
        final String leftName = left != null && left.name != null ? left.name : "";
        final String rightName = right != null && right.name != null ? right.name : "";
        final int byName = leftName.compareToIgnoreCase(rightName);
        if (byName != 0) {
            return byName;
        }
        final String leftCode = left != null && left.code != null ? left.code : "";
        final String rightCode = right != null && right.code != null ? right.code : "";
        return leftCode.compareToIgnoreCase(rightCode);
    };

    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed instance.
     */
    private static volatile ChannelRepository instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final File cacheFile;
    private final File binaryCacheFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final OkHttpClient httpClient = HttpClientFactory.getApiClient();
    /**
     * Copy-on-write, so notifyListenersInternal iterates a stable copy while listeners are added
     * or removed on other threads.
     */
    private final CopyOnWriteArrayList<DataChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks waiting for the next finishInitialize; dispatchInitializeCallbacks drains them.
     */
    private final CopyOnWriteArrayList<InitializeCallback> pendingInitializeCallbacks = new CopyOnWriteArrayList<>();
    private final ChannelRepositoryRuntime runtime = new ChannelRepositoryRuntime(this);
    private final MutableStateFlow<ChannelCatalogSnapshot> snapshotFlow =
            StateFlowKt.MutableStateFlow(ChannelCatalogSnapshot.empty());

    /**
     * Written by setCredentials and read by currentRequestContext without locking; both values are
     * stored trimmed and never null.
     */
    private volatile String githubUrl = "";
    private volatile String githubToken = "";
    private volatile boolean isInitialized = false;
    /**
     * Replaced as a whole by applyData. Readers copy it into a local first, so one call sees a
     * single catalog even if a refresh lands meanwhile.
     */
    private volatile ChannelCatalogSnapshot currentSnapshot = ChannelCatalogSnapshot.empty();
    /**
     * Fingerprint of the data behind currentSnapshot. It starts at 0, so the first catalog applied
     * always replaces the empty snapshot unless its hash is exactly 0.
     */
    private volatile long lastAppliedFingerprint = 0L;
    private volatile Exception lastError = null;
    /**
     * Time of the last successful network fetch, set whether or not the data changed; 0 means no
     * fetch has succeeded yet.
     */
    private volatile long lastNetworkCheckAt = 0L;
    /**
     * Not volatile: it is read and written only inside blocks synchronized on this repository.
     */
    private boolean initializeScheduled = false;

    /**
     * Every construction deletes both cache files and their preference keys, so a disk-cache load
     * finds nothing until a file is written again.
     */
    private ChannelRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("ralnotia", Context.MODE_PRIVATE);
        this.cacheFile = new File(appContext.getFilesDir(), CACHE_FILE_NAME);
        this.binaryCacheFile = new File(appContext.getFilesDir(), BINARY_CACHE_FILE_NAME);
        purgeLegacyLocalCacheArtifacts();
    }

    /**
     * The first caller creates the instance under the class lock. Only the application context is
     * passed on, so an Activity given here is not held.
     */
    public static ChannelRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (ChannelRepository.class) {
                if (instance == null) {
                    instance = new ChannelRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Null becomes an empty string. The new values reach only request contexts built afterwards,
     * not a fetch already running.
     */
    public void setCredentials(String url, String token) {
        githubUrl = url != null ? url.trim() : "";
        githubToken = token != null ? token.trim() : "";
    }

    /**
     * Captures the credentials as they are at this moment, plus the trimmed reason; a null reason
     * becomes empty.
     */
    CatalogRequestContext currentRequestContext(String requestReason) {
        return new CatalogRequestContext(
                githubUrl,
                githubToken,
                requestReason != null ? requestReason.trim() : ""
        );
    }

    /**
     * Adapter that drops the success flag and error. onComplete therefore also runs after a failed
     * initialize, on whichever thread the callback is invoked.
     */
    public void initialize(Runnable onComplete) {
        initialize((success, error) -> {
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    public void initialize(InitializeCallback callback) {
        runtime.initialize(callback);
    }

    public void fetchRemoteData() {
        runtime.refresh(false);
    }

    public void refreshNow() {
        fetchRemoteData();
    }

    /**
     * Skips the refresh within 30 s of the last successful fetch. A success at t followed by a
     * call at t+10 s does nothing, while a call at t+31 s refreshes; with no success yet (0) it
     * always refreshes.
     */
    public void refreshIfStale() {
        final long lastCheckAt = lastNetworkCheckAt;
        if (lastCheckAt > 0L && System.currentTimeMillis() - lastCheckAt < 30_000L) {
            return;
        }
        refreshNow();
    }

    /**
     * Either list counts, so countries without channels are data here, unlike in
     * tryDispatchInitializedCallback.
     */
    public boolean hasData() {
        final ChannelCatalogSnapshot snapshot = currentSnapshot;
        return !snapshot.channels.isEmpty() || !snapshot.countries.isEmpty();
    }

    @Nullable
    public Exception getLastError() {
        return lastError;
    }

    public ChannelCatalogSnapshot getSnapshot() {
        return currentSnapshot;
    }

    public StateFlow<ChannelCatalogSnapshot> observe() {
        return snapshotFlow;
    }

    /**
     * Builds a new list on every call by converting each snapshot entry with toLegacy.
     */
    public List<Country> getCountries() {
        final ChannelCatalogSnapshot snapshot = currentSnapshot;
        final List<Country> countries = new ArrayList<>(snapshot.countries.size());
        for (CountrySnapshot entry : snapshot.countries) {
            countries.add(entry.toLegacy());
        }
        return countries;
    }

    public List<Channel> getChannels() {
        final ChannelCatalogSnapshot snapshot = currentSnapshot;
        final List<Channel> channels = new ArrayList<>(snapshot.channels.size());
        for (ChannelSnapshot entry : snapshot.channels) {
            channels.add(entry.toLegacy());
        }
        return channels;
    }

    /**
     * The code goes through the same normalization that applyData uses, so " AM " looks up "am".
     * An unknown code yields a new empty list, never null.
     */
    public List<Channel> getChannelsByCountry(String countryCode) {
        final List<ChannelSnapshot> snapshots =
                currentSnapshot.channelsByCountry.get(normalizeCountryCode(countryCode));
        if (snapshots == null) {
            return new ArrayList<>();
        }
        final List<Channel> channels = new ArrayList<>(snapshots.size());
        for (ChannelSnapshot entry : snapshots) {
            channels.add(entry.toLegacy());
        }
        return channels;
    }

    @Nullable
    public Channel getChannelById(String id) {
        // A null id returns null without a lookup. Any other id is looked up exactly as given,
        // with no trimming.
        if (id == null) {
            return null;
        }
        final ChannelSnapshot snapshot = currentSnapshot.channelsById.get(id);
        return snapshot != null ? snapshot.toLegacy() : null;
    }

    @Nullable
    public Channel getChannelByKey(String key) {
        // Same pattern as getChannelById, keyed by the channelsByKey map of the current snapshot.
        if (key == null) {
            return null;
        }
        final ChannelSnapshot snapshot = currentSnapshot.channelsByKey.get(key);
        return snapshot != null ? snapshot.toLegacy() : null;
    }

    public void addDataChangeListener(DataChangeListener listener) {
        if (listener != null) {
            // addIfAbsent keeps a single entry when the same listener registers twice; null is
            // ignored.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeDataChangeListener(DataChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Picks the first non-empty field in order: id, stream, youtubeEmbed, then a name, country and
     * logo composite. A channel with no id and stream "abc" yields "stream:abc". A null channel
     * yields the literal "null".
     */
    public static String identityKey(Channel channel) {
        if (channel == null) {
            return "null";
        }
        if (!TextUtils.isEmpty(channel.id)) {
            return "id:" + channel.id.trim();
        }
        if (!TextUtils.isEmpty(channel.stream)) {
            return "stream:" + channel.stream.trim();
        }
        if (!TextUtils.isEmpty(channel.youtubeEmbed)) {
            return "yt:" + channel.youtubeEmbed.trim();
        }
        return "name:"
                + safeTrim(channel.name)
                + "|country:"
                + safeTrim(channel.countryCode)
                + "|logo:"
                + safeTrim(channel.logo);
    }

    @WorkerThread
    LoadOutcome loadCatalogBlocking(boolean allowNotModified) throws IOException {
        MainThreadGuard.assertNotMainThread("ChannelRepository.loadCatalogBlocking");
        // Uses the current credentials and tags the request with the reason "legacy".
        return loadCatalogBlocking(currentRequestContext("legacy"), allowNotModified);
    }

    @WorkerThread
    LoadOutcome loadCatalogBlocking(CatalogRequestContext requestContext, boolean allowNotModified) throws IOException {
        MainThreadGuard.assertNotMainThread("ChannelRepository.loadCatalogBlocking");
        // The returned snapshot is whatever is current after the fetch. It is the previous
        // snapshot when changed is false.
        final boolean changed = fetchRemoteDataBlocking(resolveRequestContext(requestContext), allowNotModified);
        return new LoadOutcome(currentSnapshot, changed);
    }

    @Nullable
    @WorkerThread
    ChannelCatalogSnapshot loadDiskCacheBlocking() {
        MainThreadGuard.assertNotMainThread("ChannelRepository.loadDiskCacheBlocking");
        // The binary cache is tried first; the JSON file is read only when the binary load yields
        // nothing.
        final ChannelCatalogSnapshot binarySnapshot = loadBinaryCacheBlocking();
        if (binarySnapshot != null) {
            return binarySnapshot;
        }
        if (!cacheFile.exists()) {
            return null;
        }
        final long startedAt = System.currentTimeMillis();
        try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
            final byte[] raw = readAllBytes(inputStream);
            // An empty file is treated as no cache.
            if (raw.length == 0) {
                return null;
            }
            final String json = new String(raw, StandardCharsets.UTF_8);
            final ChannelData cached = gson.fromJson(json, ChannelData.class);
            if (cached == null) {
                return null;
            }
            // On success the repository counts as initialized and any earlier error is cleared,
            // just as after a network fetch.
            applyData(cached);
            isInitialized = true;
            lastError = null;
            Log.i(
                    TAG,
                    "catalog_disk_cache_ok bytes=" + raw.length
                            + " dtMs=" + (System.currentTimeMillis() - startedAt)
            );
            return currentSnapshot;
        } catch (Exception error) {
            // Any failure, including malformed JSON, is logged and reported as null, so the caller
            // can try another source.
            Log.w(TAG, "Failed to load cached channel catalog", error);
            return null;
        }
    }

    @Nullable
    @WorkerThread
    private ChannelCatalogSnapshot loadBinaryCacheBlocking() {
        MainThreadGuard.assertNotMainThread("ChannelRepository.loadBinaryCacheBlocking");
        if (!binaryCacheFile.exists()) {
            return null;
        }
        final long startedAt = System.currentTimeMillis();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(binaryCacheFile)))) {
            final int version = input.readInt();
            // A file with another version is ignored without touching the snapshot.
            if (version != BINARY_CACHE_VERSION) {
                return null;
            }
            final int countryCount = input.readInt();
            // Math.max keeps a negative count from a corrupt file from failing the allocation; the
            // loop then reads no entries. A truncated file throws EOFException, which the catch
            // turns into null.
            final List<Country> countries = new ArrayList<>(Math.max(countryCount, 0));
            for (int i = 0; i < countryCount; i++) {
                final Country country = new Country();
                country.code = input.readUTF();
                country.name = input.readUTF();
                country.flag = input.readUTF();
                countries.add(country);
            }
            final int channelCount = input.readInt();
            final List<Channel> channels = new ArrayList<>(Math.max(channelCount, 0));
            for (int i = 0; i < channelCount; i++) {
                final Channel channel = new Channel();
                // Field order must match the writes in persistBinaryCache exactly, or every later
                // field shifts.
                channel.id = input.readUTF();
                channel.name = input.readUTF();
                channel.stream = input.readUTF();
                channel.youtubeEmbed = input.readUTF();
                channel.countryCode = input.readUTF();
                channel.logo = input.readUTF();
                channel.type = input.readUTF();
                channels.add(channel);
            }
            final ChannelData cached = new ChannelData();
            cached.countries = countries;
            cached.channels = channels;
            applyData(cached);
            isInitialized = true;
            lastError = null;
            Log.i(
                    TAG,
                    "catalog_binary_cache_ok"
                            + " countries=" + countryCount
                            + " channels=" + channelCount
                            + " dtMs=" + (System.currentTimeMillis() - startedAt)
            );
            return currentSnapshot;
        } catch (Exception error) {
            Log.w(TAG, "Failed to load binary channel catalog cache", error);
            return null;
        }
    }

    @Nullable
    @WorkerThread
    ChannelCatalogSnapshot loadBundledFallbackBlocking() {
        MainThreadGuard.assertNotMainThread("ChannelRepository.loadBundledFallbackBlocking");
        final long startedAt = System.currentTimeMillis();
        // Reads the bootstrap catalog packaged as a raw resource.
        try (InputStream inputStream = appContext.getResources().openRawResource(R.raw.channels_bootstrap)) {
            final byte[] raw = readAllBytes(inputStream);
            if (raw.length == 0) {
                return null;
            }
            final String json = new String(raw, StandardCharsets.UTF_8);
            final ChannelData cached = gson.fromJson(json, ChannelData.class);
            if (cached == null) {
                return null;
            }
            applyData(cached);
            // Written after applyData, which normalized these same objects and sorted this same
            // country list in place, so the file holds the normalized, ordered data.
            persistBinaryCache(cached);
            isInitialized = true;
            lastError = null;
            Log.i(
                    TAG,
                    "catalog_bundled_ok bytes=" + raw.length
                            + " dtMs=" + (System.currentTimeMillis() - startedAt)
            );
            return currentSnapshot;
        } catch (Exception error) {
            Log.w(TAG, "Failed to load bundled channel catalog fallback", error);
            return null;
        }
    }

    boolean shouldKickoffStartupRefreshAfterCache() {
        // No stored timestamp, including after the constructor's purge removes the key, means a
        // refresh is due.
        final long lastSyncAt = prefs.getLong(CACHE_TS_KEY, 0L);
        if (lastSyncAt <= 0L) {
            return true;
        }
        final long now = System.currentTimeMillis();
        // Six hours is 21,600,000 ms, and the comparison is strict: a sync exactly six hours old
        // does not trigger a refresh.
        return now - lastSyncAt > 6 * 60 * 60_000L;
    }

    String buildFlightKey(boolean allowNotModified) {
        // Keys the load by the current credentials with the reason "legacy".
        return buildFlightKey(currentRequestContext("legacy"), allowNotModified);
    }

    /**
     * The not-modified flag is part of the key, so a forced and a normal load for the same request
     * produce different keys.
     */
    String buildFlightKey(CatalogRequestContext requestContext, boolean allowNotModified) {
        // The context is resolved first, so a null or URL-less context yields the same key as the
        // current credentials.
        return "catalog:" + resolveRequestContext(requestContext).flightKeyPrefix()
                + "|notModified:" + allowNotModified;
    }

    @WorkerThread
    private boolean fetchRemoteDataBlocking(CatalogRequestContext requestContext, boolean allowNotModified) throws IOException {
        MainThreadGuard.assertNotMainThread("ChannelRepository.fetchRemoteDataBlocking");
        final long fetchStartedAt = System.currentTimeMillis();
        final CatalogRequestContext effectiveRequest = resolveRequestContext(requestContext);
        final String url = safeTrim(effectiveRequest.getChannelsUrl());
        final String token = safeTrim(effectiveRequest.getGithubToken());
        // This is thrown before the try block, yet it is still recorded in lastError.
        if (TextUtils.isEmpty(url)) {
            final IOException error = new IOException("Channels URL is not configured");
            lastError = error;
            throw error;
        }

        try {
            Log.i(
                    TAG,
                    "catalog_fetch_start reason=" + safeTrim(effectiveRequest.getRequestReason())
                            + " notModified=" + allowNotModified
                            + " url=" + url
            );
            final Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-store");
            // The Authorization header is added only when a token is set; otherwise the request
            // goes out unauthenticated.
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.header("Authorization", "token " + token);
            }
            try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
                // Any status outside 200–299 becomes an IOException with the code. The catch below
                // records it and rethrows it unchanged.
                if (!response.isSuccessful()) {
                    throw new IOException("Channel catalog fetch failed, code: " + response.code());
                }
                final ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Channel catalog response body is null");
                }

                final String json = body.string();
                final long parseStartedAt = System.currentTimeMillis();
                final ChannelData parsed = gson.fromJson(json, ChannelData.class);
                final long parseFinishedAt = System.currentTimeMillis();
                if (parsed == null) {
                    throw new IOException("Channel catalog is empty");
                }

                final boolean changed = applyData(parsed);
                // Set even when nothing changed, so refreshIfStale is throttled after any
                // successful check.
                lastNetworkCheckAt = System.currentTimeMillis();
                lastError = null;
                isInitialized = true;

                Log.i(
                        TAG,
                        "catalog_fetch_ok"
                                + " code=" + response.code()
                                + " changed=" + changed
                                + " bytes=" + (json != null ? json.length() : 0)
                                + " dtMs=" + (System.currentTimeMillis() - fetchStartedAt)
                                + " parseMs=" + (parseFinishedAt - parseStartedAt)
                                + " applyMs=" + (System.currentTimeMillis() - parseFinishedAt)
                );
                return changed;
            }
        } catch (Exception error) {
            lastError = error;
            Log.e(
                    TAG,
                    "catalog_fetch_failed dtMs=" + (System.currentTimeMillis() - fetchStartedAt),
                    error
            );
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw new IOException(error);
        }
    }

    private CatalogRequestContext resolveRequestContext(@Nullable CatalogRequestContext requestContext) {
        // The fallback builds a fresh context from the stored credentials with the reason
        // "legacy", dropping the caller's reason.
        if (requestContext == null || TextUtils.isEmpty(requestContext.getChannelsUrl())) {
            return currentRequestContext("legacy");
        }
        return requestContext;
    }

    /**
     * Mutates the given objects: trims strings, lowercases country codes, uppercases types and
     * sorts the country list in place. Null entries are skipped during normalization but stay in
     * the lists. Returns true only when the fingerprint differs from the last one applied.
     */
    private boolean applyData(ChannelData data) {
        final List<Country> inputCountries = data.countries != null ? data.countries : new ArrayList<>();
        final List<Channel> inputChannels = data.channels != null ? data.channels : new ArrayList<>();
        for (Country country : inputCountries) {
            if (country == null) {
                continue;
            }
            country.code = normalizeCountryCode(country.code);
            country.name = safeTrim(country.name);
            country.flag = safeTrim(country.flag);
        }
        for (Channel channel : inputChannels) {
            if (channel == null) {
                continue;
            }
            channel.id = safeTrim(channel.id);
            channel.name = safeTrim(channel.name);
            channel.stream = safeTrim(channel.stream);
            channel.youtubeEmbed = safeTrim(channel.youtubeEmbed);
            channel.countryCode = normalizeCountryCode(channel.countryCode);
            channel.logo = safeTrim(channel.logo);
            channel.type = normalizeType(channel.type);
        }
        // Countries are sorted before hashing, so input order matters only between countries that
        // tie on priority, name and code. Channels keep their order, so reordering them counts as
        // a change.
        Collections.sort(inputCountries, COUNTRY_ORDER_COMPARATOR);

        // An empty catalog hashes to the FNV offset basis, not 0, so it still replaces the initial
        // snapshot once.
        final long fingerprint = fingerprint(inputCountries, inputChannels);
        if (fingerprint == lastAppliedFingerprint) {
            return false;
        }

        // The field is set before the flow, and the fingerprint last. No listeners are notified
        // here; that happens separately through notifyListenersInternal.
        currentSnapshot = ChannelCatalogSnapshot.fromLegacy(fingerprint, inputCountries, inputChannels);
        snapshotFlow.setValue(currentSnapshot);
        lastAppliedFingerprint = fingerprint;
        return true;
    }

    private void persistCatalogCache(String rawJson) throws IOException {
        if (TextUtils.isEmpty(rawJson)) {
            return;
        }
        final File parent = cacheFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create channel cache directory");
        }
        final byte[] bytes = rawJson.getBytes(StandardCharsets.UTF_8);
        final File temp = new File(cacheFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream outputStream = new FileOutputStream(temp)) {
            outputStream.write(bytes);
            outputStream.flush();
        }
        if (!temp.renameTo(cacheFile)) {
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                outputStream.write(bytes);
                outputStream.flush();
            }
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }

    /**
     * Nulls are written as empty strings, so after a round trip a missing field reads back as "".
     * writeUTF throws UTFDataFormatException for a string longer than 65,535 encoded bytes.
     */
    private void persistBinaryCache(ChannelData data) throws IOException {
        if (data == null) {
            return;
        }
        final List<Country> countries = data.countries != null ? data.countries : Collections.emptyList();
        final List<Channel> channels = data.channels != null ? data.channels : Collections.emptyList();
        final File parent = binaryCacheFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create channel binary cache directory");
        }
        // Written to a temporary file first, so a failed write does not replace the existing cache
        // file.
        final File temp = new File(binaryCacheFile.getAbsolutePath() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp))
        )) {
            output.writeInt(BINARY_CACHE_VERSION);
            output.writeInt(countries.size());
            for (Country country : countries) {
                output.writeUTF(country != null && country.code != null ? country.code : "");
                output.writeUTF(country != null && country.name != null ? country.name : "");
                output.writeUTF(country != null && country.flag != null ? country.flag : "");
            }
            output.writeInt(channels.size());
            for (Channel channel : channels) {
                output.writeUTF(channel != null && channel.id != null ? channel.id : "");
                output.writeUTF(channel != null && channel.name != null ? channel.name : "");
                output.writeUTF(channel != null && channel.stream != null ? channel.stream : "");
                output.writeUTF(channel != null && channel.youtubeEmbed != null ? channel.youtubeEmbed : "");
                output.writeUTF(channel != null && channel.countryCode != null ? channel.countryCode : "");
                output.writeUTF(channel != null && channel.logo != null ? channel.logo : "");
                output.writeUTF(channel != null && channel.type != null ? channel.type : "");
            }
            output.flush();
        }
        // If the rename fails, the temporary file is copied over the target and then deleted in
        // finally, even when the copy throws.
        if (!temp.renameTo(binaryCacheFile)) {
            try (FileOutputStream output = new FileOutputStream(binaryCacheFile);
                 FileInputStream input = new FileInputStream(temp)) {
                final byte[] buffer = new byte[16 * 1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
            } finally {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Reads in 16 KiB chunks until end of stream. An empty stream yields a zero-length array,
        // which callers treat as no data.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(128 * 1024);
        final byte[] buffer = new byte[16 * 1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    void notifyListenersInternal() {
        // Runs each listener on the calling thread. One listener throwing is logged and does not
        // stop the rest.
        for (DataChangeListener listener : listeners) {
            try {
                listener.onDataChanged();
            } catch (Exception error) {
                Log.e(TAG, "Listener error", error);
            }
        }
    }

    synchronized boolean tryDispatchInitializedCallback(@Nullable InitializeCallback callback) {
        // Requires at least one channel. Countries alone are not enough here, unlike in hasData
        // and finishInitialize.
        if (!isInitialized || currentSnapshot.channels.isEmpty()) {
            return false;
        }
        if (callback != null) {
            // Posted to the main looper, unlike the queued callbacks, which run on the finishing
            // thread. True is returned even for a null callback.
            mainHandler.post(() -> callback.onComplete(true, null));
        }
        return true;
    }

    synchronized void enqueueInitializeCallback(@Nullable InitializeCallback callback) {
        if (callback != null) {
            // Uses add rather than addIfAbsent, so a callback enqueued twice fires twice.
            pendingInitializeCallbacks.add(callback);
        }
    }

    synchronized boolean markInitializeScheduled() {
        // Test-and-set under the lock: only the first caller gets true until finishInitialize
        // clears the flag.
        if (initializeScheduled) {
            return false;
        }
        initializeScheduled = true;
        return true;
    }

    void finishInitialize(@Nullable ChannelCatalogSnapshot snapshot, @Nullable Exception error) {
        synchronized (this) {
            // Cleared before the callbacks run, so a callback may start a new initialize.
            initializeScheduled = false;
        }
        // Success needs no error and a snapshot with any channels or countries; a null snapshot is
        // a failure.
        final boolean success = error == null
                && snapshot != null
                && (!snapshot.channels.isEmpty() || !snapshot.countries.isEmpty());
        dispatchInitializeCallbacks(success, error);
    }

    ChannelRepositoryRuntime runtime() {
        return runtime;
    }

    /**
     * Callbacks run on the thread calling finishInitialize, not posted to the main thread. With no
     * explicit error, lastError is reported. The list is copied, then the copied callbacks are
     * removed, so each fires once and one enqueued meanwhile waits for the next finish.
     */
    private void dispatchInitializeCallbacks(boolean success, @Nullable Exception error) {
        if (pendingInitializeCallbacks.isEmpty()) {
            return;
        }
        final Exception effectiveError = error != null ? error : lastError;
        final List<InitializeCallback> callbacksToNotify = new ArrayList<>(pendingInitializeCallbacks);
        pendingInitializeCallbacks.removeAll(callbacksToNotify);
        for (InitializeCallback callback : callbacksToNotify) {
            if (callback != null) {
                callback.onComplete(success, effectiveError);
            }
        }
    }

    private static String normalizeCountryCode(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // Locale.US keeps case mapping the same on every device locale; "  AM " becomes "am".
        return value.trim().toLowerCase(Locale.US);
    }

    private static String normalizeType(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // " live" becomes "LIVE"; null becomes "".
        return value.trim().toUpperCase(Locale.US);
    }

    private static int getCountryPriority(@Nullable Country country) {
        // Matches only the lowercase, trimmed codes that applyData produces; every other code,
        // including null, gets priority 2.
        final String code = country != null && country.code != null ? country.code : "";
        switch (code) {
            case "armenia":
                return 0;
            case "russian":
                return 1;
            default:
                return 2;
        }
    }

    // 64-bit FNV-style hash over the normalized catalog, used to detect unchanged data.
    private static long fingerprint(List<Country> countries, List<Channel> channels) {
        // With both lists empty or all entries null, the offset basis is returned unchanged.
        long hash = 0xcbf29ce484222325L;
        for (Country country : countries) {
            if (country == null) {
                continue;
            }
            hash = updateHash(hash, country.code);
            hash = updateHash(hash, country.name);
            hash = updateHash(hash, country.flag);
        }
        // Channels contribute their identity key and the fields a row plays and shows, so a new
        // stream, youtubeEmbed or logo under the same id is a change too.
        for (Channel channel : channels) {
            if (channel == null) {
                continue;
            }
            hash = updateHash(hash, identityKey(channel));
            hash = updateHash(hash, channel.name);
            hash = updateHash(hash, channel.countryCode);
            hash = updateHash(hash, channel.type);
            hash = updateHash(hash, channel.stream);
            hash = updateHash(hash, channel.youtubeEmbed);
            hash = updateHash(hash, channel.logo);
        }
        return hash;
    }

    private static long updateHash(long hash, @Nullable String value) {
        final String safe = value != null ? value : "";
        // Masking keeps a negative String.hashCode from sign-extending over the upper 32 bits. A
        // null value and "" both contribute 0, so they hash the same.
        hash ^= safe.hashCode() & 0xffffffffL;
        // The multiplication wraps modulo 2^64, as Java long arithmetic does.
        return hash * 0x100000001b3L;
    }

    private static String safeTrim(@Nullable String value) {
        // Turns null into an empty string, so normalized fields are never null.
        return value != null ? value.trim() : "";
    }

    private void purgeLegacyLocalCacheArtifacts() {
        // Failures are only logged, so a locked or missing file never stops construction. apply()
        // writes the preferences asynchronously.
        try {
            if (cacheFile.exists() && !cacheFile.delete()) {
                Log.w(TAG, "Failed to delete legacy channels cache file: " + cacheFile.getAbsolutePath());
            }
            if (binaryCacheFile.exists() && !binaryCacheFile.delete()) {
                Log.w(TAG, "Failed to delete legacy channels binary cache file: " + binaryCacheFile.getAbsolutePath());
            }
            prefs.edit()
                    .remove(ETAG_KEY)
                    .remove(CACHE_TS_KEY)
                    .apply();
        } catch (Exception error) {
            Log.w(TAG, "Failed to purge legacy channels cache artifacts", error);
        }
    }

    /**
     * Queued callbacks run on the thread that calls finishInitialize; the immediate one from
     * tryDispatchInitializedCallback is posted to the main thread.
     */
    public interface InitializeCallback {
        void onComplete(boolean success, @Nullable Exception error);
    }

    public interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Result of a blocking catalog load: the snapshot that is current afterwards and whether this
     * load replaced it.
     */
    final static class LoadOutcome {
        @NonNull
        final ChannelCatalogSnapshot snapshot;
        final boolean changed;

        LoadOutcome(@NonNull ChannelCatalogSnapshot snapshot, boolean changed) {
            this.snapshot = snapshot;
            this.changed = changed;
        }
    }

    /**
     * Gson fills these fields by name from the JSON keys "code", "name" and "flag"; applyData
     * normalizes them afterwards.
     */
    public static class Country {
        public String code;
        public String name;
        public String flag;
    }

    /**
     * Filled by Gson or by the binary cache reader. Channels are not sorted, and type is
     * uppercased by applyData.
     */
    public static class Channel {
        public String id;
        public String name;
        public String stream;
        public String youtubeEmbed;
        public String countryCode;
        public String logo;
        public String type;
    }

    /**
     * Root JSON object with "countries" and "channels" arrays. Either may be missing and arrive as
     * null, which applyData treats as empty.
     */
    public static class ChannelData {
        public List<Country> countries;
        public List<Channel> channels;
    }
}
