/*
 * Keeps an in-memory record of app usage: sessions, minutes watched per channel, and playback
 * errors. Every state change runs as a task on one single-thread executor, so the worker fields
 * are only touched from that thread. Readers on other threads only see publishedSnapshot, which is
 * rebuilt as a copy after each change. The app's lifecycle drives the flow: entering the
 * foreground opens a session and starts a ten-minute flush timer on the main looper, channel
 * events credit whole minutes, and entering the background closes the channel and session and then
 * flushes. A flush recalculates totals from the stored sessions and trims the lists, but keeps
 * everything in memory.
 */
package com.ralnotia.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsManager {

    private static final String TAG = "RalnoTia.Analytics";

    /**
     * Ten minutes (600,000 ms) between periodic flushes while the app is in the foreground.
     */
    private static final long FLUSH_INTERVAL_MS = 10L * 60L * 1000L;

    /**
     * Only the newest sessions are kept; trimSessionsIfNeeded drops the oldest ones beyond this
     * count.
     */
    private static final int MAX_SESSIONS = 50;
    /**
     * Same cap for playback errors, applied by trimErrorsIfNeeded.
     */
    private static final int MAX_ERRORS = 100;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile AnalyticsManager instance;

    private final Context context;
    /**
     * The single worker orders all tasks, and the methods ending in Locked depend on running here
     * rather than on a real lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts the periodic flush timer and delivers SummaryCallback results on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held true for the whole of flushLocked; a flush that starts while it is set returns at once
     * without doing anything.
     */
    private final AtomicBoolean isFlushing = new AtomicBoolean(false);

    /**
     * Set by every change and cleared only when flushLocked finishes, so flushIfDirtyLocked skips
     * work when nothing changed.
     */
    private volatile boolean dirty = false;
    /**
     * Replaced whole, never changed in place, so getSnapshot can read it from any thread without
     * locking; it starts empty with foreground false.
     */
    private volatile AnalyticsStateSnapshot publishedSnapshot =
            new AnalyticsStateSnapshot(AnalyticsData.createEmpty(), false, "", "", 0L);

    /**
     * Worker-only working copy of the data; the Locked methods and the event tasks change it in
     * place.
     */
    private AnalyticsData baseData = AnalyticsData.createEmpty();
    /**
     * The same object that was appended to baseData.sessions, so setting its end and duration
     * updates that list entry; null when no session is open.
     */
    private AnalyticsData.Session activeSession = null;
    /**
     * Wall-clock start used for session duration; 0 whenever activeSession is null.
     */
    private long activeSessionStartMs = 0L;

    /**
     * The open channel; a start time of 0 means none is open, and closeCurrentChannelIfNeeded
     * needs both a non-empty id and a positive start.
     */
    private String currentChannelId = "";
    private String currentChannelName = "";
    private long currentChannelStartedAtMs = 0L;

    /**
     * Written on the caller's thread and read by periodicFlushRunnable on the main thread, hence
     * volatile.
     */
    private volatile boolean foreground = false;
    /**
     * Cache for getInstallationId; empty until a non-empty id has been fetched.
     */
    private volatile String installationId = "";

    private AnalyticsManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * a shorter-lived context.
     */
    @NonNull
    public static AnalyticsManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Invoked on the main thread through mainHandler.
     */
    public interface SummaryCallback {
        void onResult(@NonNull SubscriptionManager.AnalyticsSummary summary);
    }

    /**
     * The flag is set right away on the calling thread, the session work is queued, and the timer
     * is restarted so repeated calls leave only one run pending.
     */
    public void onEnterForeground() {
        foreground = true;
        Log.d(TAG, "Enter foreground");
        runOnWorker("enterForeground", () -> {
            ensureLoaded();
            startSessionIfNeeded();
            publishSnapshotLocked();
        });
        schedulePeriodicFlush();
    }

    /**
     * The pending timer run is removed first, so no periodic flush is queued after the background
     * transition.
     */
    public void onEnterBackground() {
        foreground = false;
        Log.d(TAG, "Enter background");
        mainHandler.removeCallbacks(periodicFlushRunnable);
        runOnWorker("enterBackground", () -> {
            final long now = System.currentTimeMillis();
            // The channel is closed before the session so its minutes go into the session's
            // channel list while activeSession is still set.
            closeCurrentChannelIfNeeded(now);
            closeSessionIfNeeded(now);
            flushIfDirtyLocked("Final analytics flush");
            publishSnapshotLocked();
        });
    }

    /**
     * Starts a session if none is open, even when called in the background, then credits the
     * previous channel before recording the new one.
     */
    public void onChannelOpened(@Nullable String channelId, @Nullable String channelName) {
        runOnWorker("onChannelOpened", () -> {
            final long now = System.currentTimeMillis();
            startSessionIfNeeded();
            closeCurrentChannelIfNeeded(now);
            // The id is trimmed and lower-cased with the US locale, so " News " and "news" count
            // as one channel; the name is only trimmed.
            currentChannelId = normalize(channelId);
            currentChannelName = channelName == null ? "" : channelName.trim();
            currentChannelStartedAtMs = now;
            updateActiveSessionChannel(now);
            dirty = true;
            publishSnapshotLocked();
        });
    }

    /**
     * Ends only the channel; the session stays open until onEnterBackground.
     */
    public void onChannelClosed() {
        runOnWorker("onChannelClosed", () -> {
            final long now = System.currentTimeMillis();
            closeCurrentChannelIfNeeded(now);
            if (baseData != null) {
                baseData.last_seen = formatIso(now);
                // The active session no longer names the closed channel as current.
                if (baseData.active_session != null) {
                    updateActiveSessionChannel(now);
                }
            }
            dirty = true;
            publishSnapshotLocked();
        });
    }

    /**
     * Records a dated error entry and keeps only the newest MAX_ERRORS entries; a session is
     * started if none is open.
     */
    public void onPlaybackError(@Nullable String channelId, @Nullable String channelName,
                                @Nullable String errorMessage) {
        runOnWorker("onPlaybackError", () -> {
            final long now = System.currentTimeMillis();
            startSessionIfNeeded();
            ensureDataShape();

            final AnalyticsData.ErrorItem error = new AnalyticsData.ErrorItem();
            error.date = formatDate(now);
            error.channel_id = normalize(channelId);
            // Unlike onChannelOpened, the name here is kept untrimmed.
            error.channel_name = channelName == null ? "" : channelName;
            error.error = errorMessage == null ? "" : errorMessage;
            baseData.errors.add(error);
            // With 100 errors already stored, this append makes 101, and the oldest one is
            // dropped.
            trimErrorsIfNeeded();

            baseData.last_seen = formatIso(now);
            dirty = true;
            publishSnapshotLocked();
        });
    }

    public void flushIfDirty(@NonNull String reason) {
        runOnWorker("flushIfDirty", () -> flushIfDirtyLocked(reason));
    }

    /**
     * The summary is built on the worker from live state, including minutes still running on the
     * open channel and session; with a null callback it is built and then thrown away.
     */
    public void snapshotForBackend(@Nullable SummaryCallback callback) {
        runOnWorker("snapshotForBackend", () -> {
            final SubscriptionManager.AnalyticsSummary summary = buildBackendSummaryLocked(System.currentTimeMillis());
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(summary));
            }
        });
    }

    @NonNull
    public AnalyticsStateSnapshot getSnapshot() {
        return publishedSnapshot;
    }

    /**
     * Runs only on the worker thread; callers from outside go through flushIfDirty.
     */
    private void flushIfDirtyLocked(@NonNull String reason) {
        if (!dirty) return;
        flushLocked(reason);
    }

    /**
     * Runs on the main thread; when the app is in the background it returns without rescheduling,
     * which ends the loop until onEnterForeground schedules it again.
     */
    private final Runnable periodicFlushRunnable = new Runnable() {
        @Override
        public void run() {
            if (!foreground) {
                return;
            }
            runOnWorker("periodicFlush", () -> {
                final long now = System.currentTimeMillis();
                // Nothing is marked dirty without an open session, so the flush then only runs if
                // another event has already changed the data.
                if (activeSession != null) {
                    if (baseData != null) {
                        baseData.last_seen = formatIso(now);
                        if (baseData.active_session != null) {
                            baseData.active_session.updated_at = formatIso(now);
                        }
                    }
                    if (currentChannelStartedAtMs > 0L) {
                        // Credit the minutes watched so far, then keep the same channel running from now.
                        final String channelId = currentChannelId;
                        final String channelName = currentChannelName;
                        // closeCurrentChannelIfNeeded clears all three channel fields, so they are
                        // saved and restored; for example, 9 min 40 s open is credited as 10
                        // minutes and counting restarts from now.
                        closeCurrentChannelIfNeeded(now);
                        currentChannelId = channelId;
                        currentChannelName = channelName;
                        currentChannelStartedAtMs = now;
                    }
                    dirty = true;
                }
                flushIfDirtyLocked("Periodic analytics flush");
            });
            // Reschedules after queueing the task, whether or not that task succeeds.
            mainHandler.postDelayed(this, FLUSH_INTERVAL_MS);
        }
    };

    /**
     * Exceptions from a task are logged and swallowed, so they do not escape the executor thread
     * and later tasks in the queue still run.
     */
    private void runOnWorker(@NonNull String taskName, @NonNull Runnable runnable) {
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                Log.w(TAG, "Worker task failed: " + taskName, e);
            }
        });
    }

    /**
     * Fills in defaults on the current in-memory data through ensureBaseInitialized.
     */
    private void ensureLoaded() {
        ensureBaseInitialized();
    }

    /**
     * Fills only what is missing or empty: the three collections, user_id from the installation
     * id, and a device label such as "Phone / Android 14"; values already present are kept.
     */
    private void ensureBaseInitialized() {
        AnalyticsData data = baseData;
        if (data == null) {
            data = AnalyticsData.createEmpty();
        }
        if (data.sessions == null) {
            data.sessions = new ArrayList<>();
        }
        if (data.top_channels == null) {
            data.top_channels = new HashMap<>();
        }
        if (data.errors == null) {
            data.errors = new ArrayList<>();
        }
        if (TextUtils.isEmpty(data.user_id)) {
            data.user_id = getInstallationId();
        }
        if (TextUtils.isEmpty(data.device)) {
            data.device = Build.MODEL + " / Android " + Build.VERSION.RELEASE;
        }
        baseData = data;
    }

    /**
     * Does nothing while a session is open; otherwise it adds a new session with no end and zero
     * duration, and marks the data dirty.
     */
    private void startSessionIfNeeded() {
        if (activeSession != null) {
            return;
        }
        final long now = System.currentTimeMillis();
        ensureBaseInitialized();
        ensureDataShape();

        final AnalyticsData.Session session = new AnalyticsData.Session();
        session.date = formatDate(now);
        session.start = formatIso(now);
        session.end = null;
        session.duration_minutes = 0L;
        session.channels = new ArrayList<>();
        activeSession = session;
        activeSessionStartMs = now;
        if (baseData.sessions == null) {
            baseData.sessions = new ArrayList<>();
        }
        baseData.sessions.add(session);
        // The session is appended before trimming, so adding a 51st drops the oldest and keeps the
        // new one.
        trimSessionsIfNeeded();

        if (TextUtils.isEmpty(baseData.first_seen)) {
            baseData.first_seen = formatIso(now);
        }
        baseData.last_seen = formatIso(now);
        // Takes the larger of the stored count and the list size, so trimming here does not lower
        // the count.
        baseData.total_sessions = Math.max(baseData.total_sessions, baseData.sessions.size());
        // buildActiveSession reads activeSession.start, which was set above, so started_at matches
        // the session start exactly.
        baseData.active_session = buildActiveSession(now);
        dirty = true;
    }

    /**
     * Also closes any open channel, so its minutes are counted before the session ends.
     */
    private void closeSessionIfNeeded(long endTimeMs) {
        if (activeSession == null) {
            return;
        }
        closeCurrentChannelIfNeeded(endTimeMs);
        activeSession.end = formatIso(endTimeMs);
        // Rounded to the nearest minute: a 29 s session records 0 and a 90 s session records 2.
        activeSession.duration_minutes = Math.max(0L, minutesBetween(activeSessionStartMs, endTimeMs));
        activeSession = null;
        activeSessionStartMs = 0L;
        if (baseData != null) {
            baseData.active_session = null;
            baseData.last_seen = formatIso(endTimeMs);
            dirty = true;
        }
    }

    /**
     * Credits the rounded minutes to the session's channel list, total_watch_minutes and
     * top_channels, then clears the channel; under half a minute credits nothing but still clears
     * it.
     */
    private void closeCurrentChannelIfNeeded(long endTimeMs) {
        if (TextUtils.isEmpty(currentChannelId) || currentChannelStartedAtMs <= 0L) {
            return;
        }

        // For example, opened at T and closed at T + 150 s gives 2.5, which rounds to 3 minutes.
        final long watchedMinutes = Math.max(0L, minutesBetween(currentChannelStartedAtMs, endTimeMs));
        if (watchedMinutes > 0L) {
            ensureDataShape();
            // With no open session the minutes still go into the totals and top_channels, but into
            // no session's list.
            if (activeSession != null) {
                if (activeSession.channels == null) {
                    activeSession.channels = new ArrayList<>();
                }
                appendWatchedChannel(activeSession.channels,
                        currentChannelId,
                        currentChannelName,
                        watchedMinutes);
            }

            baseData.total_watch_minutes = Math.max(0L, baseData.total_watch_minutes + watchedMinutes);

            if (baseData.top_channels == null) {
                baseData.top_channels = new HashMap<>();
            }
            final String topKey = !TextUtils.isEmpty(currentChannelId) ? currentChannelId : currentChannelNameOrId();
            if (!TextUtils.isEmpty(topKey)) {
                final Long existing = baseData.top_channels.get(topKey);
                baseData.top_channels.put(topKey, (existing != null ? existing : 0L) + watchedMinutes);
            }
        }

        currentChannelId = "";
        currentChannelName = "";
        currentChannelStartedAtMs = 0L;
    }

    /**
     * Adds minutes to the first entry with an equal non-empty id, leaving that entry's name as it
     * was; entries with an empty id are never matched, and if nothing matches a new entry is
     * appended.
     */
    private void appendWatchedChannel(@Nullable List<AnalyticsData.WatchedChannel> channels,
                                      @Nullable String channelId,
                                      @Nullable String channelName,
                                      long minutes) {
        if (channels == null || minutes <= 0L) {
            return;
        }
        for (AnalyticsData.WatchedChannel watchedChannel : channels) {
            if (watchedChannel == null || TextUtils.isEmpty(watchedChannel.channel_id)) {
                continue;
            }
            // equals on the stored id, so a null channelId never matches and always appends.
            if (watchedChannel.channel_id.equals(channelId)) {
                watchedChannel.minutes += minutes;
                return;
            }
        }

        final AnalyticsData.WatchedChannel watchedChannel = new AnalyticsData.WatchedChannel();
        watchedChannel.channel_id = channelId;
        watchedChannel.channel_name = channelName == null ? "" : channelName;
        watchedChannel.minutes = minutes;
        channels.add(watchedChannel);
    }

    private String currentChannelNameOrId() {
        if (!TextUtils.isEmpty(currentChannelName)) {
            return currentChannelName;
        }
        return currentChannelId;
    }

    /**
     * Creates the active_session block if it is missing, then copies in the current channel
     * fields, which are empty right after a channel is closed.
     */
    private void updateActiveSessionChannel(long timestampMs) {
        if (baseData == null) {
            return;
        }
        if (baseData.active_session == null) {
            baseData.active_session = buildActiveSession(timestampMs);
        }
        baseData.active_session.updated_at = formatIso(timestampMs);
        baseData.active_session.current_channel_id = currentChannelId;
        baseData.active_session.current_channel_name = currentChannelName;
        baseData.last_seen = formatIso(timestampMs);
    }

    /**
     * The local variable shadows the field, so this.activeSession refers to the open session.
     */
    @NonNull
    private AnalyticsData.ActiveSession buildActiveSession(long timestampMs) {
        final AnalyticsData.ActiveSession activeSession = new AnalyticsData.ActiveSession();
        activeSession.started_at = this.activeSession != null ? this.activeSession.start : formatIso(timestampMs);
        activeSession.updated_at = formatIso(timestampMs);
        activeSession.current_channel_id = currentChannelId;
        activeSession.current_channel_name = currentChannelName;
        return activeSession;
    }

    /**
     * Adds up per-channel minutes from the stored sessions plus the channel still open, keyed by
     * id with the name as a fallback, and sorts them in descending order; the stored top_channels
     * and total_watch_minutes fields are not read.
     */
    @NonNull
    private SubscriptionManager.AnalyticsSummary buildBackendSummaryLocked(long now) {
        ensureBaseInitialized();
        ensureDataShape();
        final Map<String, Long> topChannels = new HashMap<>();
        final Map<String, String> topChannelNames = new HashMap<>();
        for (AnalyticsData.Session session : baseData.sessions) {
            if (session == null || session.channels == null) {
                continue;
            }
            for (AnalyticsData.WatchedChannel watchedChannel : session.channels) {
                if (watchedChannel == null || watchedChannel.minutes <= 0L) {
                    continue;
                }
                final String channelId = !TextUtils.isEmpty(watchedChannel.channel_id)
                        ? watchedChannel.channel_id
                        : watchedChannel.channel_name;
                if (TextUtils.isEmpty(channelId)) {
                    continue;
                }
                // Values are only ever put as non-null longs, so unboxing after containsKey cannot
                // hit null.
                final long existing = topChannels.containsKey(channelId)
                        ? topChannels.get(channelId)
                        : 0L;
                topChannels.put(channelId, existing + watchedChannel.minutes);
                if (!TextUtils.isEmpty(watchedChannel.channel_name)) {
                    topChannelNames.put(channelId, watchedChannel.channel_name);
                }
            }
        }

        // Minutes for the open channel are counted up to now without closing it, so no worker
        // state changes; with news at 5 and sport at 3 stored plus 2 live news minutes, the result
        // is news 7, sport 3, total 10.
        if (!TextUtils.isEmpty(currentChannelId) && currentChannelStartedAtMs > 0L) {
            final long watchedMinutes = Math.max(0L, minutesBetween(currentChannelStartedAtMs, now));
            if (watchedMinutes > 0L) {
                final long existing = topChannels.containsKey(currentChannelId)
                        ? topChannels.get(currentChannelId)
                        : 0L;
                topChannels.put(currentChannelId, existing + watchedMinutes);
                if (!TextUtils.isEmpty(currentChannelName)) {
                    topChannelNames.put(currentChannelId, currentChannelName);
                }
            }
        }

        final List<Map.Entry<String, Long>> entries = new ArrayList<>(topChannels.entrySet());
        // Largest first; Collections.sort is stable, so channels with equal minutes keep their
        // HashMap order, which is unspecified.
        Collections.sort(entries, (left, right) -> Long.compare(
                right == null || right.getValue() == null ? 0L : right.getValue(),
                left == null || left.getValue() == null ? 0L : left.getValue()));

        final List<SubscriptionManager.AnalyticsChannelEntry> topList = new ArrayList<>();
        long totalWatchMinutes = 0L;
        for (Map.Entry<String, Long> entry : entries) {
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            final long watchMinutes = Math.max(entry.getValue() == null ? 0L : entry.getValue(), 0L);
            totalWatchMinutes += watchMinutes;
            // Only the first eight channels are listed, but totalWatchMinutes still adds up every
            // channel.
            if (topList.size() < 8) {
                final String channelId = entry.getKey();
                final String channelName = topChannelNames.containsKey(channelId)
                        ? topChannelNames.get(channelId)
                        : channelId;
                topList.add(new SubscriptionManager.AnalyticsChannelEntry(channelId, channelName, watchMinutes));
            }
        }

        // These locals shadow the fields of the same name and are used in the summary built below.
        final String currentChannelId = !TextUtils.isEmpty(this.currentChannelId) ? this.currentChannelId : "";
        final String currentChannelName = !TextUtils.isEmpty(this.currentChannelName) ? this.currentChannelName : "";
        int totalSessions = 0;
        long totalSessionMinutes = 0L;
        // Counts non-null entries in the trimmed list only, so this number is at most the session
        // cap.
        for (AnalyticsData.Session session : baseData.sessions) {
            if (session == null) {
                continue;
            }
            totalSessions++;
            totalSessionMinutes += Math.max(session.duration_minutes, 0L);
        }
        // The open session still has duration_minutes 0 in the list, so adding its live minutes
        // here does not count it twice.
        if (activeSession != null && activeSessionStartMs > 0L) {
            totalSessionMinutes += Math.max(0L, minutesBetween(activeSessionStartMs, now));
        }

        return new SubscriptionManager.AnalyticsSummary(
                currentChannelId,
                currentChannelName,
                totalWatchMinutes,
                totalSessionMinutes,
                totalSessions,
                topList);
    }

    /**
     * Fills in defaults, refreshes user_id, device and last_seen, rebuilds the totals, trims the
     * lists, then clears dirty and republishes; nothing leaves the process, and on an exception
     * dirty stays true so a later flush tries again.
     */
    private void flushLocked(@NonNull String reason) {
        // getAndSet sets the flag and returns its old value, so a flush already in progress makes
        // this call return.
        if (isFlushing.getAndSet(true)) {
            return;
        }
        try {
            AnalyticsData data = normalizeBase(baseData);
            data.user_id = getInstallationId();
            data.device = Build.MODEL + " / Android " + Build.VERSION.RELEASE;
            data.last_seen = formatIso(System.currentTimeMillis());
            // Totals are rebuilt only from the sessions still stored, replacing whatever the
            // incremental updates had added up.
            data = recalculate(data);
            trimSessionsIfNeeded(data);
            trimErrorsIfNeeded(data);
            baseData = data;
            dirty = false;
            publishSnapshotLocked();
            Log.d(TAG, "Analytics kept local only: " + reason);
        } catch (Exception error) {
            Log.w(TAG, "Flush unexpected error", error);
        } finally {
            isFlushing.set(false);
        }
    }

    /**
     * Clears top_channels and refills it from every session's channel minutes, then sets
     * total_watch_minutes to their sum and total_sessions to the list size.
     */
    private AnalyticsData recalculate(@NonNull AnalyticsData data) {
        final AnalyticsData normalized = normalizeBase(data);
        if (normalized.top_channels == null) {
            normalized.top_channels = new HashMap<>();
        }
        // The map is cleared in place, so this is the same map object that baseData holds.
        normalized.top_channels.clear();
        long totalWatchMinutes = 0L;

        for (AnalyticsData.Session session : normalized.sessions) {
            if (session == null || session.channels == null) {
                continue;
            }
            for (AnalyticsData.WatchedChannel watchedChannel : session.channels) {
                if (watchedChannel == null || watchedChannel.minutes <= 0L) {
                    continue;
                }
                final String channelId = !TextUtils.isEmpty(watchedChannel.channel_id)
                        ? watchedChannel.channel_id
                        : watchedChannel.channel_name;
                if (TextUtils.isEmpty(channelId)) {
                    continue;
                }
                final long existing = normalized.top_channels.containsKey(channelId)
                        ? normalized.top_channels.get(channelId)
                        : 0L;
                normalized.top_channels.put(channelId, existing + watchedChannel.minutes);
            }
        }

        for (Long minutes : normalized.top_channels.values()) {
            if (minutes != null) {
                totalWatchMinutes += Math.max(0L, minutes);
            }
        }

        normalized.total_sessions = normalized.sessions != null ? normalized.sessions.size() : 0;
        normalized.total_watch_minutes = totalWatchMinutes;
        return normalized;
    }

    /**
     * Changes and returns the same object when it is non-null, rather than a copy; only a null
     * gets a new empty instance.
     */
    @NonNull
    private AnalyticsData normalizeBase(@Nullable AnalyticsData data) {
        final AnalyticsData normalized = data != null ? data : AnalyticsData.createEmpty();
        if (normalized.sessions == null) {
            normalized.sessions = new ArrayList<>();
        }
        if (normalized.top_channels == null) {
            normalized.top_channels = new HashMap<>();
        }
        if (normalized.errors == null) {
            normalized.errors = new ArrayList<>();
        }
        if (TextUtils.isEmpty(normalized.user_id)) {
            normalized.user_id = getInstallationId();
        }
        if (TextUtils.isEmpty(normalized.device)) {
            normalized.device = Build.MODEL + " / Android " + Build.VERSION.RELEASE;
        }
        return normalized;
    }

    private void ensureDataShape() {
        if (baseData == null) {
            baseData = AnalyticsData.createEmpty();
        }
        if (baseData.sessions == null) {
            baseData.sessions = new ArrayList<>();
        }
        if (baseData.top_channels == null) {
            baseData.top_channels = new HashMap<>();
        }
        if (baseData.errors == null) {
            baseData.errors = new ArrayList<>();
        }
    }

    /**
     * normalizeBase fills defaults in baseData itself, and the deep copy keeps later worker
     * changes from reaching readers of the snapshot.
     */
    private void publishSnapshotLocked() {
        final AnalyticsData safeData = ModelCopyUtils.deepCopyAnalyticsData(normalizeBase(baseData));
        publishedSnapshot = new AnalyticsStateSnapshot(
                safeData,
                foreground,
                currentChannelId,
                currentChannelName,
                currentChannelStartedAtMs);
    }

    /**
     * Fetches the id once and caches it once it is non-empty; a null or empty result is stored as
     * "", so the next call fetches again.
     */
    @NonNull
    private String getInstallationId() {
        String cached = installationId;
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        cached = SubscriptionManager.getOrCreateInstallationId(context);
        // Writes to a volatile field, so the cached value is visible to any thread.
        installationId = cached == null ? "" : cached;
        return installationId;
    }

    /**
     * Returns "" for null, otherwise trims and lower-cases with the US locale, so the result does
     * not depend on the device language.
     */
    @NonNull
    private static String normalize(@Nullable String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns 0 when the start is unset (at most 0) or the end is not after the start.
     */
    private static long minutesBetween(long startMs, long endMs) {
        if (startMs <= 0L || endMs <= startMs) {
            return 0L;
        }
        // Rounds half up: 150,000 ms is 2.5, which gives 3, and 20,000 ms gives 0.
        return Math.max(0L, Math.round((endMs - startMs) / 60_000.0d));
    }

    /**
     * UTC time to the second with a literal Z suffix.
     */
    @NonNull
    private static String formatIso(long epochMs) {
        return ISO_UTC.get().format(new Date(epochMs));
    }

    @NonNull
    private static String formatDate(long epochMs) {
        return DATE_UTC.get().format(new Date(epochMs));
    }

    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable state and cannot be shared
     * across threads.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO_UTC = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * Day only, in UTC, so near midnight it can differ from the user's local calendar day.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_UTC = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    private void trimSessionsIfNeeded() {
        trimSessionsIfNeeded(baseData);
    }

    private void trimErrorsIfNeeded() {
        trimErrorsIfNeeded(baseData);
    }

    /**
     * Keeps the newest MAX_SESSIONS at the end of the list; with 53 sessions, start is 3 and
     * indices 3 to 52 are kept, copied into a new list rather than left as a view of the old one.
     */
    private static void trimSessionsIfNeeded(@Nullable AnalyticsData data) {
        if (data == null || data.sessions == null) return;
        final int size = data.sessions.size();
        if (size <= MAX_SESSIONS) {
            return;
        }
        final int start = Math.max(0, size - MAX_SESSIONS);
        data.sessions = new ArrayList<>(data.sessions.subList(start, size));
    }

    /**
     * Same tail trim for errors: with 101 entries, only the first one is dropped.
     */
    private static void trimErrorsIfNeeded(@Nullable AnalyticsData data) {
        if (data == null || data.errors == null) return;
        final int size = data.errors.size();
        if (size <= MAX_ERRORS) {
            return;
        }
        final int start = Math.max(0, size - MAX_ERRORS);
        data.errors = new ArrayList<>(data.errors.subList(start, size));
    }

    /**
     * Removes any pending run before posting, so only one timer run is ever queued.
     */
    private void schedulePeriodicFlush() {
        mainHandler.removeCallbacks(periodicFlushRunnable);
        mainHandler.postDelayed(periodicFlushRunnable, FLUSH_INTERVAL_MS);
    }

}
