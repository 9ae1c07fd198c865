/*
 * An immutable value holding an ordered, duplicate-free list of trimmed favorite keys, plus a
 * last-change time and a dirty flag. Each change method returns a new instance stamped with the
 * current time and marked dirty. When nothing would change it returns this, which FavoritesManager
 * relies on to skip emits and writes.
 */
package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FavoritesSnapshot {

    @NonNull
    public final List<String> favoriteKeys;
    public final long updatedAtMs;
    public final boolean dirty;

    /**
     * Trims keys, drops null and blank ones, and keeps the first of any duplicates in their order;
     * e.g. [" a", "a", "", null, "b "] becomes ["a", "b"]. Negative timestamps are clamped to 0.
     */
    public FavoritesSnapshot(@Nullable List<String> favoriteKeys, long updatedAtMs, boolean dirty) {
        List<String> unique = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (favoriteKeys != null) {
            for (String key : favoriteKeys) {
                if (key == null) {
                    continue;
                }
                String normalized = key.trim();
                if (!normalized.isEmpty() && seen.add(normalized)) {
                    unique.add(normalized);
                }
            }
        }
        this.favoriteKeys = Collections.unmodifiableList(unique);
        this.updatedAtMs = Math.max(updatedAtMs, 0L);
        this.dirty = dirty;
    }

    @NonNull
    public static FavoritesSnapshot empty() {
        return new FavoritesSnapshot(Collections.emptyList(), 0L, false);
    }

    public boolean contains(@Nullable String contentKey) {
        if (contentKey == null) {
            return false;
        }
        // Trimmed before lookup, since stored keys are trimmed.
        return favoriteKeys.contains(contentKey.trim());
    }

    @NonNull
    public FavoritesSnapshot withFavorite(@Nullable String contentKey) {
        String normalized = contentKey != null ? contentKey.trim() : "";
        if (normalized.isEmpty() || favoriteKeys.contains(normalized)) {
            return this;
        }
        List<String> updated = new ArrayList<>(favoriteKeys);
        // New keys go to the end of the list.
        updated.add(normalized);
        return new FavoritesSnapshot(updated, System.currentTimeMillis(), true);
    }

    @NonNull
    public FavoritesSnapshot withoutFavorite(@Nullable String contentKey) {
        String normalized = contentKey != null ? contentKey.trim() : "";
        if (normalized.isEmpty() || !favoriteKeys.contains(normalized)) {
            return this;
        }
        List<String> updated = new ArrayList<>(favoriteKeys);
        updated.remove(normalized);
        return new FavoritesSnapshot(updated, System.currentTimeMillis(), true);
    }

    @NonNull
    public FavoritesSnapshot toggled(@Nullable String contentKey) {
        // contains and both branches trim the key, so " x" and "x" toggle the same entry.
        if (contains(contentKey)) {
            return withoutFavorite(contentKey);
        }
        return withFavorite(contentKey);
    }

    @NonNull
    public FavoritesSnapshot prunedTo(@Nullable Set<String> validKeys) {
        // A null or empty set, or an empty favorites list, returns this unchanged.
        if (validKeys == null || validKeys.isEmpty() || favoriteKeys.isEmpty()) {
            return this;
        }
        List<String> pruned = new ArrayList<>();
        boolean removed = false;
        for (String key : favoriteKeys) {
            if (validKeys.contains(key)) {
                pruned.add(key);
            } else {
                removed = true;
            }
        }
        // Returns this when every key is valid, so nothing is emitted or persisted.
        if (!removed) {
            return this;
        }
        return new FavoritesSnapshot(pruned, System.currentTimeMillis(), true);
    }
}
