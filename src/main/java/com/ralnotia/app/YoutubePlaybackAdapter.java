/*
 * Turns a YouTube video ID into a PlaybackPlan, which holds either one playable URL or separate
 * video and audio URLs to merge, plus an expiry time and a bitrate hint. resolve and
 * resolveWithNetworkHint first check a negative cache of recent failures, then a per-video plan
 * cache. Only on a miss do they run resolveInternal, which fetches the watch page through the
 * NewPipe extractor. resolveInternal tries a DASH or HLS manifest for live streams, then a
 * progressive stream, then a video-only plus audio pair. The extractor's HTTP traffic goes through
 * OkHttpDownloader, which ensureInitialized hands to NewPipe once per process. prefetch fills the
 * same caches on one background thread, so both maps can be written from two threads, and after
 * cancelPrefetches or release that thread cannot be restarted.
 */
package com.ralnotia.app;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Each instance owns its caches and prefetch thread, but the NewPipe setup it relies on is shared
 * by the whole process.
 */
final class YoutubePlaybackAdapter {

    private static final String TAG = "RalnoTia";
    private static final String DEFAULT_WATCH_URL_PREFIX = "https://www.youtube.com/watch?v=";
    /**
     * Upper limit on the picked video height; resolveInternal clamps requested heights above it,
     * and zero or negative ones, to this value.
     */
    private static final int DEFAULT_MAX_HEIGHT = 1080;
    /** Default bitrate hint when no network sample is available (2 Mbps). */
    private static final long DEFAULT_INITIAL_BITRATE_BPS = 2_000_000L;
    /** TTL for cached live-stream plans, independent of URL expiry. */
    private static final long LIVE_CACHE_TTL_MS = TimeUnit.SECONDS.toMillis(90);
    /** Fallback TTL when the URL has no parseable expiry parameter. */
    private static final long FALLBACK_CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Passed only to NewPipe.init, so it sets the language and region for every extractor in the
     * process.
     */
    private static final Localization DEFAULT_LOCALIZATION = new Localization("en", "US");
    private static final Object INIT_LOCK = new Object();
    /**
     * Volatile, so the unlocked read in ensureInitialized sees a write made under INIT_LOCK by
     * another thread.
     */
    private static volatile boolean initialized;
    /**
     * Splits a URL on '?' and '&', so the path and each query parameter become separate pieces for
     * extractExpiryMs.
     */
    private static final Pattern URL_PARAM_SPLITTER = Pattern.compile("[?&]");
    /**
     * Used to strip non-digits from resolution labels, turning "1080p" into "1080".
     */
    private static final Pattern NON_DIGIT = Pattern.compile("[^0-9]");

