/*
 * Keeps the user's favorite content keys in memory as an immutable FavoritesSnapshot and persists
 * them to SharedPreferences as JSON. Every change goes through updateSnapshot, which swaps the
 * snapshot atomically, publishes it on a StateFlow and queues a background write, while readers
 * just take the current snapshot. initialize loads the stored favorites once on the persistence
 * executor and adopts them only if no edit has happened yet. Each write carries a generation
 * number, so a queued write is dropped when a newer one has already been scheduled.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public class FavoritesManager {
    private static final String TAG = "RalnoTia.Favorites";
    private static final String PREFS_NAME = "ralnotia";
    private static final String FAVORITES_JSON_KEY = "ralnotia.favorites.json";
    private static final String FAVORITES_DIRTY_KEY = "ralnotia.favorites.dirty";
    private static final String FAVORITES_UPDATED_AT_KEY = "ralnotia.favorites.updatedAt";

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile FavoritesManager instance;

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Holds the live state and is compared by identity in updateSnapshot and initialize, so a
     * snapshot method that returns this means "no change".
     */
    private final AtomicReference<FavoritesSnapshot> currentSnapshot = new AtomicReference<>(FavoritesSnapshot.empty());
    private final ExecutorService persistenceExecutor = AppTaskSchedulers.assetIoExecutor();
    /**
     * Bumped on each scheduled write; a queued write runs only if its number is still the latest.
     */
    private final AtomicInteger persistGeneration = new AtomicInteger(0);
    private final MutableStateFlow<FavoritesSnapshot> snapshotFlow = StateFlowKt.MutableStateFlow(FavoritesSnapshot.empty());

    public FavoritesManager(Context context) {
        Context appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: only the first caller's context is used, and contexts passed later
     * are ignored.
     */
    public static FavoritesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoritesManager.class) {
                if (instance == null) {
                    instance = new FavoritesManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The first call loads on the persistence executor and afterwards posts the callback to the
     * main thread. Any later call runs the callback immediately on the calling thread.
     */
    public void initialize(@Nullable Runnable callbackOnMain) {
        if (initialized.compareAndSet(false, true)) {
            persistenceExecutor.execute(() -> {
                FavoritesSnapshot loadedSnapshot = loadFromPrefs();
                FavoritesSnapshot existing = currentSnapshot.get();
                // Stored data is adopted only while the state is still the untouched initial one,
                // so favorites changed before loading finished are not overwritten.
                if (existing.favoriteKeys.isEmpty() && existing.updatedAtMs == 0L && !existing.dirty) {
                    // Compares against the value just checked, so an edit that lands between the
                    // check and the set wins. The flow then gets whatever value is current.
                    currentSnapshot.compareAndSet(existing, loadedSnapshot);
                    snapshotFlow.setValue(currentSnapshot.get());
                }
                if (callbackOnMain != null) {
                    mainHandler.post(callbackOnMain);
                }
            });
        } else if (callbackOnMain != null) {
            callbackOnMain.run();
        }
    }

    @NonNull
    public FavoritesSnapshot getSnapshot() {
        return currentSnapshot.get();
    }

    @NonNull
    public StateFlow<FavoritesSnapshot> observe() {
        return snapshotFlow;
    }

    @NonNull
    public List<String> getFavoriteKeys() {
        return getSnapshot().favoriteKeys;
    }

    /**
     * Null or empty keys are never favorites; other keys are trimmed inside contains.
     */
    public boolean isFavorite(@Nullable String contentKey) {
        if (TextUtils.isEmpty(contentKey)) {
            return false;
        }
        return getSnapshot().contains(contentKey);
    }

    public void addFavorite(@Nullable String contentKey) {
        updateSnapshot(snapshot -> snapshot.withFavorite(contentKey));
    }

    public void removeFavorite(@Nullable String contentKey) {
        updateSnapshot(snapshot -> snapshot.withoutFavorite(contentKey));
    }

    public void toggleFavorite(@Nullable String contentKey) {
        updateSnapshot(snapshot -> snapshot.toggled(contentKey));
    }

    public void pruneToValidKeys(@Nullable Set<String> validKeys) {
        pruneToValidKeys(validKeys, false);
    }

    /**
     * A null or empty set does nothing unless allowEmpty is true. In that case a null set is
     * treated as an empty set and passed on to prunedTo.
     */
    public void pruneToValidKeys(@Nullable Set<String> validKeys, boolean allowEmpty) {
        if (validKeys == null) {
            if (!allowEmpty) {
                return;
            }
            validKeys = Collections.emptySet();
        }
        if (validKeys.isEmpty() && !allowEmpty) {
            return;
        }
        // Effectively final copy for the lambda, since validKeys may have been reassigned.
        Set<String> keepOnlyKeys = validKeys;
        updateSnapshot(snapshot -> snapshot.prunedTo(keepOnlyKeys));
    }

    /**
     * Lock-free read-modify-write: the update may run more than once when another thread changes
     * the snapshot at the same time, so it must have no side effects.
     */
    private void updateSnapshot(@Nullable SnapshotUpdate update) {
        if (update == null) {
            return;
        }
        FavoritesSnapshot previous;
        FavoritesSnapshot updated;
        do {
            previous = currentSnapshot.get();
            updated = update.apply(previous);
            // A null result is treated as "unchanged", despite the annotation.
            if (updated == null) {
                updated = previous;
            }
        } while (!currentSnapshot.compareAndSet(previous, updated));
        // Identity check: snapshot methods return the same instance when nothing changed. No-op
        // edits, such as adding a key that is already present, therefore emit nothing and write
        // nothing.
        if (previous != updated) {
            snapshotFlow.setValue(updated);
            persistToPrefsAsync(updated);
        }
    }

    @NonNull
    private FavoritesSnapshot loadFromPrefs() {
        MainThreadGuard.assertNotMainThread("FavoritesManager.loadFromPrefs");
        String raw = prefs.getString(FAVORITES_JSON_KEY, null);
        // The timestamp and dirty flag are also stored under their own keys; the JSON holds only
        // the timestamp and the keys.
        long updatedAtMs = prefs.getLong(FAVORITES_UPDATED_AT_KEY, 0L);
        boolean dirty = prefs.getBoolean(FAVORITES_DIRTY_KEY, false);

        FavoritesSnapshot parsed = parseSnapshot(raw);
        if (parsed == null) {
            return FavoritesSnapshot.empty();
        }
        // Takes the newer of the two stored timestamps. The dirty flag comes only from its own
        // preference, since parseSnapshot always reports false.
        long storedUpdatedAt = Math.max(updatedAtMs, parsed.updatedAtMs);
        return new FavoritesSnapshot(parsed.favoriteKeys, storedUpdatedAt, dirty);
    }

    private void persistToPrefsAsync(@Nullable FavoritesSnapshot snapshot) {
        FavoritesSnapshot normalized = snapshot != null ? snapshot : FavoritesSnapshot.empty();
        // The generation is captured before queuing. For example, two quick edits get generations
        // 1 and 2; if task 1 runs after task 2 was scheduled, it sees 2 and skips, so only the
        // latest snapshot is written.
        int generation = persistGeneration.incrementAndGet();
        persistenceExecutor.execute(() -> {
            if (generation != persistGeneration.get()) {
                return;
            }
            persistToPrefsBlocking(normalized);
        });
    }

    private void persistToPrefsBlocking(@Nullable FavoritesSnapshot snapshot) {
        MainThreadGuard.assertNotMainThread("FavoritesManager.persistToPrefsBlocking");
        FavoritesSnapshot safeSnapshot = snapshot != null ? snapshot : FavoritesSnapshot.empty();
        // apply() stores all three values in one editor commit without blocking on the disk write.
        prefs.edit()
                .putString(FAVORITES_JSON_KEY, buildSnapshotJson(safeSnapshot))
                .putBoolean(FAVORITES_DIRTY_KEY, safeSnapshot.dirty)
                .putLong(FAVORITES_UPDATED_AT_KEY, safeSnapshot.updatedAtMs)
                .apply();
    }

    @NonNull
    private String buildSnapshotJson(@NonNull FavoritesSnapshot snapshot) {
        JsonObject root = new JsonObject();
        // The resulting shape is {"version":1,"updatedAt":<ms>,"favorites":[...]}; the version is
        // written but parseSnapshot does not read it.
        root.addProperty("version", 1);
        root.addProperty("updatedAt", snapshot.updatedAtMs);
        JsonArray array = new JsonArray();
        for (String key : snapshot.favoriteKeys) {
            array.add(key);
        }
        root.add("favorites", array);
        return root.toString();
    }

    /**
     * Returns null for a blank string, for JSON that is not an object, or on a parse failure;
     * loadFromPrefs turns null into an empty snapshot. A missing or non-array "favorites" gives an
     * empty list.
     */
    @Nullable
    private static FavoritesSnapshot parseSnapshot(@Nullable String raw) {
        MainThreadGuard.assertNotMainThread("FavoritesManager.parseSnapshot");
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(raw);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            long updatedAtMs = getLong(object, "updatedAt", 0L);
            JsonArray favoritesArray = object.has("favorites") && object.get("favorites").isJsonArray()
                    ? object.getAsJsonArray("favorites")
                    : null;
            List<String> favorites = new ArrayList<>();
            if (favoritesArray != null) {
                for (JsonElement item : favoritesArray) {
                    if (item == null || item.isJsonNull()) {
                        continue;
                    }
                    // A single bad entry, for example a nested object, is logged and skipped
                    // rather than failing the whole load. Keys are trimmed and blank ones dropped.
                    try {
                        String key = item.getAsString();
                        if (!TextUtils.isEmpty(key != null ? key.trim() : "")) {
                            favorites.add(key.trim());
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "Skipping malformed favorite entry", ex);
                    }
                }
            }
            return new FavoritesSnapshot(favorites, updatedAtMs, false);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to parse favorites snapshot", ex);
            return null;
        }
    }

    /**
     * The instance is app-wide, so shutdown leaves the executor and the state untouched.
     */
    public void shutdown() {
        Log.d(TAG, "Ignoring shutdown on app-scoped FavoritesManager");
    }

    /**
     * Falls back to the default when the key is absent, is JSON null, or cannot be read as a long.
     */
    private static long getLong(JsonObject object, String key, long defaultValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsLong();
        } catch (Exception ex) {
            Log.d(TAG, "Failed to parse long field " + key, ex);
            return defaultValue;
        }
    }

    /**
     * A pure function from the current snapshot to the next; see updateSnapshot for why it may be
     * retried.
     */
    private interface SnapshotUpdate {
        @NonNull
        FavoritesSnapshot apply(@NonNull FavoritesSnapshot current);
    }
}
