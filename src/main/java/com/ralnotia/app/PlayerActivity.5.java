package com.ralnotia.app;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Start-up, live-window drift and decoder-freeze recovery all reload the channel through the same
 * playCurrentChannel path.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "RalnoTia.PlayerActivity";
    /**
     * The rebuffer overlay waits this long so short stalls don't flash it.
     */
    private static final long DEFAULT_REBUFFER_OVERLAY_DELAY_MS = 1200L;
    private static final long FIRST_FRAME_WATCHDOG_MS = 8000L;
    private static final long RELAX_TRACK_QUALITY_DELAY_MS = 8000L;
    private static final long DROPPED_FRAMES_WINDOW_MS = 5000L;
    /**
     * Thresholds are frame counts summed within DROPPED_FRAMES_WINDOW_MS. Weak devices use the
     * lower value.
     */
    private static final int DROPPED_FRAMES_THRESHOLD = 300;
    private static final int WEAK_DROPPED_FRAMES_THRESHOLD = 90;
    /**
     * The bitrate caps are in bits per second and are applied with Math.min over configured
     * values.
     */
    private static final int WEAK_STARTUP_MAX_VIDEO_BITRATE = 850000;
    private static final int WEAK_SLOW_MAX_VIDEO_BITRATE = 450000;
    private static final int WEAK_MEDIUM_MAX_VIDEO_BITRATE = 700000;
    private static final int WEAK_FAST_MAX_VIDEO_BITRATE = 900000;
    private static final int ULTRA_STARTUP_MAX_VIDEO_BITRATE = 900000;
    private static final int ULTRA_SLOW_MAX_VIDEO_BITRATE = 350000;
    private static final int ULTRA_MEDIUM_MAX_VIDEO_BITRATE = 550000;
    private static final int ULTRA_FAST_MAX_VIDEO_BITRATE = 750000;
    private static final String DEFAULT_BROWSER_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";
    private static final String DEFAULT_BROWSER_REFERER = "https://hlsplayer.net/";
    private static final String DEFAULT_BROWSER_ORIGIN = "https://hlsplayer.net";
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private ExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;
    private DefaultBandwidthMeter bandwidthMeter;
    private OkHttpClient sharedHttpClient;
    private OkHttpDataSource.Factory playbackDataSourceFactory;
    private OkHttpClient youtubePlaybackHttpClient;
    private OkHttpDataSource.Factory youtubePlaybackDataSourceFactory;
    private AnalyticsManager analyticsManager;
    private AppConfigRepository appConfigRepository;
    private String channelId;
    private String channelName;
    private String streamUrl;
    private boolean firstFrameRenderedForCurrentItem = false;
    private String pendingLoadingMessage = "";
    private String appliedPlayerConfigFingerprint = "";
    private String latestPlayerConfigFingerprint = "";
    private boolean softwareDecoderForced = false;
    private boolean surfaceViewFallbackActive = false;
    private boolean avoidSurfaceViewOutput = false;
    private boolean constrainedMemoryDevice = false;
    private boolean weakStreamingDevice = false;
    private boolean ultraLowCacheMode = false;
    private long rebufferWindowStartedAtMs = 0L;
    private int rebufferEventsInWindow = 0;
    private int droppedFramesInWindow = 0;
    private long droppedFramesWindowStartMs = 0L;
    private int startupRecoveryAttemptCount = 0;
    private boolean startupRecoveryPending = false;
    private int firstFrameWatchdogAttemptCount = 0;
    private int stallRecoveryAttemptCount = 0;
    private int postFrameErrorRecoveryCount = 0;
    private int rebufferRecoveryCount = 0;
    private boolean hasMeasuredBandwidth = false;
    /**
     * These defaults repeat the fallbacks in initializePlayer. Change both together.
     */
    private long initialBitrateEstimate = 400000L;
    private int initialMaxVideoBitrate = 1000000;
    private long networkSlowThresholdBps = 500000L;
    private long networkFastThresholdBps = 2000000L;
    private long activeRebufferOverlayDelayMs = DEFAULT_REBUFFER_OVERLAY_DELAY_MS;
    private long activeAdjacentPrewarmDelayMs = 250L;
    private long activeFirstFrameWatchdogTimeoutMs = FIRST_FRAME_WATCHDOG_MS;
    private boolean disableSoftwareFallbackWithoutDecoderError = true;
    private int slowMaxVideoBitrate = 800000;
    private int mediumMaxVideoBitrate = 1500000;
    private int fastMaxVideoBitrate = 3000000;

    /**
     * Immutable holder of the LoadControl durations, all in milliseconds.
     */
    static final class PlayerLoadControlSettings {
        final int minBufferMs;
        final int maxBufferMs;
        final int bufferForPlaybackMs;
        final int bufferForPlaybackAfterRebufferMs;
        final int backBufferDurationMs;

        PlayerLoadControlSettings(
                int minBufferMs,
                int maxBufferMs,
                int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs,
                int backBufferDurationMs
        ) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            this.backBufferDurationMs = backBufferDurationMs;
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    private void initializePlayer(boolean preferSoftwareDecoder) {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        AppConfig.Player playerConfig = config != null ? config.player : null;
        latestPlayerConfigFingerprint = buildPlayerConfigFingerprint(playerConfig);
        ultraLowCacheMode = playerConfig != null && Boolean.TRUE.equals(playerConfig.ultraLowCacheMode);
        // A weak streaming device with low RAM is forced into ultra-low cache mode even when the
        // config leaves it off.
        if (!ultraLowCacheMode && weakStreamingDevice && isLowRamDevice()) {
            ultraLowCacheMode = true;
        }
        boolean isProblematicDevice = DeviceCompatibility.isKnownProblematicDecoderDevice();
        // The normalized URL decides the HLS-like guess, which feeds both the load-control
        // settings and the byte target.
        String normalizedForSource = PlaybackSessionController.normalizeStreamUrlForSourceGuessing(streamUrl);
        boolean looksLikeHlsSource = PlaybackSessionController.looksLikeHlsSource(normalizedForSource);
        PlayerLoadControlSettings loadControlSettings = resolvePlayerLoadControlSettings(
                playerConfig,
                weakStreamingDevice,
                looksLikeHlsSource
        );

        initialBitrateEstimate = playerConfig != null && playerConfig.initialBitrateEstimate != null
                ? playerConfig.initialBitrateEstimate
                : 400000L;
        initialMaxVideoBitrate = playerConfig != null && playerConfig.initialMaxVideoBitrate != null
                ? playerConfig.initialMaxVideoBitrate
                : 1000000;
        networkSlowThresholdBps = playerConfig != null && playerConfig.networkSlowThresholdBps != null
                ? playerConfig.networkSlowThresholdBps
                : 500000L;
        networkFastThresholdBps = playerConfig != null && playerConfig.networkFastThresholdBps != null
                ? playerConfig.networkFastThresholdBps
                : 2000000L;
        slowMaxVideoBitrate = playerConfig != null && playerConfig.slowMaxVideoBitrate != null
                ? playerConfig.slowMaxVideoBitrate
                : 800000;
        mediumMaxVideoBitrate = playerConfig != null && playerConfig.mediumMaxVideoBitrate != null
                ? playerConfig.mediumMaxVideoBitrate
                : 1500000;
        fastMaxVideoBitrate = playerConfig != null && playerConfig.fastMaxVideoBitrate != null
                ? playerConfig.fastMaxVideoBitrate
                : 3000000;
        if (playerConfig != null && playerConfig.httpCacheBytes != null) {
            playerConfig.httpCacheBytes.longValue();
        }
        if (playerConfig != null) {
            Boolean.TRUE.equals(playerConfig.disableHttpCache);
        }
        // Timeouts are in seconds, with defaults of 8 for connect and 25 for read.
        int connectTimeoutSec = playerConfig != null && playerConfig.connectTimeoutSec != null
                ? playerConfig.connectTimeoutSec
                : 8;
        int readTimeoutSec = playerConfig != null && playerConfig.readTimeoutSec != null
                ? playerConfig.readTimeoutSec
                : 25;
        // Defaults to true. Only an explicit false in the config turns it off.
        disableSoftwareFallbackWithoutDecoderError = playerConfig == null
                || playerConfig.disableSoftwareFallbackWithoutDecoderError == null
                || Boolean.TRUE.equals(playerConfig.disableSoftwareFallbackWithoutDecoderError);
        activeRebufferOverlayDelayMs = resolveRebufferOverlayDelayMs(weakStreamingDevice, playerConfig);
        activeAdjacentPrewarmDelayMs = resolveAdjacentPrewarmDelayMs(weakStreamingDevice, playerConfig);
        activeFirstFrameWatchdogTimeoutMs = resolveFirstFrameWatchdogTimeoutMs(weakStreamingDevice, playerConfig);

        // The weak-device caps use Math.min, so config can lower these values but never raise them
        // past the caps. Example: a configured fastMaxVideoBitrate of 3000000 becomes 900000.
        if (weakStreamingDevice) {
            initialBitrateEstimate = Math.min(initialBitrateEstimate, 350000L);
            initialMaxVideoBitrate = Math.min(initialMaxVideoBitrate, WEAK_STARTUP_MAX_VIDEO_BITRATE);
            networkSlowThresholdBps = Math.min(networkSlowThresholdBps, 550000L);
            networkFastThresholdBps = Math.min(networkFastThresholdBps, 1200000L);
            // The min calls can push the fast threshold below the slow one (config fast 400000,
            // slow capped to 550000). Raising fast to slow keeps fast >= slow.
            if (networkFastThresholdBps < networkSlowThresholdBps) {
                networkFastThresholdBps = networkSlowThresholdBps;
            }
            slowMaxVideoBitrate = Math.min(slowMaxVideoBitrate, WEAK_SLOW_MAX_VIDEO_BITRATE);
            mediumMaxVideoBitrate = Math.min(mediumMaxVideoBitrate, WEAK_MEDIUM_MAX_VIDEO_BITRATE);
            fastMaxVideoBitrate = Math.min(fastMaxVideoBitrate, WEAK_FAST_MAX_VIDEO_BITRATE);
            // Timeouts are only lengthened here, to at least 10 s connect and 30 s read.
            connectTimeoutSec = Math.max(connectTimeoutSec, 10);
            readTimeoutSec = Math.max(readTimeoutSec, 30);
        }
        // This runs after the weak-device caps, so on a weak, ultra-low device the lower cap of
        // each pair wins. Example: startup max min(850000, 900000) = 850000, fast max min(900000,
        // 750000) = 750000.
        if (ultraLowCacheMode) {
            initialBitrateEstimate = Math.min(initialBitrateEstimate, 350000L);
            initialMaxVideoBitrate = Math.min(initialMaxVideoBitrate, ULTRA_STARTUP_MAX_VIDEO_BITRATE);
            networkSlowThresholdBps = Math.min(networkSlowThresholdBps, 550000L);
            networkFastThresholdBps = Math.min(networkFastThresholdBps, 1100000L);
            if (networkFastThresholdBps < networkSlowThresholdBps) {
                networkFastThresholdBps = networkSlowThresholdBps;
            }
            slowMaxVideoBitrate = Math.min(slowMaxVideoBitrate, ULTRA_SLOW_MAX_VIDEO_BITRATE);
            mediumMaxVideoBitrate = Math.min(mediumMaxVideoBitrate, ULTRA_MEDIUM_MAX_VIDEO_BITRATE);
            fastMaxVideoBitrate = Math.min(fastMaxVideoBitrate, ULTRA_FAST_MAX_VIDEO_BITRATE);
        }
        int targetBufferBytes = resolveTargetBufferBytes(
                playerConfig,
                weakStreamingDevice,
                looksLikeHlsSource,
                constrainedMemoryDevice
        );

        // With time prioritized, minBufferMs is still buffered when the byte target is already
        // reached. The back buffer is not snapped to a keyframe.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        loadControlSettings.minBufferMs,
                        loadControlSettings.maxBufferMs,
                        loadControlSettings.bufferForPlaybackMs,
                        loadControlSettings.bufferForPlaybackAfterRebufferMs
                )
                .setBackBuffer(loadControlSettings.backBufferDurationMs, false)
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        bandwidthMeter = new DefaultBandwidthMeter.Builder(this)
                .setInitialBitrateEstimate(initialBitrateEstimate)
                .build();
        // The new meter has no samples yet, so the flag is cleared before its listener can set it.
        hasMeasuredBandwidth = false;
        // Events are delivered on the main-looper handler, so the fields below are written on the
        // main thread. Non-positive estimates are ignored.
        bandwidthMeter.addEventListener(handler, (elapsedMs, bytesTransferred, bitrateEstimate) -> {
            if (bitrateEstimate <= 0) {
                return;
            }
            // This is set before the early-sample check, so a deferred sample still counts as
            // measured even though no profile is applied.
            hasMeasuredBandwidth = true;
            if (shouldDeferEarlyNetworkProfileSample(elapsedMs, bytesTransferred, bitrateEstimate)) {
                return;
            }
            applyNetworkProfile(bitrateEstimate);
        });

        trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
        // Before any transfer, the meter reports the initial estimate set above, so startup
        // selection uses that value.
        trackSelector.setParameters(buildTrackSelectorParameters(
                trackSelector.buildUponParameters(),
                initialMaxVideoBitrate,
                false,
                bandwidthMeter.getBitrateEstimate()
        ));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(buildMediaCodecSelector(preferSoftwareDecoder))
                .setExtensionRendererMode(weakStreamingDevice
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // The previous player and HTTP clients are torn down before new ones are built. This keeps
        // a repeated initialization from holding two of each.
        releaseExoPlayer();
        closeHttpClient(sharedHttpClient);
        sharedHttpClient = null;
        closeHttpClient(youtubePlaybackHttpClient);
        youtubePlaybackHttpClient = null;
        playbackDataSourceFactory = null;
        youtubePlaybackDataSourceFactory = null;

        File cacheDir = new File(getCacheDir(), "player-http-cache");
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
        // Pruning runs on the warmup executor, off the main thread. It runs even if mkdirs above
        // did not succeed.
        if (ultraLowCacheMode) {
            getWarmupExecutor().execute(() -> maybePruneUltraLowHttpCache(cacheDir));
        }
        OkHttpClient.Builder playbackClientBuilder = HttpClientFactory.newStreamingBuilder(
                connectTimeoutSec,
                readTimeoutSec
        );
        // header() replaces any existing value, so every request goes out with these five headers,
        // whatever the data source set.
        sharedHttpClient = playbackClientBuilder
                .addInterceptor(chain -> {
                    Request req = chain.request().newBuilder()
                            .header("User-Agent", DEFAULT_BROWSER_USER_AGENT)
                            .header("Referer", DEFAULT_BROWSER_REFERER)
                            .header("Origin", DEFAULT_BROWSER_ORIGIN)
                            .header("Accept", "*/*")
                            .header("Accept-Language", "en-US,en;q=0.9,ru;q=0.8")
                            .build();
                    return chain.proceed(req);
                })
                .build();

        // Both factories report to the same meter, so playback and YouTube transfers feed one
        // bitrate estimate.
        playbackDataSourceFactory = new OkHttpDataSource.Factory(sharedHttpClient)
                .setUserAgent(DEFAULT_BROWSER_USER_AGENT)
                .setTransferListener(bandwidthMeter);
        youtubePlaybackHttpClient = buildYoutubePlaybackHttpClient(connectTimeoutSec, readTimeoutSec);
        youtubePlaybackDataSourceFactory = new OkHttpDataSource.Factory(youtubePlaybackHttpClient)
                .setUserAgent(DEFAULT_BROWSER_USER_AGENT)
                .setTransferListener(bandwidthMeter);

        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        // This is set only after the player is built. If construction throws, the applied
        // fingerprint keeps its previous value.
        appliedPlayerConfigFingerprint = latestPlayerConfigFingerprint;
        Log.d(TAG, "Player init mode="
                + (preferSoftwareDecoder ? "software-preferred" : "hardware-first")
                + " problematicDevice=" + isProblematicDevice
                + " weakStreaming=" + weakStreamingDevice
                + " constrainedMemory=" + constrainedMemoryDevice
                + " ultraLowCache=" + ultraLowCacheMode
                + " amlogicLike=" + DeviceCompatibility.isLikelyAmlogicLikeDevice()
                + " avoidSurfaceView=" + avoidSurfaceViewOutput
                + " liveHlsLike=" + looksLikeHlsSource
                + " targetBufferBytes=" + targetBufferBytes
                + " weakRebufferDelayMs=" + activeRebufferOverlayDelayMs
                + " weakPrewarmDelayMs=" + activeAdjacentPrewarmDelayMs
                + " weakWatchdogMs=" + activeFirstFrameWatchdogTimeoutMs
                + " playerConfigFingerprint=" + appliedPlayerConfigFingerprint
                + " surface=" + (surfaceViewFallbackActive ? "surfaceview" : "textureview"));
        // Video fills the view and is cropped rather than letterboxed.
        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        attachPlayerVideoOutput();

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Before the first frame, buffering shows the pending start-up message. Only after
                // it do the rebuffer overlay, the recovery and the quality clamp apply.
                if (playbackState == Player.STATE_BUFFERING) {
                    Log.d(TAG, "Playback buffering for " + channelName);
                    onPlaybackBufferingStarted();
                    // The stall check is dropped while buffering. It is scheduled again on READY,
                    // but only once a frame has been rendered.
                    cancelPlaybackStallCheck();
                    if (firstFrameRenderedForCurrentItem) {
                        maybeClampQualityOnRepeatedRebuffers();
                    }
                    if (firstFrameRenderedForCurrentItem) {
                        scheduleRebufferLoading();
                        scheduleRebufferRecovery();
                    } else if (!TextUtils.isEmpty(pendingLoadingMessage)) {
                        scheduleLoading(pendingLoadingMessage, 800L);
                    }
                } else if (playbackState == Player.STATE_READY) {
                    Log.d(TAG, "Playback ready for " + channelName);
                    onPlaybackBufferingFinished("ready");
                    cancelRebufferLoading();
                    cancelRebufferRecovery();
                    acknowledgePlaybackStarted("player-ready");
                    scheduleAdjacentPrewarm(activeAdjacentPrewarmDelayMs);
                    hideLoading();
                    hideError();
                    if (firstFrameRenderedForCurrentItem) {
                        schedulePlaybackStallCheck();
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    Log.d(TAG, "Playback ended for " + channelName);
                    onPlaybackBufferingFinished("ended");
                    // An ended stream restarts after 2 s. The null check skips the restart if the
                    // player was released in the meantime.
                    handler.postDelayed(() -> {
                        if (exoPlayer != null) playCurrentChannel();
                    }, 2000L);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                Log.d(TAG, "First video frame rendered for " + channelName);
                // Each new item starts with fresh recovery budgets. Every attempt counter and the
                // rebuffer window reset here.
                firstFrameRenderedForCurrentItem = true;
                clearStartupBitrateOverride("first-frame-rendered");
                acknowledgePlaybackStarted("first-frame");
                startupRecoveryAttemptCount = 0;
                startupRecoveryPending = false;
                cancelFirstFrameWatchdog();
                firstFrameWatchdogAttemptCount = 0;
                rebufferEventsInWindow = 0;
                rebufferWindowStartedAtMs = 0L;
                stallRecoveryAttemptCount = 0;
                postFrameErrorRecoveryCount = 0;
                rebufferRecoveryCount = 0;
                scheduleNonCriticalStartupWork(true);
                hideLoading();
                applyVideoScale(exoPlayer.getVideoSize());
                // The runnable is removed first, so at most one relax-quality callback is pending.
                handler.removeCallbacks(relaxTrackQualityRunnable);
                handler.postDelayed(relaxTrackQualityRunnable, RELAX_TRACK_QUALITY_DELAY_MS);
                schedulePlaybackStallCheck();
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                applyVideoScale(videoSize);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                onPlaybackBufferingFinished("player-error");
                cancelFirstFrameWatchdog();
                cancelPlaybackStallCheck();
                cancelRebufferRecovery();
                // The mode is taken from softwareDecoderForced.
                String mode = softwareDecoderForced ? "software-preferred" : "hardware-first";
                Log.e(TAG, "Player error for " + channelName
                        + " mode=" + mode
                        + " code=" + error.errorCode
                        + " name=" + error.getErrorCodeName(), error);
                if (analyticsManager != null) {
                    // A null exception message is logged as an empty string.
                    String msg = "code=" + error.errorCode + ", message=" + (error.getMessage() != null ? error.getMessage() : "");
                    analyticsManager.onPlaybackError(channelId, channelName, msg);
                }
                // The recovery paths are tried in order, and the first one that handles the error
                // returns. The error is shown only when none of them applies.
                if (maybeFallbackToHttpForTls(error)) {
                    return;
                }
                if (maybeFallbackToSoftwareDecoder(error, "player-error")) {
                    return;
                }
                if (isBehindLiveWindowError(error)) {
                    Log.w(TAG, "Recovering from live-window drift for " + channelName);
                    scheduleLoading("Միանում է " + channelName + "...", 800L);
                    playCurrentChannel();
                    return;
                }
                if (maybeRecoverStartupHttpPlayback(error)) return;
                if (maybeRecoverPostFrameError(error)) return;
                showError(formatPlaybackError(error));
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {}
        });

        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onDroppedVideoFrames(@NonNull EventTime eventTime,
                                             int droppedFrames,
                                             long elapsedMs) {
                if (droppedFrames >= 5) {
                    Log.w(TAG, "Dropped video frames channel=" + channelName
                            + " dropped=" + droppedFrames + " elapsedMs=" + elapsedMs);
                }
                // Dropped frames before the first rendered frame, or with no stream URL, are never
                // counted toward a reload.
                if (!firstFrameRenderedForCurrentItem || TextUtils.isEmpty(streamUrl)) {
                    return;
                }
                long nowMs = System.currentTimeMillis();
                // The window restarts when more than 5000 ms have passed since it opened, not
                // since the last event.
                if (droppedFramesWindowStartMs <= 0L
                        || nowMs - droppedFramesWindowStartMs > DROPPED_FRAMES_WINDOW_MS) {
                    droppedFramesWindowStartMs = nowMs;
                    droppedFramesInWindow = 0;
                }
                // Example on a weak device: 40 + 30 + 25 frames within 5 s make 95, which reaches
                // the threshold of 90 and triggers a reload.
                droppedFramesInWindow += droppedFrames;
                int threshold = weakStreamingDevice
                        ? WEAK_DROPPED_FRAMES_THRESHOLD
                        : DROPPED_FRAMES_THRESHOLD;
                if (droppedFramesInWindow >= threshold) {
                    int totalDropped = droppedFramesInWindow;
                    // Counters reset before the reload is posted, so further drop events can't
                    // queue a second reload for the same burst.
                    droppedFramesInWindow = 0;
                    droppedFramesWindowStartMs = 0L;
                    Log.w(TAG, "Decoder freeze detected, recovering channel=" + channelName
                            + " totalDropped=" + totalDropped);
                    runOnUiThread(() -> {
                        // Rechecked inside the posted block because the activity or player may be
                        // gone by the time it runs.
                        if (isDestroyed() || isFinishing() || exoPlayer == null) return;
                        scheduleLoading("Միանում է " + channelName + "...", 800L);
                        playCurrentChannel();
                    });
                }
            }

            @Override
            public void onAudioSinkError(@NonNull EventTime eventTime, @NonNull Exception audioSinkError) {
                // Only sink errors accepted by shouldRecoverFromAudioSinkError lead to recovery.
                // Others are left to the player.
                if (!shouldRecoverFromAudioSinkError(audioSinkError)) return;
                runOnUiThread(() -> handleAudioSinkFailure(audioSinkError));
            }
        });

        // Playback starts last, after both listeners are attached, so the first state and error
        // events are observed.
        playCurrentChannel();
    }
}
