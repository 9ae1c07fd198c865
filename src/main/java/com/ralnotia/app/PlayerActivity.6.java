package com.ralnotia.app;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Locale;
import okhttp3.OkHttpClient;

public class PlayerActivity extends AppCompatActivity {
    private AnalyticsManager analyticsManager;
    private String channelId;
    private String channelName;
    private String streamUrl;

    private ExoPlayer exoPlayer;
    private OkHttpClient sharedHttpClient;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean firstFrameRenderedForCurrentItem = false;
    private boolean softwareDecoderForced = false;
    private boolean weakStreamingDevice = false;
    private long lastPlaybackStartAtMs = 0L;
    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private int startupRecoveryAttemptCount = 0;
    private boolean startupRecoveryPending = false;
    private Runnable startupHttpRecoveryRunnable = null;
    private int firstFrameWatchdogAttemptCount = 0;
    private String startupBitrateOverrideStreamUrl = null;
    private Integer startupBitrateOverrideValue = null;
    private int startupBitrateOverrideStage = 0;
    private Runnable firstFrameWatchdogRunnable = null;
    private Runnable rebufferLoadingRunnable = null;
    private Runnable playbackStallCheckRunnable = null;
    private long lastStallCheckPositionMs = -1L;
    private long lastStallCheckAtMs = 0L;
    private int stallRecoveryAttemptCount = 0;
    private int rebufferRecoveryCount = 0;
    private Runnable rebufferRecoveryRunnable = null;
    private long lastAudioSinkRecoveryAtMs = 0L;
    private int initialMaxVideoBitrate = 1000000;
    // Audio sink errors never trigger a playback reopen from here.
    private boolean shouldRecoverFromAudioSinkError(Exception error) {
        TextUtils.isEmpty(streamUrl);
        return false;
    }
    private long activeRebufferOverlayDelayMs = 1200L;
    private long activeFirstFrameWatchdogTimeoutMs = 8000L;
    private boolean disableSoftwareFallbackWithoutDecoderError = true;
    private long activeBufferingStartedAtMs = 0L;