    /**
     * Set once from ServiceList.YouTube; its getStreamExtractor is the only way this class reaches
     * NewPipe.
     */
    private final StreamingService youtubeService;
    /** Per-video cache of resolved stream plans. Concurrent for use from prefetch thread. */
    private final ConcurrentHashMap<String, CacheEntry> planCache = new ConcurrentHashMap<>();
    /**
     * Negative cache for videos that failed to resolve (unplayable, no streams, network errors).
     * Stores videoId → entry holding the time until which the video is treated as unavailable.
     * Expired entries are evicted on resolve once the map holds more than 16 entries.
     */
    private final ConcurrentHashMap<String, NegativeCacheEntry> negativeCache = new ConcurrentHashMap<>();
    /**
     * Applies both to pages NewPipe reports as not available and to pages that yield no usable
     * stream.
     */
    private static final long NEGATIVE_UNPLAYABLE_TTL_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Applies to an IOException during the page fetch, so a video is blocked for at most 30
     * seconds after a network drop.
     */
    private static final long NEGATIVE_NETWORK_TTL_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * A single worker runs prefetches one at a time in submission order. It is a daemon so it
     * never keeps the process alive, and runs one step below normal priority.
     */
    private final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "yt-prefetch");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    /**
     * NewPipe is set up before the service is read. Only the first instance's client in the
     * process is used, because later calls to ensureInitialized return early.
     */
    YoutubePlaybackAdapter(OkHttpClient okHttpClient) {
        ensureInitialized(okHttpClient);
        this.youtubeService = ServiceList.YouTube;
    }

    /**
     * Returns null if the video is in the negative cache or yields no usable stream, and throws
     * when the page fetch fails.
     */
    PlaybackPlan resolve(String videoId, int maxHeight) throws Exception {
        return resolveWithSpeed(videoId, maxHeight, DEFAULT_INITIAL_BITRATE_BPS);
    }

    /**
     * Resolve with a network bitrate hint.
     * hintBps = estimated network bandwidth in bits/second, used to compute the plan's bitrate hint.
     */
    PlaybackPlan resolveWithNetworkHint(String videoId, int maxHeight, long hintBps) throws Exception {
        // A hint of zero or less falls back to the 2 Mbps default inside computeBitrateHint.
        return resolveWithSpeed(videoId, maxHeight, hintBps);
    }

    /**
     * Prefetch a video's stream plan on a background thread.
     * Populates the internal plan cache so subsequent {@link #resolve} calls return instantly.
     */
    void prefetch(String videoId, int maxHeight) {
        // Skips IDs already known to fail or already cached and unexpired, so repeated prefetches
        // of one ID queue no extra work.
        if (isKnownUnavailable(videoId)) return;
        CacheEntry entry = planCache.get(videoId);
        if (entry != null && entry.isValid()) return;
        // A shut-down executor stays shut, so from then on prefetch does nothing for this
        // instance.
        if (prefetchExecutor.isShutdown()) return;
        try {
            prefetchExecutor.submit(() -> {
                // Stops before fetching if the worker has been interrupted, as shutdownNow does.
                if (Thread.currentThread().isInterrupted()) return;
                try {
                // The result is discarded; later resolve calls pick up the cache entries
                // resolveInternal writes. Failures here are only logged, but the negative-cache
                // entries resolveInternal writes still take effect.
                resolveInternal(videoId, maxHeight, DEFAULT_INITIAL_BITRATE_BPS);
                } catch (Exception ex) {
                    Log.w(TAG, "yt-prefetch failed for " + videoId, ex);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // Executor already shut down.
        }
    }

    /**
     * Returns true if the video is in the negative cache and its entry has not expired yet.
     *
     * @param videoId the video to check
     */
    boolean isKnownUnavailable(String videoId) {
        // Expired entries are left in place here; only evictExpiredNegativeEntries removes them.
        NegativeCacheEntry entry = negativeCache.get(videoId);
        return entry != null && entry.isStillUnavailable();
    }

    /**
     * Drops both the positive and the negative entry, so the next resolve fetches the page again
     * even inside a failure TTL.
     */
    void invalidate(String videoId) {
        planCache.remove(videoId);
        negativeCache.remove(videoId);
    }

    void clearCache() {
        planCache.clear();
        negativeCache.clear();
    }

    /**
     * Interrupts the running prefetch, drops queued ones and stops the executor for good, so later
     * prefetch calls return at once.
     */
    void cancelPrefetches() {
        prefetchExecutor.shutdownNow();
    }

    /**
     * After this, resolve still works, fetching afresh, but prefetch does nothing.
     */
    void release() {
        cancelPrefetches();
        clearCache();
    }

    private PlaybackPlan resolveWithSpeed(String videoId, int maxHeight, long hintBps) throws Exception {
        // Check negative cache first — skip NewPipe fetch for known-unavailable videos.
        NegativeCacheEntry negative = negativeCache.get(videoId);
        // Expired entries fall through, and a fresh fetch is attempted.
        if (negative != null && negative.isStillUnavailable()) {
            // Return null instead of a plan.
            return null;
        }
        // Evict expired negative entries once the cache grows.
        evictExpiredNegativeEntries();

        CacheEntry cached = planCache.get(videoId);
        // isValid uses the 90-second window for live plans and the URL expiry for all others.
        if (cached != null && cached.isValid()) {
            // Add a bitrate hint to a cached plan that has none.
            if (hintBps > 0 && cached.plan.suggestedBitrateHint <= 0) {
                // The rebuilt plan is returned but not stored, so the cached entry keeps its old
                // hint.
                return rebuildWithHint(cached.plan, hintBps);
            }
            return cached.plan;
        }
        // On a miss or a stale entry, the page is fetched again and the new plan replaces the old
        // entry.
        return resolveInternal(videoId, maxHeight, hintBps);
    }

    private void evictExpiredNegativeEntries() {
        // The sweep runs only above 16 entries, so a small cache skips the full pass on every
        // resolve. ConcurrentHashMap's iterator allows remove while the prefetch thread writes.
        if (negativeCache.size() > 16) {
            Iterator<Map.Entry<String, NegativeCacheEntry>> it = negativeCache.entrySet().iterator();
            while (it.hasNext()) {
                if (!it.next().getValue().isStillUnavailable()) {
                    it.remove();
                }
            }
        }
    }

    private PlaybackPlan resolveInternal(String videoId, int maxHeight, long hintBps) throws Exception {
        // The ID is appended to the prefix as given, with no encoding.
        String watchUrl = DEFAULT_WATCH_URL_PREFIX + videoId;
        // An exception thrown here, before the fetch, reaches the caller without a negative-cache
        // entry.
        StreamExtractor extractor = youtubeService.getStreamExtractor(watchUrl);
        try {
            // Loads the watch page over the network through OkHttpDownloader; every stream getter
            // below reads from what this fetch loaded.
            extractor.fetchPage();
        } catch (ContentNotAvailableException ex) {
            // Cache "not playable" for a while so we don't hammer NewPipe.
            negativeCache.put(videoId, new NegativeCacheEntry(
                    System.currentTimeMillis() + NEGATIVE_UNPLAYABLE_TTL_MS, "unplayable: " + ex.getMessage()));
            // Rethrown after caching, so the first failing call throws and calls in the next five
            // minutes get null from resolveWithSpeed.
            throw ex;
        } catch (IOException ex) {
            // Transient network error — use a very short negative TTL so a retry comes soon.
            negativeCache.put(videoId, new NegativeCacheEntry(
                    System.currentTimeMillis() + NEGATIVE_NETWORK_TTL_MS, "network-error"));
            throw ex;
        }

        // Clamps to 1..1080: a maxHeight of 0 or -1 gives 1080, 1440 gives 1080, and 480 stays
        // 480.
        int targetHeight = maxHeight > 0 ? Math.min(maxHeight, DEFAULT_MAX_HEIGHT) : DEFAULT_MAX_HEIGHT;

        // Determine if this is a live stream and build the correct plan.
        boolean isLive = isLiveStreamType(extractor.getStreamType());
        PlaybackPlan plan = null;

        // Try manifest-first for live streams (DASH MPD preferred over HLS).
        if (isLive) {
            // Manifests are tried only for live types, so VOD always goes straight to the stream
            // lists.
            plan = buildManifestPlaybackPlan(extractor, /* isLive = */ true, hintBps);
        }

        // Standard VOD path (or live fallback if manifests unavailable).
        if (plan == null) {
            // A live stream with neither manifest also reaches this path.
            VideoStream progressive = pickBestProgressiveStream(extractor.getVideoStreams(), targetHeight);
            if (progressive != null && progressive.isUrl()) {
                // The progressive stream's own bitrate caps the hint.
                long bitrateHint = computeBitrateHint(progressive.getBitrate(), hintBps);
                plan = new PlaybackPlan(
                        Mode.SINGLE_URL,
                        progressive.getUrl(),
                        null,
                        extractExpiryMs(progressive.getUrl()),
                        "newpipe-progressive-" + safeDetail(progressive.getResolution(), progressive.getCodec()),
                        bitrateHint
                );
            }
        }

        if (plan == null) {
            // Reached when no progressive stream qualified. Video-only and audio streams are
            // picked independently, and both must exist.
            VideoStream videoOnly = pickBestVideoOnlyStream(extractor.getVideoOnlyStreams(), targetHeight);
            AudioStream audio = pickBestAudioStream(extractor.getAudioStreams());
            if (videoOnly != null && audio != null && videoOnly.isUrl() && audio.isUrl()) {
                // The pair is only as fresh as whichever URL expires first.
                long expiry = Math.min(extractExpiryMs(videoOnly.getUrl()), extractExpiryMs(audio.getUrl()));
                // Cast to long before adding, so two int bitrates cannot overflow; a negative
                // audio bitrate counts as zero.
                long combinedBitrate = (long) videoOnly.getBitrate() + Math.max(audio.getBitrate(), 0);
                long bitrateHint = computeBitrateHint(combinedBitrate, hintBps);
                plan = new PlaybackPlan(
                        Mode.MERGED_AV,
                        videoOnly.getUrl(),
                        audio.getUrl(),
                        expiry,
                        "newpipe-merged-" + safeDetail(videoOnly.getResolution(), videoOnly.getCodec()),
                        bitrateHint
                );
            }
        }

        if (plan != null) {
            // The live flag chooses the TTL rule in CacheEntry.isValid, even when a live plan came
            // from a fallback path.
            planCache.put(videoId, new CacheEntry(plan, isLive));
        }
        if (plan == null) {
            // Having no usable stream is treated like an unplayable video: resolveWithSpeed
            // returns null for five minutes.
            negativeCache.put(videoId, new NegativeCacheEntry(
                    System.currentTimeMillis() + NEGATIVE_UNPLAYABLE_TTL_MS, "no-streams"));
        }
        return plan;
    }

    /**
     * Compute the effective bitrate hint.
     * If we have a network measurement, cap the selected stream's bitrate at 80% of
     * measured bandwidth.
     */
    private long computeBitrateHint(long streamBitrate, long networkBps) {
        // For example, a 10,000,000 bps network and a 3,000,000 bps stream give min(8,000,000,
        // 3,000,000) = 3,000,000. A 1,000,000 bps network gives 800,000, which the floor lifts to
        // 2,000,000, so the result is always at least 2,000,000.
        long effective = networkBps > 0 ? (long)(networkBps * 0.8) : DEFAULT_INITIAL_BITRATE_BPS;
        // If we have a specific stream bitrate, don't exceed it.
        if (streamBitrate > 0) {
            effective = Math.min(effective, streamBitrate);
        }
        return Math.max(effective, DEFAULT_INITIAL_BITRATE_BPS); // floor at 2 Mbps
    }

    /** Rebuild an existing plan with a new bitrate hint (re-uses the same URLs). */
    private PlaybackPlan rebuildWithHint(PlaybackPlan existing, long hintBps) {
        // resolveWithSpeed calls this only when the existing hint is not positive, so rawBitrate
        // is 0 here and the hint depends on hintBps alone: 5,000,000 bps gives 4,000,000.
        long rawBitrate = existing.suggestedBitrateHint > 0 ? existing.suggestedBitrateHint : 0;
        long hint = computeBitrateHint(rawBitrate, hintBps);
        // URLs, expiry and detail are copied over, so the new plan expires together with the old
        // one.
        return new PlaybackPlan(
                existing.mode,
                existing.videoUrl,
                existing.audioUrl,
                existing.expiresAtMs,
                existing.detail,
                hint
        );
    }

    /**
     * Build a PlaybackPlan from DASH MPD or HLS manifest URL.
     * Prefers DASH; falls back to HLS.
     * Returns null if neither manifest type is available.
     */
    private PlaybackPlan buildManifestPlaybackPlan(final StreamExtractor extractor, final boolean isLive,
                                                   final long hintBps) throws Exception {
        // Try DASH MPD first.
        final String dashUrl = extractor.getDashMpdUrl();
        // TextUtils.isEmpty treats null and an empty string alike, so a missing DASH manifest
        // falls through to HLS.
        if (!TextUtils.isEmpty(dashUrl)) {
            // A manifest has no single stream bitrate, so the hint comes from the network figure
            // and the 2 Mbps floor.
            long hint = computeBitrateHint(0, hintBps);
            return new PlaybackPlan(
                    Mode.SINGLE_URL,
                    dashUrl,
                    null,
                    extractExpiryMs(dashUrl),
                    isLive ? "newpipe-live-dash" : "newpipe-dash",
                    hint
            );
        }
        // Fall back to HLS.
        final String hlsUrl = extractor.getHlsUrl();
        if (!TextUtils.isEmpty(hlsUrl)) {
            long hint = computeBitrateHint(0, hintBps);
            return new PlaybackPlan(
                    Mode.SINGLE_URL,
                    hlsUrl,
                    null,
                    extractExpiryMs(hlsUrl),
                    isLive ? "newpipe-live-hls" : "newpipe-hls",
                    hint
            );
        }
        // Null lets resolveInternal fall back to the progressive and merged paths.
        return null;
    }

    /**
     * Returns true if the stream type is a live or post-live stream (video or audio).
     */
    private boolean isLiveStreamType(final StreamType type) {
        // Post-live types count as live, so they also get the manifest-first path and the
        // 90-second cache TTL.
        return type == StreamType.LIVE_STREAM
                || type == StreamType.AUDIO_LIVE_STREAM
                || type == StreamType.POST_LIVE_STREAM
                || type == StreamType.POST_LIVE_AUDIO_STREAM;
    }

    private static void ensureInitialized(OkHttpClient okHttpClient) {
        // Double-checked locking: once the flag is set, the unlocked read skips the lock. The
        // second check under the lock stops two threads from both calling NewPipe.init.
        if (initialized) {
            return;
        }
        synchronized (INIT_LOCK) {
            if (initialized) {
                return;
            }
            NewPipe.init(new OkHttpDownloader(okHttpClient), DEFAULT_LOCALIZATION);
            // Set only after init returns, so if init throws, the next constructor tries again.
            initialized = true;
        }
    }

    private VideoStream pickBestProgressiveStream(List<VideoStream> streams, int maxHeight) {
        VideoStream best = null;
        int bestScore = Integer.MIN_VALUE;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (VideoStream stream : streams) {
            if (!isCompatibleProgressiveVideo(stream)) {
                continue;
            }
            // Passing false means progressive streams get no video-only bonus.
            int score = scoreVideoStream(stream, maxHeight, false);
            // Only a strictly higher score replaces best, so ties keep the earlier stream in the
            // list.
            if (score > bestScore) {
                bestScore = score;
                best = stream;
            }
        }
        return best;
    }

    private VideoStream pickBestVideoOnlyStream(List<VideoStream> streams, int maxHeight) {
        VideoStream best = null;
        int bestScore = Integer.MIN_VALUE;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (VideoStream stream : streams) {
            if (!isCompatibleVideoOnlyStream(stream)) {
                continue;
            }
            int score = scoreVideoStream(stream, maxHeight, true);
            if (score > bestScore) {
                bestScore = score;
                best = stream;
            }
        }
        return best;
    }

    private AudioStream pickBestAudioStream(List<AudioStream> streams) {
        AudioStream best = null;
        int bestScore = Integer.MIN_VALUE;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (AudioStream stream : streams) {
            if (!isCompatibleAudioStream(stream)) {
                continue;
            }
            // Takes the larger of the average and the nominal bitrate. A stream with neither
            // positive still scores 1, so it can still be chosen.
            int score = Math.max(stream.getAverageBitrate(), stream.getBitrate());
            if (score <= 0) {
                score = 1;
            }
            // An ORIGINAL track adds 10,000. For example, bitrates 130,000 and 125,000 with the
            // second marked ORIGINAL score 130,000 and 135,000, so the original wins; a track more
            // than 10,000 higher still beats it.
            if (stream.getAudioTrackType() != null && "ORIGINAL".equalsIgnoreCase(stream.getAudioTrackType().name())) {
                score += 10_000;
            }
            if (score > bestScore) {
                bestScore = score;
                best = stream;
            }
        }
        return best;
    }

    /**
     * Only MP4 or 3GP containers with an H.264 codec string pass; unlike the video-only filter,
     * isVideoOnly is not checked.
     */
    private boolean isCompatibleProgressiveVideo(VideoStream stream) {
        return stream != null
                && stream.isUrl()
                && isCompatibleVideoFormat(stream)
                && !TextUtils.isEmpty(stream.getCodec())
                && isCompatibleVideoCodec(stream.getCodec());
    }

    private boolean isCompatibleVideoOnlyStream(VideoStream stream) {
        return stream != null
                && stream.isUrl()
                && stream.isVideoOnly()
                && isCompatibleVideoFormat(stream)
                && !TextUtils.isEmpty(stream.getCodec())
                && isCompatibleVideoCodec(stream.getCodec());
    }

    private boolean isCompatibleVideoFormat(VideoStream stream) {
        MediaFormat format = stream.getFormat();
        // Checks the container only; the codec is tested separately.
        return format == MediaFormat.MPEG_4 || format == MediaFormat.v3GPP;
    }

    private boolean isCompatibleAudioStream(AudioStream stream) {
        if (stream == null || !stream.isUrl()) {
            return false;
        }
        MediaFormat format = stream.getFormat();
        // Requires an M4A or MPEG-4 container, then an AAC codec string.
        if (format != MediaFormat.M4A && format != MediaFormat.MPEG_4) {
            return false;
        }
        return isCompatibleAudioCodec(stream.getCodec());
    }

    private boolean isCompatibleVideoCodec(String codec) {
        if (TextUtils.isEmpty(codec)) {
            return false;
        }
        // Locale.US keeps lowercasing stable under locales such as Turkish. The substring test
        // lets profile strings like "avc1.64001F" pass.
        String normalized = codec.toLowerCase(Locale.US);
        return normalized.contains("avc1") || normalized.contains("avc3") || normalized.contains("h264");
    }

    private boolean isCompatibleAudioCodec(String codec) {
        if (TextUtils.isEmpty(codec)) {
            return false;
        }
        String normalized = codec.toLowerCase(Locale.US);
        // A substring match, so a codec string such as "mp4a.40.2" passes.
        return normalized.contains("mp4a") || normalized.contains("aac");
    }

    private int scoreVideoStream(VideoStream stream, int maxHeight, boolean videoOnly) {
        // Height falls back to the number in the resolution label, then to 144, and is then capped
        // at 2160.
        int height = stream.getHeight();
        if (height <= 0) {
            height = parseResolutionHeight(stream.getResolution());
        }
        if (height <= 0) {
            height = 144;
        }
        height = Math.min(height, 2160);

        // A target below 144 is raised to 144 before scoring.
        int targetHeight = Math.max(maxHeight, 144);
        // With a target of 720, a 720p 30 fps stream at 2,000,000 bps scores 72,000 + 50,000 +
        // 2,000 = 124,000. A 1080p 60 fps stream at 4,000,000 bps scores 72,000 - 90,000 + 4,000 -
        // 1,500 = -15,500.
        int score = Math.min(height, targetHeight) * 100;
        if (height <= targetHeight) {
            score += 50_000;
        } else {
            score -= (height - targetHeight) * 250;
        }
        if (videoOnly) {
            score += 5_000;
        }

        // Bitrate adds one point per 1,000, capped at 25,000, so it mostly separates streams of
        // the same height.
        int bitrate = Math.max(stream.getBitrate(), 0);
        if (bitrate > 0) {
            score += Math.min(bitrate / 1_000, 25_000);
        }

        int fps = stream.getFps();
        // Each frame per second above 30 costs 50 points, so 60 fps costs 1,500.
        if (fps > 30) {
            score -= (fps - 30) * 50;
        }
        return score;
    }

    private int parseResolutionHeight(String resolutionLabel) {
        if (TextUtils.isEmpty(resolutionLabel)) {
            return -1;
        }
        String sanitized = NON_DIGIT.matcher(resolutionLabel).replaceAll("");
        if (TextUtils.isEmpty(sanitized)) {
            return -1;
        }
        try {
            // A digit run too long for an int throws NumberFormatException, which is caught below.
            return Integer.parseInt(sanitized);
        } catch (NumberFormatException ignored) {
            Log.w(TAG, "parseResolutionHeight: invalid resolution: " + resolutionLabel);
            return -1;
        }
    }

    /**
     * Extracts the URL expiry from the {@code expire} query parameter
     * (a Unix timestamp in seconds).
     * Falls back to a short TTL when the parameter is absent.
     */
    private long extractExpiryMs(String url) {
        // A null or empty URL gets the 10-minute fallback expiry.
        if (TextUtils.isEmpty(url)) {
            return System.currentTimeMillis() + FALLBACK_CACHE_TTL_MS;
        }
        try {
            // Because of the split, only a parameter whose name is exactly "expire" matches.
            String[] parts = URL_PARAM_SPLITTER.split(url);
            for (String part : parts) {
                if (part.startsWith("expire=")) {
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // turns into the fallback.
                    long epochSeconds = Long.parseLong(part.substring("expire=".length()));
                    // Seconds are multiplied by 1,000 so they compare with currentTimeMillis.
                    long epochMs = epochSeconds * 1_000L;
                    // Leave a 1-minute safety margin before the URL expires.
                    if (epochMs > System.currentTimeMillis()) {
                        return epochMs - TimeUnit.MINUTES.toMillis(1);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "extractExpiryMs: failed to parse url", e);
        }
        // Reached when no future expire value was found or parsing failed: the plan is cached for
        // 10 minutes from now.
        return System.currentTimeMillis() + FALLBACK_CACHE_TTL_MS;
    }

    /**
     * Builds the tail of a plan's detail tag, such as "720p-avc1.4d401f", using "unknown" for
     * either missing part.
     */
    private String safeDetail(String resolution, String codec) {
        return (TextUtils.isEmpty(resolution) ? "unknown" : resolution)
                + "-"
                + (TextUtils.isEmpty(codec) ? "unknown" : codec);
    }

    /**
     * SINGLE_URL plays videoUrl alone, which may be a stream or a DASH or HLS manifest. MERGED_AV
     * needs videoUrl and audioUrl played together.
     */
    enum Mode {
        SINGLE_URL,
        MERGED_AV
    }

    /**
     * The cache may hand the same instance to several callers; all its fields are final.
     */
    static final class PlaybackPlan {
        final Mode mode;
        final String videoUrl;
        /**
         * Null in SINGLE_URL plans.
         */
        final String audioUrl;
        /**
         * Wall-clock milliseconds after which the URLs should not be used. For URL-derived values
         * this is one minute before the stated expiry.
         */
        final long expiresAtMs;
        /**
         * Names the path that built the plan, for example the merged or live-DASH tag.
         */
        final String detail;
        /** Suggested bitrate hint used during selection (<= 0 = unknown). */
        final long suggestedBitrateHint;

        /**
         * Leaves the hint at -1, meaning unknown. resolveWithSpeed rebuilds a cached plan with
         * such a hint when given a positive network hint.
         */
        PlaybackPlan(Mode mode, String videoUrl, String audioUrl, long expiresAtMs, String detail) {
            this(mode, videoUrl, audioUrl, expiresAtMs, detail, -1L);
        }

        PlaybackPlan(Mode mode, String videoUrl, String audioUrl,
                     long expiresAtMs, String detail, long suggestedBitrateHint) {
            this.mode = mode;
            this.videoUrl = videoUrl;
            this.audioUrl = audioUrl;
            this.expiresAtMs = expiresAtMs;
            this.detail = detail;
            this.suggestedBitrateHint = suggestedBitrateHint;
        }
    }

    private static final class CacheEntry {
        final PlaybackPlan plan;
        final boolean isLive;
        /**
         * Creation time, read only for the live TTL.
         */
        final long cachedAtMs;

        CacheEntry(PlaybackPlan plan, boolean isLive) {
            this.plan = plan;
            this.isLive = isLive;
            this.cachedAtMs = System.currentTimeMillis();
        }

        boolean isValid() {
            long now = System.currentTimeMillis();
            if (isLive) {
                // Live streams: use a short TTL regardless of URL expiry.
                return (now - cachedAtMs) < LIVE_CACHE_TTL_MS;
            }
            // A non-live plan stays valid until its URL expiry, which already includes the
            // one-minute margin or the 10-minute fallback.
            return now < plan.expiresAtMs;
        }
    }

    /**
     * Negative-cache entry for videos that failed to resolve.
     */
    private static final class NegativeCacheEntry {
        final long unavailableUntilMs;
        final String reason;

        NegativeCacheEntry(long unavailableUntilMs, String reason) {
            this.unavailableUntilMs = unavailableUntilMs;
            this.reason = reason;
        }

        boolean isStillUnavailable() {
            // The comparison is strict, so at exactly unavailableUntilMs the entry counts as
            // expired.
            return System.currentTimeMillis() < unavailableUntilMs;
        }
    }

    /**
     * NewPipe sends every HTTP request through this downloader; it maps NewPipe's Request to an
     * OkHttp call and the reply back to a NewPipe Response.
     */
    private static final class OkHttpDownloader extends Downloader {

        private final OkHttpClient client;

        OkHttpDownloader(OkHttpClient client) {
            // Derives a client from the given one, keeping its other settings, but always with
            // redirects and connection retry switched on.
            this.client = client.newBuilder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .build();
        }

        @Override
        public Response execute(Request request) throws IOException, ReCaptchaException {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                    .url(request.url());

            HeaderTracker headerTracker = new HeaderTracker();
            // The order matters: request headers first, then localization headers, then defaults,
            // which are added only for names the first two did not set.
            applyHeaders(builder, headerTracker, request.headers());
            applyHeaders(builder, headerTracker, Request.getHeadersFromLocalization(request.localization()));
            applyDefaultHeaders(builder, headerTracker, request.url());

            String httpMethod = request.httpMethod();
            byte[] binaryData = request.dataToSend();
            RequestBody body = null;
            if (binaryData != null) {
                String contentType = firstHeaderValue(request.headers(), "Content-Type");
                // Content-Type is looked up case-insensitively in the request headers; without
                // one, the body has no media type.
                MediaType mediaType = TextUtils.isEmpty(contentType) ? null : MediaType.parse(contentType);
                body = RequestBody.create(binaryData, mediaType);
            } else if ("POST".equalsIgnoreCase(httpMethod) || "PUT".equalsIgnoreCase(httpMethod)) {
                // OkHttp rejects POST and PUT without a body, so an empty one is supplied.
                body = RequestBody.create(new byte[0], null);
            }

            if ("HEAD".equalsIgnoreCase(httpMethod)) {
                // OkHttp rejects a body on HEAD, so any body is dropped.
                body = null;
            }
            builder.method(httpMethod, body);

            // try-with-resources closes the response after its body has been read in full into a
            // string.
            try (okhttp3.Response response = client.newCall(builder.build()).execute()) {
                ResponseBody responseBody = response.body();
                String responseString = responseBody != null ? responseBody.string() : "";
                // The last argument is the final URL after redirects, which can differ from
                // request.url().
                return new Response(
                        response.code(),
                        response.message(),
                        response.headers().toMultimap(),
                        responseString,
                        response.request().url().toString()
                );
            }
        }

        private void applyHeaders(okhttp3.Request.Builder builder, HeaderTracker tracker, Map<String, List<String>> headers) {
            if (headers == null || headers.isEmpty()) {
                return;
            }
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                // Keys with a null value list are skipped. A key whose values are all empty still
                // counts as set in the tracker, even though no header is added.
                if (TextUtils.isEmpty(key) || values == null) {
                    continue;
                }
                tracker.track(key);
                for (String value : values) {
                    if (!TextUtils.isEmpty(value)) {
                        // addHeader appends, so a name present in both the request and
                        // localization headers is sent with all its values.
                        builder.addHeader(key, value);
                    }
                }
            }
        }

        private void applyDefaultHeaders(okhttp3.Request.Builder builder, HeaderTracker tracker, String url) {
            if (!tracker.hasUserAgent) {
                // The User-Agent default is set for every host when the caller gave none; the
                // defaults below apply only to URLs containing youtube.com or googlevideo.com.
                builder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36");
            }
            if (!url.contains("youtube.com") && !url.contains("googlevideo.com")) {
                return;
            }
            if (!tracker.hasAccept) {
                // header() replaces rather than appends, though here the name is known to be
                // absent.
                builder.header("Accept", "*/*");
            }
            if (!tracker.hasAcceptLanguage) {
                builder.header("Accept-Language", "en-US,en;q=0.9");
            }
            if (!tracker.hasReferer) {
                builder.header("Referer", "https://www.youtube.com/");
            }
            if (!tracker.hasOrigin) {
                builder.header("Origin", "https://www.youtube.com");
            }
        }

        /**
         * Returns the first value of the first key matching case-insensitively that has a
         * non-empty list, or null if there is none.
         */
        private String firstHeaderValue(Map<String, List<String>> headers, String key) {
            if (headers == null || headers.isEmpty()) {
                return null;
            }
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() == null || !key.equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                List<String> values = entry.getValue();
                if (values == null || values.isEmpty()) {
                    continue;
                }
                return values.get(0);
            }
            return null;
        }

        /**
         * Records which of five header names the caller already supplied. A new tracker is made in
         * each execute call, so nothing carries over between requests.
         */
        private static final class HeaderTracker {
            private boolean hasUserAgent;
            private boolean hasAccept;
            private boolean hasAcceptLanguage;
            private boolean hasReferer;
            private boolean hasOrigin;

            void track(String headerName) {
                // Matching ignores case because HTTP header names are case-insensitive.
                if ("User-Agent".equalsIgnoreCase(headerName)) {
                    hasUserAgent = true;
                } else if ("Accept".equalsIgnoreCase(headerName)) {
                    hasAccept = true;
                } else if ("Accept-Language".equalsIgnoreCase(headerName)) {
                    hasAcceptLanguage = true;
                } else if ("Referer".equalsIgnoreCase(headerName)) {
                    hasReferer = true;
                } else if ("Origin".equalsIgnoreCase(headerName)) {
                    hasOrigin = true;
                }
            }
        }
    }
}
