/*
 * Holds the draft and applied search text plus a scope code, and turns draft edits into a
 * debounced commit request. updateDraft posts the callback after debounceMs, restarting the wait
 * on each change. The applied query changes only through commitNow, restoreState or clear. Without
 * a handler or callback no commit request is ever posted.
 */
package com.ralnotia.app;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Короткоживущее состояние глобального поиска в браузере.
 * Этот класс не владеет адаптерами, визуальными переходами или
 * пользовательской навигацией; он только хранит и коммитит запросы.
 */
public final class BrowseSearchSession {

    private final Handler handler;
    private final long debounceMs;
    private final Runnable onCommitRequested;
    /**
     * Only signals the owner; it does not copy the draft to the applied query.
     */
    private final Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            if (onCommitRequested != null) {
                onCommitRequested.run();
            }
        }
    };

    private String draftQuery = "";
    private String appliedQuery = "";
    private String scopeCode = "";

    public BrowseSearchSession(
            @Nullable Handler handler,
            long debounceMs,
            @Nullable Runnable onCommitRequested) {
        this.handler = handler;
        // Negative delays become 0, so the callback is posted without delay.
        this.debounceMs = Math.max(0L, debounceMs);
        this.onCommitRequested = onCommitRequested;
    }

    public void restoreState(@Nullable String draftQuery, @Nullable String appliedQuery) {
        cancelPending();
        this.draftQuery = normalize(draftQuery);
        this.appliedQuery = normalize(appliedQuery);
    }

    /**
     * An unchanged text, with null counting as empty, returns false and leaves any running timer
     * alone.
     */
    public boolean updateDraft(@Nullable String draftQuery) {
        String normalizedDraft = normalize(draftQuery);
        if (TextUtils.equals(this.draftQuery, normalizedDraft)) {
            return false;
        }
        this.draftQuery = normalizedDraft;
        scheduleCommit();
        return true;
    }

    /**
     * Returns whether the applied query changed; any pending debounce is cancelled either way.
     */
    public boolean commitNow() {
        cancelPending();
        if (TextUtils.equals(appliedQuery, draftQuery)) {
            return false;
        }
        appliedQuery = draftQuery;
        return true;
    }

    /**
     * Возвращает {@code true}, если сменился код scope.
     */
    public boolean applyScope(@Nullable String scopeCountryCode, boolean clearOnChange) {
        // Comparison is exact, so "ua" then "UA" counts as a change and, with clearOnChange,
        // empties both queries.
        String normalizedScope = normalize(scopeCountryCode);
        boolean changed = !TextUtils.equals(scopeCode, normalizedScope);
        scopeCode = normalizedScope;
        if (clearOnChange && changed) {
            clear();
        }
        return changed;
    }

    public void clear() {
        cancelPending();
        draftQuery = "";
        appliedQuery = "";
    }

    /**
     * Выключает только дебаунс, не сбрасывая уже сохранённое состояние.
     */
    public void cancelPending() {
        if (handler != null) {
            handler.removeCallbacks(debounceRunnable);
        }
    }

    public void dispose() {
        cancelPending();
    }

    public String getDraftQuery() {
        return draftQuery;
    }

    public String getAppliedQuery() {
        return appliedQuery;
    }

    public String getScopeCode() {
        return scopeCode;
    }

    private void scheduleCommit() {
        cancelPending();
        if (handler == null || onCommitRequested == null) {
            return;
        }
        handler.postDelayed(debounceRunnable, debounceMs);
    }

    private static String normalize(@Nullable String query) {
        return query != null ? query : "";
    }
}
