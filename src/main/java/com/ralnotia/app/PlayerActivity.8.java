package com.ralnotia.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {
    private DefaultTrackSelector trackSelector;
    private AnalyticsManager analyticsManager;
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    /**
     * -1 means no position in countryChannels is known.
     */
    private int currentChannelIndex = -1;
    private ExoPlayer exoPlayer;
    private final PlaybackSessionController playbackSessionController = new PlaybackSessionController();
    private String streamUrl;
    private String youtubeEmbed;
    private String channelName;
    private String countryCode;
    private String listCode;
    private String channelId;
    private OkHttpDataSource.Factory playbackDataSourceFactory;
    private OkHttpDataSource.Factory youtubePlaybackDataSourceFactory;
    private DefaultBandwidthMeter bandwidthMeter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is read from resolver executor threads as well as the main thread.
     */
    private volatile YoutubePlaybackAdapter youtubePlaybackAdapter;
    private YoutubeWebViewController youtubeWebViewController;
    private boolean firstFrameRenderedForCurrentItem = false;
    private long lastNetworkProfileAppliedAt = 0L;
    /**
     * MIN_VALUE means no network profile bucket has been applied yet.
     */
    private int lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
    private int youtubeResolveGeneration = 0;
    private boolean weakStreamingDevice = false;
    private boolean ultraLowCacheMode = false;
    private long lastPlaybackStartAtMs = 0L;
    private int droppedFramesInWindow = 0;
    private long droppedFramesWindowStartMs = 0L;
    private String startupRecoveryStreamUrl = null;
    private int startupRecoveryAttemptCount = 0;
    private boolean startupRecoveryPending = false;
    private Runnable startupHttpRecoveryRunnable = null;
    private String firstFrameWatchdogStreamUrl = null;
    private int firstFrameWatchdogAttemptCount = 0;
    private String startupBitrateOverrideStreamUrl = null;
    /**
     * -1 means no position has been sampled yet for the current item.
     */
    private long lastStallCheckPositionMs = -1L;
    private long lastStallCheckAtMs = 0L;
    /**
     * Kept in a field so the same instance can later be passed to handler.removeCallbacks.
     */
    private final Runnable prewarmAdjacentChannelsRunnable = this::prewarmAdjacentChannels;
    private boolean analyticsChannelClosed = false;
    private long initialBitrateEstimate = 400_000L;
    private int initialMaxVideoBitrate = 1_000_000;
    private long networkSlowThresholdBps = 500_000L;
    private long activeBufferingStartedAtMs = 0L;

    /**
     * Immutable result of a resolve. audioPlaybackUrl is null for single-URL plans.
     */
    private final static class YoutubePlaybackResolution {
        final YoutubePlaybackAdapter.Mode mode;
        final String playbackUrl;
        final String audioPlaybackUrl;
        final long expiresAtMs;
        final String detail;

        YoutubePlaybackResolution(
                YoutubePlaybackAdapter.Mode mode,
                String playbackUrl,
                String audioPlaybackUrl,
                long expiresAtMs,
                String detail
        ) {
            this.mode = mode;
            this.playbackUrl = playbackUrl;
            this.audioPlaybackUrl = audioPlaybackUrl;
            this.expiresAtMs = expiresAtMs;
            this.detail = detail;
        }
    }

    private void playCurrentChannel() {
        analyticsChannelClosed = false;
        if (analyticsManager != null) {
            analyticsManager.onChannelOpened(channelId, channelName);
            scheduleAnalyticsSnapshotSync(1_500L);
        }
        // Invalidates any YouTube resolution still in flight for the previous channel.
        youtubeResolveGeneration++;
        // Checked after the generation bump, so a YouTube resolution started for the previous
        // channel is still dropped when the paywall is shown. Analytics has already recorded the
        // open by this point.
        if (isPlaybackLocked()) {
            showPaywall();
            return;
        }
        if (isYoutubeChannel()) {
            clearStartupBitrateOverride("youtube-channel");
            playYoutubeChannel();
            return;
        }
        hideYoutubePlayer();
        if (TextUtils.isEmpty(streamUrl)) {
            showError("Այս ալիքի հոսքը հասանելի չէ։");
            return;
        }
        // A bitrate override applies only to the stream it was set for.
        if (!TextUtils.equals(startupBitrateOverrideStreamUrl, streamUrl)) {
            clearStartupBitrateOverride("stream-changed");
        }
        // Resets the retry counter unless a startup recovery retry is pending for this same URL.
        // Recovery retries of one stream therefore add up, while a new stream or a normal reopen
        // starts again at zero.
        if (!startupRecoveryPending || !TextUtils.equals(startupRecoveryStreamUrl, streamUrl)) {
            startupRecoveryStreamUrl = streamUrl;
            startupRecoveryAttemptCount = 0;
        }
        // Cleared on every pass, so only the call made right after the recovery request counts as
        // a retry.
        startupRecoveryPending = false;
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
            startupHttpRecoveryRunnable = null;
        }
        cancelFirstFrameWatchdog();
        lastPlaybackStartAtMs = System.currentTimeMillis();
        // Unlike the recovery counter, the watchdog count is kept for as long as the URL stays the
        // same, even across ordinary reopens.
        if (!TextUtils.equals(firstFrameWatchdogStreamUrl, streamUrl)) {
            firstFrameWatchdogStreamUrl = streamUrl;
            firstFrameWatchdogAttemptCount = 0;
        }
        // Both tracking URLs above are recorded before this rewrite. streamUrl itself is then
        // overwritten, so later calls for this channel start from the HTTP form.
        if (streamUrl != null && streamUrl.startsWith("https://")) {
            if (shouldApplySessionHttpFallback(streamUrl)) {
                String httpFallbackUrl = toHttpUrl(streamUrl);
                if (!TextUtils.isEmpty(httpFallbackUrl) && !TextUtils.equals(httpFallbackUrl, streamUrl)) {
                    Log.w("RalnoTia.PlayerActivity", "Applying session HTTPS->HTTP fallback for " + channelName + " / " + streamUrl);
                    streamUrl = httpFallbackUrl;
                }
            }
        }
        Log.d("RalnoTia.PlayerActivity", "Opening channel " + channelName + " / " + streamUrl);
        startPreparedPlayback(streamUrl, streamUrl);
    }

    private void playYoutubeChannel() {
        String embedUrl = getYoutubeEmbedUrl();
        if (TextUtils.isEmpty(embedUrl)) {
            showError("YouTube ալիքի հղումը հասանելի չէ։");
            return;
        }

        String normalizedEmbedUrl = YoutubeWebViewController.normalizeEmbedUrl(embedUrl);
        String videoId = YoutubeWebViewController.extractVideoId(normalizedEmbedUrl);
        if (TextUtils.isEmpty(videoId)) {
            showError("YouTube ալիքի հղումը հասանելի չէ։");
            return;
        }
        hideYoutubePlayer();
        if (isYoutubeStreamsSection()) {
            prewarmAdjacentYoutubeChannelsForFastSwitch();
        }

        // A cached resolution starts playback at once, with no loading message and no background
        // hop.
        YoutubePlaybackResolution cachedPlayback = getCachedYoutubePlaybackResolution(videoId);
        if (cachedPlayback != null) {
            Log.d("RalnoTia.PlayerActivity", "Opening YouTube channel " + channelName + " / direct-cache " + cachedPlayback.detail);
            startYoutubePreparedPlayback(cachedPlayback, "youtube:" + videoId);
            return;
        }

        scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
        hideError();
        // Captured on the main thread. The callback compares it with the live counter to detect a
        // later channel switch.
        final int generation = youtubeResolveGeneration;

        getYoutubeResolverExecutor().execute(() -> {
            YoutubePlaybackResolution directPlayback = null;
            Exception directFailure = null;
            try {
                directPlayback = resolveYoutubePlayback(videoId);
            } catch (Exception error) {
                directFailure = error;
            }

            YoutubePlaybackResolution finalDirectPlayback = directPlayback;
            Exception finalDirectFailure = directFailure;
            runOnUiThread(() -> {
                // Drop results for a channel that is no longer current.
                if (isDestroyed() || isFinishing() || generation != youtubeResolveGeneration) {
                    return;
                }
                // Success needs a non-empty playback URL. Only then is the WebView preference
                // dropped and the resolution cached for this video id.
                if (finalDirectPlayback != null && !TextUtils.isEmpty(finalDirectPlayback.playbackUrl)) {
                    clearYoutubeWebViewPreference(videoId);
                    saveYoutubePlaybackResolution(videoId, finalDirectPlayback);
                    Log.d("RalnoTia.PlayerActivity", "Opening YouTube channel " + channelName + " / direct " + finalDirectPlayback.detail);
                    startYoutubePreparedPlayback(finalDirectPlayback, "youtube:" + videoId);
                    return;
                }
                // resolveYoutubePlayback catches adapter errors itself and returns null. A failed
                // resolve normally arrives here as null, not as directFailure.
                if (finalDirectFailure != null) {
                    Log.w("RalnoTia.PlayerActivity", "Direct YouTube playback failed for " + channelName, finalDirectFailure);
                } else {
                    Log.w("RalnoTia.PlayerActivity", "Direct YouTube playback unavailable for " + channelName);
                }
                showError(resolveRemoteText(
                        "errorYoutubeUrlUnavailable",
                        "YouTube ալիքի հղումը հասանելի չէ։"
                ));
            });
        });
    }

    private boolean isYoutubeStreamsSection() {
        // Either code matches, ignoring case.
        return "youtube_streams".equalsIgnoreCase(listCode) || "youtube_streams".equalsIgnoreCase(countryCode);
    }

    private void prewarmAdjacentYoutubeChannelsForFastSwitch() {
        if (countryChannels == null || countryChannels.size() < 2) {
            return;
        }
        int index = currentChannelIndex;
        // A stale or unset index falls back to a lookup by channel id. Without an id the prewarm
        // is skipped.
        if (index < 0 || index >= countryChannels.size()) {
            index = TextUtils.isEmpty(channelId) ? -1 : indexOfChannelById(countryChannels, channelId);
        }
        if (index < 0 || index >= countryChannels.size()) {
            return;
        }
        // Wraps around in both directions. With 5 channels and index 0, next is 1 and previous is
        // 4. Adding size before % keeps the result non-negative, since Java's % keeps the sign of
        // the dividend.
        int nextIndex = (index + 1) % countryChannels.size();
        int previousIndex = (index - 1 + countryChannels.size()) % countryChannels.size();
        prewarmYoutubeChannelIfNeeded(countryChannels.get(nextIndex));
        // With exactly two channels, next and previous are the same entry, so it is prewarmed
        // once.
        if (previousIndex != nextIndex) {
            prewarmYoutubeChannelIfNeeded(countryChannels.get(previousIndex));
        }
    }

    private void prewarmYoutubeChannelIfNeeded(ChannelRowModel model) {
        String youtubeUrl = getChannelYoutubeUrl(model);
        if (TextUtils.isEmpty(youtubeUrl)) {
            return;
        }
        // Runs on the same executor as the main resolution.
        getYoutubeResolverExecutor().execute(() -> prewarmYoutubeChannel(model, youtubeUrl));
    }

    private void startYoutubePreparedPlayback(YoutubePlaybackResolution playback, String mediaId) {
        // MERGED_AV without an audio URL falls through to single-URL playback of the video URL.
        if (playback.mode == YoutubePlaybackAdapter.Mode.MERGED_AV && !TextUtils.isEmpty(playback.audioPlaybackUrl)) {
            startPreparedMergedPlayback(playback.playbackUrl, playback.audioPlaybackUrl, mediaId);
            return;
        }
        startPreparedPlayback(playback.playbackUrl, mediaId);
    }

    /**
     * Runs as the controller's callback for every start. It resets per-item counters and buffering
     * state so values from the previous stream cannot trigger stall, drop or profile logic. The
     * first-frame watchdog is cancelled before it is rescheduled, so only one is pending.
     */
    private void prepareForPlaybackStart() {
        activeBufferingStartedAtMs = 0L;
        firstFrameRenderedForCurrentItem = false;
        droppedFramesInWindow = 0;
        droppedFramesWindowStartMs = 0L;
        lastNetworkProfileAppliedAt = 0L;
        lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
        lastStallCheckPositionMs = -1L;
        lastStallCheckAtMs = 0L;
        scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
        hideError();
        cancelRebufferLoading();
        cancelRebufferRecovery();
        cancelPlaybackStallCheck();
        cancelFirstFrameWatchdog();
        scheduleFirstFrameWatchdogForCurrentStream();
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        if (trackSelector != null) {
            // With no bandwidth meter, the track selector gets 0 as the startup estimate.
            long startupBitrate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : 0L;
            trackSelector.setParameters(buildTrackSelectorParameters(
                    trackSelector.buildUponParameters(),
                    resolveStartupMaxVideoBitrateCap(initialMaxVideoBitrate),
                    false,
                    startupBitrate
            ));
        }
    }

    /**
     * initializePlayer may leave exoPlayer null, so the field is checked again after it runs.
     */
    private boolean ensurePlayerInitialized() {
        if (exoPlayer == null) {
            initializePlayer();
        }
        if (exoPlayer == null) {
            Log.w("RalnoTia.PlayerActivity", "Player init returned null for " + channelName);
            showError(resolveRemoteText(
                    "error.playerUnavailable.hint",
                    "Ալիքը ժամանակավորապես հասանելի չէ"
            ));
            return false;
        }
        return true;
    }

    private void startPreparedPlayback(String playbackUrl, String mediaId) {
        if (!ensurePlayerInitialized()) {
            return;
        }
        // A null channel name is passed as an empty string.
        playbackSessionController.startPreparedPlayback(
                exoPlayer,
                playbackUrl,
                mediaId,
                channelName == null ? "" : channelName,
                this::prepareForPlaybackStart,
                buildLivePlaybackConfig(),
                playbackDataSourceFactory,
                youtubePlaybackDataSourceFactory,
                new PlaybackSessionController.RetryStrategy() {
                    @Override
                    public boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForYoutubeWebViewFallback(error);
                    }

                    @Override
                    public boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForHttpFallback(error);
                    }
                }
        );
        // Not reached when player init fails, so the title keeps the previous channel.
        setTitle(channelName);
    }

    private void startPreparedMergedPlayback(String videoPlaybackUrl, String audioPlaybackUrl, String mediaId) {
        if (!ensurePlayerInitialized()) {
            return;
        }
        playbackSessionController.startPreparedMergedPlayback(
                exoPlayer,
                videoPlaybackUrl,
                audioPlaybackUrl,
                mediaId,
                this::prepareForPlaybackStart,
                buildLivePlaybackConfig(),
                playbackDataSourceFactory,
                youtubePlaybackDataSourceFactory,
                new PlaybackSessionController.RetryStrategy() {
                    @Override
                    public boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForYoutubeWebViewFallback(error);
                    }

                    @Override
                    public boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForHttpFallback(error);
                    }
                }
        );
        setTitle(channelName);
    }

    @SuppressWarnings("unused")
    private MediaItem buildPlaybackMediaItem(Uri playbackUri, String mediaType, String mediaId) {
        return playbackSessionController.buildPlaybackMediaItem(
                playbackUri,
                mediaType,
                mediaId,
                buildLivePlaybackConfig()
        );
    }

    private PlaybackSessionController.LivePlaybackConfig buildLivePlaybackConfig() {
        return new PlaybackSessionController.LivePlaybackConfig(6_000L, 0.97f, 1.03f);
    }

    private boolean isYoutubeChannel() {
        // A YouTube stream URL takes the YouTube path even when no embed link is set.
        return YoutubeWebViewController.isYoutubeUrl(youtubeEmbed) || YoutubeWebViewController.isYoutubeUrl(streamUrl);
    }

    private boolean isYoutubeWebViewVisible() {
        YoutubeWebViewController controller = youtubeWebViewController;
        return controller != null && controller.isVisible();
    }

    private YoutubePlaybackResolution resolveYoutubePlayback(String videoId) throws IOException {
        try {
            YoutubePlaybackAdapter adapter = getYoutubePlaybackAdapter();
            int maxHeightHint = resolveYoutubeDirectMaxHeightHint();
            Log.d("RalnoTia.PlayerActivity", "YouTube adapter resolving " + videoId + " maxHeight=" + maxHeightHint);
            YoutubePlaybackAdapter.PlaybackPlan plan = adapter.resolve(videoId, maxHeightHint);
            if (plan != null && !TextUtils.isEmpty(plan.videoUrl)) {
                Log.d("RalnoTia.PlayerActivity", "YouTube adapter selected " + plan.detail + " mode=" + plan.mode);
                return new YoutubePlaybackResolution(
                        plan.mode,
                        plan.videoUrl,
                        plan.audioUrl,
                        plan.expiresAtMs,
                        plan.detail
                );
            }
        } catch (Exception adapterError) {
            Log.w("RalnoTia.PlayerActivity", "YouTube adapter failed for " + videoId, adapterError);
        }
        return null;
    }

    /**
     * The result depends on the default fields. With networkSlowThresholdBps = 500_000 the lower
     * bound is max(450_000, 250_000) = 450_000. Below that the hint is 360, from 450_000 to
     * 499_999 it is 480, and above that it is 720. With no measurement, the 400_000 initial
     * estimate gives 360. Without a measurement, ultra-low cache mode comes before the weak-device
     * check.
     */
    private int resolveYoutubeDirectMaxHeightHint() {
        long bitrate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : 0L;
        if (bitrate <= 0L) {
            if (ultraLowCacheMode) {
                return 360;
            }
            if (weakStreamingDevice) {
                return 480;
            }
            bitrate = initialBitrateEstimate;
        }
        // The 450_000 floor keeps the 360 band at least that wide. If the threshold is 450_000 or
        // lower, the 480 band is empty.
        if (bitrate < Math.max(450_000L, networkSlowThresholdBps / 2L)) {
            return 360;
        }
        if (bitrate < networkSlowThresholdBps) {
            return 480;
        }
        return 720;
    }

    @SuppressWarnings("unused")
    private YoutubePlaybackResolution resolveYoutubePlaybackLegacy(String videoId) throws IOException {
        String watchUrl = "https://www.youtube.com/watch?v=" + videoId;
        String html = fetchYoutubeWatchHtml(watchUrl);
        String playerResponseJson = extractYoutubePlayerResponseJson(html);
        if (TextUtils.isEmpty(playerResponseJson)) {
            Log.w("RalnoTia.PlayerActivity", "YouTube resolver: no player response for " + videoId);
            return null;
        }
        try {
            JSONObject playerResponse = new JSONObject(playerResponseJson);
            JSONObject streamingData = playerResponse.optJSONObject("streamingData");
            if (streamingData == null) {
                Log.w("RalnoTia.PlayerActivity", "YouTube resolver: no streamingData for " + videoId);
                return null;
            }
            // A live HLS manifest is preferred over any muxed format.
            String hlsManifestUrl = streamingData.optString("hlsManifestUrl", "");
            if (!TextUtils.isEmpty(hlsManifestUrl)) {
                return new YoutubePlaybackResolution(
                        YoutubePlaybackAdapter.Mode.SINGLE_URL,
                        hlsManifestUrl,
                        null,
                        extractYoutubeStreamExpiryMs(hlsManifestUrl),
                        "live-hls"
                );
            }
            String muxedUrl = extractYoutubeMuxedFormatUrl(streamingData.optJSONArray("formats"));
            return TextUtils.isEmpty(muxedUrl)
                    ? null
                    : new YoutubePlaybackResolution(
                            YoutubePlaybackAdapter.Mode.SINGLE_URL,
                            muxedUrl,
                            null,
                            extractYoutubeStreamExpiryMs(muxedUrl),
                            "muxed-format"
                    );
        } catch (Exception e) {
            Log.w("RalnoTia.PlayerActivity", "Failed to parse YouTube player response for " + videoId, e);
            return null;
        }
    }

    private String fetchYoutubeWatchHtml(String watchUrl) throws IOException {
        // This is a blocking network call and must run off the main thread.
        MainThreadGuard.assertNotMainThread("PlayerActivity.fetchYoutubeWatchHtml");
        Request request = new Request.Builder()
                .url(watchUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Referer", "https://www.youtube.com/")
                .build();
        try (Response response = getYoutubeHttpClient().newCall(request).execute()) {
            // A non-2xx status or a missing body becomes an IOException. try-with-resources closes
            // the response on every path.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + watchUrl);
            }
            return response.body().string();
        }
    }

    private String extractYoutubePlayerResponseJson(String html) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.extractYoutubePlayerResponseJson");
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        // The declared form is tried first. The shorter marker also matches a plain assignment.
        String[] markers = new String[] {
                "var ytInitialPlayerResponse = ",
                "ytInitialPlayerResponse = "
        };
        for (String marker : markers) {
            String json = extractJavascriptObjectLiteral(html, marker);
            if (!TextUtils.isEmpty(json)) {
                return json;
            }
        }
        return null;
    }

    // Returns the object literal from the first '{' after the marker up to its matching '}',
    // ignoring braces inside double-quoted strings.
    private String extractJavascriptObjectLiteral(String html, String marker) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.extractJavascriptObjectLiteral");
        int markerIndex = html.indexOf(marker);
        if (markerIndex < 0) {
            return null;
        }
        int start = html.indexOf('{', markerIndex + marker.length());
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < html.length(); i++) {
            char ch = html.charAt(i);
            // A backslash skips the next character, whether or not it is inside a string.
            if (escaped) {
                escaped = false;
                continue;
            }
            if (ch == '\\') {
                escaped = true;
                continue;
            }
            if (ch == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return html.substring(start, i + 1);
                }
            }
        }
        // The braces never balanced before the end of the page.
        return null;
    }

    private String extractYoutubeMuxedFormatUrl(JSONArray formats) {
        if (formats == null) {
            return null;
        }
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format == null) {
                continue;
            }
            String url = format.optString("url", "");
            String mimeType = format.optString("mimeType", "");
            // Returns the first entry in array order that has a direct url and a video/ mime type.
            // Entries without a url field are skipped.
            if (!TextUtils.isEmpty(url) && mimeType.startsWith("video/")) {
                return url;
            }
        }
        return null;
    }
}