    private void handleAudioSinkFailure(Exception error) {
        if (isFinishing() || isDestroyed() || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one reopen per 5 s. The timestamp is stored before the reopen, so errors raised
        // during it are throttled too.
        if (now - lastAudioSinkRecoveryAtMs < 5000L) {
            return;
        }
        lastAudioSinkRecoveryAtMs = now;
        Log.w("RalnoTia.PlayerActivity", "Recovering playback after audio sink discontinuity for " + channelName
                + " rawMessage=" + (error.getMessage() != null ? error.getMessage() : ""));
        scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
        playCurrentChannel();
    }

    /**
     * The cause chain is matched by simple class name, so a class with this name from any package
     * counts.
     */
    private boolean isBehindLiveWindowError(PlaybackException error) {
        if ("ERROR_CODE_BEHIND_LIVE_WINDOW".equals(error.getErrorCodeName())) {
            return true;
        }
        Throwable throwable = error;
        while (throwable != null) {
            if ("BehindLiveWindowException".equals(throwable.getClass().getSimpleName())) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    private boolean maybeRecoverStartupHttpPlayback(PlaybackException error) {
        if (firstFrameRenderedForCurrentItem
                || TextUtils.isEmpty(streamUrl)
                || !streamUrl.startsWith("http://")
                || startupRecoveryAttemptCount >= 2) {
            return false;
        }
        // If the stream was never started, the age is Long.MAX_VALUE and the attempt is rejected.
        // A negative age, from the wall clock moving back, is rejected too. Only errors within the
        // first 12 s qualify.
        long startupAgeMs = lastPlaybackStartAtMs > 0L
                ? System.currentTimeMillis() - lastPlaybackStartAtMs
                : Long.MAX_VALUE;
        if (startupAgeMs < 0L || startupAgeMs > 12_000L) {
            return false;
        }
        if (!isTransientStartupPlaybackError(error)) {
            return false;
        }

        // These are captured so that the warmup and the delayed retry use the values from when the
        // error arrived. The retry is dropped if the stream has changed by then.
        final String recoveryStreamUrl = streamUrl;
        final String recoveryChannelName = channelName;
        final OkHttpClient recoveryClient = sharedHttpClient;
        startupRecoveryAttemptCount++;
        startupRecoveryPending = true;

        Log.w("RalnoTia.PlayerActivity", "Startup HTTP playback recovery "
                + startupRecoveryAttemptCount
                + "/2 for "
                + recoveryChannelName
                + " / "
                + recoveryStreamUrl);

        if (recoveryClient != null && PlaybackSessionController.looksLikeHlsSource(
                PlaybackSessionController.normalizeStreamUrlForSourceGuessing(recoveryStreamUrl))) {
            getWarmupExecutor().execute(() -> {
                try {
                    warmManifest(recoveryClient, recoveryStreamUrl, 0);
                } catch (Exception ignored) {
                    // Warmup is best-effort only.
                }
            });
        }

        hideError();
        scheduleLoading("Միանում է՝ " + recoveryChannelName + "...", 800L);

        // At most one startup retry is pending. A newer one replaces the earlier one.
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
        }
        startupHttpRecoveryRunnable = () -> {
            startupHttpRecoveryRunnable = null;
            if (isDestroyed() || isFinishing() || !TextUtils.equals(recoveryStreamUrl, streamUrl)) {
                return;
            }
            playCurrentChannel();
        };
        handler.postDelayed(startupHttpRecoveryRunnable, 750L);
        return true;
    }

    private long getFirstFrameWatchdogTimeoutMs() {
        return activeFirstFrameWatchdogTimeoutMs;
    }

    /**
     * This is the same as passing no player config, so only the built-in defaults apply.
     */
    static long resolveRebufferOverlayDelayMs(boolean weakStreamingDevice) {
        return resolveRebufferOverlayDelayMs(weakStreamingDevice, null);
    }

    /**
     * The config override applies only on weak devices. Other devices always get 1200 ms.
     */
    static long resolveRebufferOverlayDelayMs(boolean weakStreamingDevice, AppConfig.Player playerConfig) {
        if (weakStreamingDevice && playerConfig != null && playerConfig.weakRebufferOverlayDelayMs != null) {
            return playerConfig.weakRebufferOverlayDelayMs;
        }
        return weakStreamingDevice
                ? 600L
                : 1200L;
    }

    /**
     * Weak devices wait longer before prewarming neighbours (900 ms against 250 ms), unlike the
     * overlay delay, which is shorter on them.
     */
    static long resolveAdjacentPrewarmDelayMs(boolean weakStreamingDevice, AppConfig.Player playerConfig) {
        if (weakStreamingDevice && playerConfig != null && playerConfig.weakAdjacentPrewarmDelayMs != null) {
            return playerConfig.weakAdjacentPrewarmDelayMs;
        }
        return weakStreamingDevice
                ? 900L
                : 250L;
    }

    /**
     * The config value applies only on weak devices. The defaults are 18 s for weak devices and 8
     * s otherwise.
     */
    static long resolveFirstFrameWatchdogTimeoutMs(boolean weakStreamingDevice, AppConfig.Player playerConfig) {
        if (weakStreamingDevice && playerConfig != null && playerConfig.weakFirstFrameWatchdogTimeoutMs != null) {
            return playerConfig.weakFirstFrameWatchdogTimeoutMs;
        }
        return weakStreamingDevice
                ? 18000L
                : 8000L;
    }

    /**
     * Repeated start events keep the first timestamp, so the logged duration covers the whole
     * buffering spell.
     */
    private void onPlaybackBufferingStarted() {
        if (activeBufferingStartedAtMs > 0L) {
            return;
        }
        activeBufferingStartedAtMs = System.currentTimeMillis();
        Log.d("RalnoTia.PlayerActivity", "buffering_start channel=" + channelName);
    }

    /**
     * An end without a matching start is ignored. Locale.US keeps '.' as the decimal mark, so 1534
     * ms logs as "1.534".
     */
    private void onPlaybackBufferingFinished(String reason) {
        if (activeBufferingStartedAtMs <= 0L) {
            return;
        }
        long durationMs = System.currentTimeMillis() - activeBufferingStartedAtMs;
        activeBufferingStartedAtMs = 0L;
        double durationSec = durationMs / 1000.0;
        Log.d("RalnoTia.PlayerActivity", "buffering_end channel=" + channelName + " durationSec=" + String.format(Locale.US, "%.3f", durationSec) + " reason=" + reason);
    }
    private void cancelRebufferLoading() {
        if (rebufferLoadingRunnable == null) {
            return;
        }
        handler.removeCallbacks(rebufferLoadingRunnable);
        rebufferLoadingRunnable = null;
    }
    /**
     * Any earlier check is cancelled first, so only one polling loop runs. No check runs while the
     * YouTube web view is visible.
     */
    private void schedulePlaybackStallCheck() {
        cancelPlaybackStallCheck();
        if (TextUtils.isEmpty(streamUrl) || isYoutubeWebViewVisible()) {
            return;
        }

        final String expectedStreamUrl = streamUrl;
        lastStallCheckPositionMs = -1L;
        lastStallCheckAtMs = 0L;
        playbackStallCheckRunnable = () -> {
            if (isDestroyed() || isFinishing() || exoPlayer == null) {
                return;
            }
            // Before the first frame, or after a stream change, the loop returns without
            // reposting. Stall checking then stays off until it is scheduled again.
            if (!firstFrameRenderedForCurrentItem || !TextUtils.equals(expectedStreamUrl, streamUrl)) {
                return;
            }
            int state = exoPlayer.getPlaybackState();
            // The baseline is left as is here, so time spent buffering, idle or ended counts
            // toward the stall duration if the position has not moved since.
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || state == Player.STATE_BUFFERING) {
                handler.postDelayed(playbackStallCheckRunnable, 2000);
                return;
            }

            long currentPos = exoPlayer.getCurrentPosition();
            long nowMs = System.currentTimeMillis();
            // The first tick only records a baseline, because the position starts at -1. A change
            // under 200 ms counts as no progress, and any larger move resets the baseline. With
            // 2000 ms ticks, both thresholds are usually crossed on the third unchanged tick,
            // about 6 s after the baseline.
            if (lastStallCheckPositionMs >= 0 && Math.abs(currentPos - lastStallCheckPositionMs) < 200) {
                long stallDurationMs = nowMs - lastStallCheckAtMs;
                long thresholdMs = weakStreamingDevice ? 5000L : 6000L;
                if (stallDurationMs >= thresholdMs) {
                    handlePlaybackStallDetected(expectedStreamUrl);
                    return;
                }
            } else {
                lastStallCheckPositionMs = currentPos;
                lastStallCheckAtMs = nowMs;
            }

            handler.postDelayed(playbackStallCheckRunnable, 2000);
        };
        handler.postDelayed(playbackStallCheckRunnable, 2000);
    }
    private void cancelPlaybackStallCheck() {
        if (playbackStallCheckRunnable == null) {
            return;
        }
        handler.removeCallbacks(playbackStallCheckRunnable);
        playbackStallCheckRunnable = null;
    }
    private void handlePlaybackStallDetected(String expectedStreamUrl) {
        cancelPlaybackStallCheck();
        if (isDestroyed() || isFinishing() || exoPlayer == null || !TextUtils.equals(expectedStreamUrl, streamUrl)) {
            return;
        }

        stallRecoveryAttemptCount++;
        Log.w("RalnoTia.PlayerActivity", "Playback stall detected, recovery attempt " + stallRecoveryAttemptCount
                + " for " + channelName
                + " resolution=" + currentVideoSize.width + "x" + currentVideoSize.height);

        if (analyticsManager != null) {
            analyticsManager.onPlaybackError(channelId, channelName, "stall_recovery attempt=" + stallRecoveryAttemptCount);
        }

        // The first escalation switches to the software decoder, saves profile 1 for this URL and
        // resets the attempt count. softwareDecoderForced stays set, so later escalations only
        // reopen the channel.
        if (!softwareDecoderForced && canUseSoftwareFallback()) {
            softwareDecoderForced = true;
            saveStreamStartupProfile(streamUrl, 1);
            stallRecoveryAttemptCount = 0;
            scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
            initializePlayer(true);
            return;
        }
        scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
        playCurrentChannel();
    }
    private void scheduleRebufferRecovery() {
        cancelRebufferRecovery();
        if (TextUtils.isEmpty(streamUrl) || !firstFrameRenderedForCurrentItem) {
            return;
        }
        final String expectedStreamUrl = streamUrl;
        // Recovery fires only if the player is still buffering after 8 s on weak devices or 12 s
        // otherwise.
        long timeoutMs = weakStreamingDevice ? 8000L : 12000L;
        rebufferRecoveryRunnable = () -> {
            rebufferRecoveryRunnable = null;
            if (isDestroyed() || isFinishing() || exoPlayer == null) {
                return;
            }
            if (!TextUtils.equals(expectedStreamUrl, streamUrl) || !firstFrameRenderedForCurrentItem) {
                return;
            }
            if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING) {
                return;
            }

            rebufferRecoveryCount++;
            Log.w("RalnoTia.PlayerActivity", "Rebuffer recovery timeout " + rebufferRecoveryCount + " for " + channelName
                    + " resolution=" + currentVideoSize.width + "x" + currentVideoSize.height);

            if (analyticsManager != null) {
                analyticsManager.onPlaybackError(channelId, channelName,
                        "rebuffer_recovery attempt=" + rebufferRecoveryCount);
            }

            // This follows the same escalation as stall recovery: first the software decoder, then
            // plain reopens.
            if (!softwareDecoderForced && canUseSoftwareFallback()) {
                softwareDecoderForced = true;
                saveStreamStartupProfile(streamUrl, 1);
                rebufferRecoveryCount = 0;
                scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
                initializePlayer(true);
                return;
            }
            scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
            playCurrentChannel();
        };
        handler.postDelayed(rebufferRecoveryRunnable, timeoutMs);
    }
    private void cancelRebufferRecovery() {
        if (rebufferRecoveryRunnable == null) {
            return;
        }
        handler.removeCallbacks(rebufferRecoveryRunnable);
        rebufferRecoveryRunnable = null;
    }
    private void scheduleRebufferLoading() {
        if (TextUtils.isEmpty(streamUrl)) {
            cancelRebufferLoading();
            return;
        }

        final String expectedStreamUrl = streamUrl;
        cancelRebufferLoading();
        rebufferLoadingRunnable = () -> {
            rebufferLoadingRunnable = null;
            if (isDestroyed() || isFinishing() || !firstFrameRenderedForCurrentItem || exoPlayer == null) {
                return;
            }

            int state = exoPlayer.getPlaybackState();
            if (state != Player.STATE_BUFFERING || !TextUtils.equals(expectedStreamUrl, streamUrl)) {
                return;
            }

            scheduleLoading("Ալիքը շարունակում է բեռնվել...", 0L);
        };
        // The overlay appears only if the same stream is still buffering after the delay, so short
        // stalls show nothing.
        handler.postDelayed(rebufferLoadingRunnable, activeRebufferOverlayDelayMs);
    }

    private void cancelFirstFrameWatchdog() {
        if (firstFrameWatchdogRunnable == null) {
            return;
        }
        handler.removeCallbacks(firstFrameWatchdogRunnable);
        firstFrameWatchdogRunnable = null;
    }

    /**
     * The timeout is bound to the stream URL at scheduling time, so a stale timeout after a
     * channel change exits early.
     */
    private void scheduleFirstFrameWatchdogForCurrentStream() {
        if (TextUtils.isEmpty(streamUrl) || isYoutubeWebViewVisible()) {
            cancelFirstFrameWatchdog();
            return;
        }

        final String expectedStreamUrl = streamUrl;
        cancelFirstFrameWatchdog();
        firstFrameWatchdogRunnable = () -> handleFirstFrameWatchdogTimeout(expectedStreamUrl);
        handler.postDelayed(firstFrameWatchdogRunnable, getFirstFrameWatchdogTimeoutMs());
    }

    private void handleFirstFrameWatchdogTimeout(String expectedStreamUrl) {
        firstFrameWatchdogRunnable = null;
        // Once a frame has rendered or the activity is closing, the timeout does nothing.
        if (isDestroyed() || isFinishing() || firstFrameRenderedForCurrentItem || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        if (!TextUtils.equals(expectedStreamUrl, streamUrl) || exoPlayer == null) {
            return;
        }

        int state = exoPlayer.getPlaybackState();
        // In idle or ended state there is no recovery, and the watchdog is not rescheduled.
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            return;
        }

        // Two recovery attempts are allowed, so the third timeout shows the error. The counter is
        // not reset here.
        if (firstFrameWatchdogAttemptCount >= 2) {
            Log.e("RalnoTia.PlayerActivity", "First-frame watchdog exhausted for " + channelName + " / " + streamUrl);
            clearStartupBitrateOverride("watchdog-exhausted");
            showError(resolveRemoteText(
                    "error.playerUnavailable.hint",
                    "Ալիքը ժամանակավորապես հասանելի չէ"
            ));
            return;
        }

        firstFrameWatchdogAttemptCount++;
        Log.w("RalnoTia.PlayerActivity", "First-frame watchdog recovery " + firstFrameWatchdogAttemptCount + "/2 for "
                + channelName + " / " + streamUrl);

        hideError();
        scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
        if (maybeApplyStartupBalancedBitrateOverride(expectedStreamUrl, firstFrameWatchdogAttemptCount)) {
            playCurrentChannel();
            return;
        }
        // When the decoder fallback runs, initializePlayer(true) restarts playback. Otherwise the
        // channel is replayed whether or not the video output was switched.
        if (!maybeFallbackToSoftwareDecoder(null, "first-frame-watchdog")) {
            if (maybeSwitchVideoOutputForRecovery("first-frame-watchdog")) {
                playCurrentChannel();
                return;
            }
            playCurrentChannel();
        }
    }

    /**
     * The override can only raise the cap, never lower it. For example, a base of 1,000,000 with
     * an override of 3,500,000 gives 3,500,000.
     */
    private int resolveStartupMaxVideoBitrateCap(int baseMaxVideoBitrate) {
        if (startupBitrateOverrideValue != null && startupBitrateOverrideValue > 0) {
            return Math.max(baseMaxVideoBitrate, startupBitrateOverrideValue);
        }
        return baseMaxVideoBitrate;
    }

    private boolean maybeApplyStartupBalancedBitrateOverride(String expectedStreamUrl, int watchdogAttemptCount) {
        if (!TextUtils.equals(expectedStreamUrl, streamUrl) || TextUtils.isEmpty(streamUrl)) {
            return false;
        }
        if (!PlaybackSessionController.looksLikeHlsSource(
                PlaybackSessionController.normalizeStreamUrlForSourceGuessing(streamUrl))) {
            return false;
        }
        // Watchdog attempt 1 maps to stage 1 (3.5 Mbps) and later attempts to stage 2 (5.5 Mbps).
        // The result is never below initialMaxVideoBitrate.
        int targetStage = watchdogAttemptCount <= 1
                ? 1
                : 2;
        // If this stage or a higher one is already set for the same URL, this returns false, so
        // the watchdog moves on to decoder fallback instead of replaying with the same cap.
        if (startupBitrateOverrideStage >= targetStage
                && TextUtils.equals(startupBitrateOverrideStreamUrl, streamUrl)) {
            return false;
        }
        int targetMaxVideoBitrate = targetStage == 1
                ? 3500000
                : 5500000;
        targetMaxVideoBitrate = Math.max(initialMaxVideoBitrate, targetMaxVideoBitrate);
        startupBitrateOverrideStage = targetStage;
        startupBitrateOverrideStreamUrl = streamUrl;
        startupBitrateOverrideValue = targetMaxVideoBitrate;
        Log.w("RalnoTia.PlayerActivity", "HLS startup bitrate override stage="
                + startupBitrateOverrideStage
                + " cap="
                + startupBitrateOverrideValue
                + " stream="
                + streamUrl);
        return true;
    }

    private void clearStartupBitrateOverride(String reason) {
        // This is a no-op when nothing is set, so a clear with no override logs nothing.
        if (startupBitrateOverrideValue == null
                && startupBitrateOverrideStreamUrl == null
                && startupBitrateOverrideStage == 0) {
            return;
        }
        Log.d("RalnoTia.PlayerActivity", "Clearing startup bitrate override reason=" + reason
                + " previousStage=" + startupBitrateOverrideStage
                + " previousCap=" + startupBitrateOverrideValue);
        startupBitrateOverrideStreamUrl = null;
        startupBitrateOverrideValue = null;
        startupBitrateOverrideStage = 0;
    }

    /**
     * Returns true only when the player was rebuilt with the software-preferred decoder. This
     * happens at most once, while softwareDecoderForced stays set.
     */
    private boolean maybeFallbackToSoftwareDecoder(PlaybackException error, String reason) {
        if (softwareDecoderForced || TextUtils.isEmpty(streamUrl)) {
            return false;
        }

        // While disableSoftwareFallbackWithoutDecoderError is true, as it starts, only a decoder
        // error can trigger the fallback. The proactive and watchdog paths need the flag cleared
        // and a null error.
        boolean proactiveDeviceFallback = !disableSoftwareFallbackWithoutDecoderError
                && error == null
                && (weakStreamingDevice || DeviceCompatibility.isKnownProblematicDecoderDevice());
        boolean watchdogFallback = !disableSoftwareFallbackWithoutDecoderError
                && error == null
                && firstFrameWatchdogAttemptCount > 0;
        boolean decoderErrorFallback = error != null && shouldFallbackToSoftwareDecoderForError(error);

        if (!decoderErrorFallback && !proactiveDeviceFallback && !watchdogFallback) {
            return false;
        }

        softwareDecoderForced = true;
        saveStreamStartupProfile(streamUrl, 1);
        Log.w("RalnoTia.PlayerActivity", "Retrying with software-preferred decoder for " + channelName + " reason=" + reason);
        scheduleLoading("Միանում է՝ " + channelName + "...", 800L);
        initializePlayer(true);
        return true;
    }

    /**
     * The init and decoding error codes always qualify. Other errors qualify only when the
     * device-specific message check matches.
     */
    private boolean shouldFallbackToSoftwareDecoderForError(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return true;
        }
        return DeviceCompatibility.matchesHardwareDecoderFailure(error.getMessage(), error);
    }
}
