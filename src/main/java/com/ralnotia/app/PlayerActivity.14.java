package com.ralnotia.app;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public class PlayerActivity extends AppCompatActivity {
    private static final String LOG_TAG = "RalnoTia.PlayerActivity";

    private static final int MIN_TARGET_BUFFER_BYTES = 4 * 1024 * 1024;
    private static final int MAX_TARGET_BUFFER_BYTES = 64 * 1024 * 1024;
    private static final int DEFAULT_WEAK_LIVE_TARGET_BUFFER_BYTES = 6 * 1024 * 1024;
    private static final int REBUFFER_LOOP_WINDOW_MS = 60_000;
    private static final int REBUFFER_LOOP_THRESHOLD = 3;
    private static final int REBUFFER_LOOP_CLAMP_MS = 90_000;
    private static final long INITIAL_PROFILE_DEFER_MIN_ELAPSED_MS = 4_000L;
    private static final long INITIAL_PROFILE_DEFER_MIN_BYTES = 256L * 1024L;

    private SubscriptionManager.AccessStatus accessStatus;
    private AppConfigRepository appConfigRepository;
    private DefaultBandwidthMeter bandwidthMeter;
    private String channelId;
    private String channelName;
    private String countryCode;
    private TextView errorHintView;
    private TextView errorMessageView;
    private View errorOverlay;
    private TextView errorTitleView;
    private ExoPlayer exoPlayer;
    private String listCode;
    private SafeTextureView playerSurface;
    private SurfaceView playerSurfaceView;
    private SubscriptionManager subscriptionManager;
    private DefaultTrackSelector trackSelector;
    private TextView trialChip;
    private VerticalGridView playerCountryListView;
    private VerticalGridView playerChannelListView;
    private EditText playerChannelSearchInput;
    private View loadingOverlay;
    private ImageView loadingSpinner;
    private TextView loadingTitle;
    private TextView loadingText;
    private Button loadingCancelButton;
    private Animation loadingSpinnerAnimation;
    private boolean loadingSpinnerRunning = false;
    private boolean overlaySearchNavigationActive = false;
    private int currentChannelIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean firstFrameRenderedForCurrentItem = false;
    private long lastNetworkProfileAppliedAt = 0L;
    private int lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
    private boolean pendingLoadingVisible = false;
    private String pendingLoadingMessage = "";
    private long pendingLoadingDelayMs = -1L;
    private OperationStage activeLoadingOperationStage = null;
    private UiJankTracker uiJankTracker;
    private boolean surfaceViewFallbackActive = false;
    private boolean weakStreamingDevice = false;
    private boolean ultraLowCacheMode = false;

    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private long qualityClampUntilMs = 0L;
    private long rebufferWindowStartedAtMs = 0L;
    private int rebufferEventsInWindow = 0;
    private boolean mobileTouchUi = false;
    private long initialBitrateEstimate = 400000L;
    private long networkSlowThresholdBps = 500000L;
    private long networkFastThresholdBps = 2000000L;
    private int slowMaxVideoBitrate = 800000;
    private int mediumMaxVideoBitrate = 1500000;
    private int fastMaxVideoBitrate = 3000000;

    private void applyVideoScale(VideoSize videoSize) {
        currentVideoSize = videoSize;
        if (playerSurface == null) {
            return;
        }
        // On touch UIs the view itself is resized to fit the video. The matrix is cleared so that
        // the two scalings are never applied together.
        if (mobileTouchUi) {
            applyMobileVideoContainLayout(videoSize);
            playerSurface.setTransform(null);
            return;
        }
        // This undoes any fit size left over from the touch layout, so the matrix below works on a
        // full-size view.
        resetVideoSurfaceLayout();
        // With the SurfaceView fallback, only the centred full-size layout applies.
        if (surfaceViewFallbackActive) {
            playerSurface.setTransform(null);
            return;
        }

        int viewWidth = playerSurface.getWidth();
        int viewHeight = playerSurface.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            playerSurface.setTransform(null);
            return;
        }

        int videoWidth = videoSize.width;
        int videoHeight = videoSize.height;
        if (videoWidth <= 0 || videoHeight <= 0) {
            playerSurface.setTransform(null);
            return;
        }

        float pixelRatio = videoSize.pixelWidthHeightRatio;
        if (!Float.isFinite(pixelRatio) || pixelRatio <= 0f) {
            pixelRatio = 1f;
        }
        // The display aspect includes non-square pixels. For example, 720x576 at a pixel ratio of
        // 16/15 gives 768 / 576 = 1.333. Math.max guards the division, although a height of zero
        // has already returned above.
        float videoAspect = (videoWidth * pixelRatio) / Math.max(1f, videoHeight);
        if (!Float.isFinite(videoAspect) || videoAspect <= 0f) {
            playerSurface.setTransform(null);
            return;
        }
        float viewAspect = viewWidth / (float) viewHeight;

        float scaleX = 1f;
        float scaleY = 1f;
        // The surface is scaled past the view on one axis so the picture keeps its aspect and
        // fills the view, and the overflow is cut evenly around the centre. For example, a 4:3
        // video (1.333) in a 1920x1080 view (1.778) gives scaleY = 1.778 / 1.333 = 1.333.
        if (videoAspect > viewAspect) {
            scaleX = videoAspect / viewAspect;
        } else {
            scaleY = viewAspect / videoAspect;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        playerSurface.setTransform(matrix);
    }

    private void applyMobileVideoContainLayout(VideoSize videoSize) {
        View surfaceView = surfaceViewFallbackActive && playerSurfaceView != null
                ? playerSurfaceView
                : playerSurface;
        if (surfaceView == null) {
            return;
        }

        View parent = (View) surfaceView.getParent();
        int parentWidth = parent != null ? parent.getWidth() : surfaceView.getWidth();
        int parentHeight = parent != null ? parent.getHeight() : surfaceView.getHeight();
        int videoWidth = videoSize.width;
        int videoHeight = videoSize.height;
        if (parentWidth <= 0 || parentHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            resetVideoSurfaceLayout();
            return;
        }

        float pixelRatio = videoSize.pixelWidthHeightRatio;
        if (!Float.isFinite(pixelRatio) || pixelRatio <= 0f) {
            pixelRatio = 1f;
        }
        float videoAspect = (videoWidth * pixelRatio) / Math.max(1f, videoHeight);
        if (!Float.isFinite(videoAspect) || videoAspect <= 0f) {
            resetVideoSurfaceLayout();
            return;
        }

        // This is a contain fit. For example, 16:9 video in a 1080x1920 parent gives 1080x608. In
        // a 2400x1080 parent the height would be 1350, so it becomes 1080x1920.
        int targetWidth = parentWidth;
        int targetHeight = Math.round(targetWidth / videoAspect);
        if (targetHeight > parentHeight) {
            targetHeight = parentHeight;
            targetWidth = Math.round(targetHeight * videoAspect);
        }
        // Rounding can overshoot the parent by a pixel. This keeps each side between 1 and the
        // parent size.
        targetWidth = Math.max(1, Math.min(targetWidth, parentWidth));
        targetHeight = Math.max(1, Math.min(targetHeight, parentHeight));

        // Both views get the same box, so switching to the fallback keeps the frame where it was.
        // Null views are skipped.
        updateVideoLayoutParams(playerSurface, targetWidth, targetHeight);
        updateVideoLayoutParams(playerSurfaceView, targetWidth, targetHeight);
    }

    private void resetVideoSurfaceLayout() {
        updateVideoLayoutParams(playerSurface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        updateVideoLayoutParams(playerSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void updateVideoLayoutParams(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams rawParams = view.getLayoutParams();
        // Only views inside a FrameLayout are resized. Other parents are left untouched.
        if (!(rawParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        // The layout is skipped when nothing changed, so repeated video-size callbacks do not each
        // cause a relayout.
        if (params.width == width && params.height == height && params.gravity == Gravity.CENTER) {
            return;
        }
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
    }

    private void showLoading(String message) {
        // A plain loading message clears any operation stage shown before.
        activeLoadingOperationStage = null;
        scheduleLoading(message, 0L);
        if (loadingTitle != null) {
            loadingTitle.setText(getString(R.string.loading_title));
            loadingTitle.setVisibility(View.VISIBLE);
        }
        if (loadingText != null) {
            if (TextUtils.isEmpty(message)) {
                loadingText.setText("");
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setText(message);
                loadingText.setVisibility(View.VISIBLE);
            }
        }
        if (loadingCancelButton != null) {
            loadingCancelButton.setVisibility(View.GONE);
            loadingCancelButton.setEnabled(false);
        }
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private void applyOverlayListPerformanceConfig() {
        if (playerCountryListView == null || playerChannelListView == null) {
            return;
        }
        int channelSpacingPx = getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        BrowseListViewConfigurer.configure(playerCountryListView, channelSpacingPx, 8, 16);
        BrowseListViewConfigurer.configure(playerChannelListView, channelSpacingPx, 12, 24);
    }

    private void scheduleLoading(String message, long delayMs) {
        // A request identical to the pending one is dropped. Otherwise the runnable is removed
        // first so at most one delayed show is queued. A delay of 0 or less shows the overlay
        // synchronously.
        if (shouldDeduplicateLoadingRequest(pendingLoadingVisible, pendingLoadingMessage, pendingLoadingDelayMs, message, delayMs)) {
            return;
        }
        pendingLoadingVisible = true;
        pendingLoadingMessage = message;
        pendingLoadingDelayMs = delayMs;
        handler.removeCallbacks(delayedLoadingRunnable);
        if (delayMs <= 0L) {
            delayedLoadingRunnable.run();
        } else {
            handler.postDelayed(delayedLoadingRunnable, delayMs);
        }
    }

    private void hideLoading() {
        cancelRebufferLoading();
        // The pending fields go back to their idle values (not visible, empty message, -1 delay)
        // so the next request is not compared against stale state. loadingOverlay must be non-null
        // here.
        pendingLoadingVisible = false;
        pendingLoadingMessage = "";
        pendingLoadingDelayMs = -1L;
        activeLoadingOperationStage = null;
        handler.removeCallbacks(delayedLoadingRunnable);
        if (loadingTitle != null) {
            loadingTitle.setVisibility(View.GONE);
        }
        if (loadingText != null) {
            loadingText.setVisibility(View.GONE);
        }
        if (loadingCancelButton != null) {
            loadingCancelButton.setVisibility(View.GONE);
            loadingCancelButton.setEnabled(false);
        }
        stopLoadingSpinner();
        loadingOverlay.setVisibility(View.GONE);
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private void updatePlayerJankStateLabel() {
        if (uiJankTracker == null) {
            return;
        }
        // The label follows this precedence: loading, then the channel overlay (with search if it
        // is focused or navigating), then plain playback.
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
            uiJankTracker.setStateLabel("player_buffering");
            return;
        }
        if (isChannelOverlayVisible()) {
            if (overlaySearchNavigationActive
                    || (playerChannelSearchInput != null && playerChannelSearchInput.hasFocus())) {
                uiJankTracker.setStateLabel("player_overlay_search");
            } else {
                uiJankTracker.setStateLabel("player_overlay");
            }
            return;
        }
        uiJankTracker.setStateLabel("player_playback");
    }

    private void startLoadingSpinner() {
        if (loadingSpinner == null) {
            return;
        }
        if (loadingSpinner.getDrawable() == null) {
            loadingSpinner.setImageResource(R.drawable.ic_loading_ring);
        }
        // The flag alone is not enough. If the animation was cleared elsewhere, the spinner is
        // restarted.
        if (loadingSpinnerRunning && loadingSpinner.getAnimation() != null) {
            return;
        }
        // The animation is loaded once and reused on every start.
        if (loadingSpinnerAnimation == null) {
            loadingSpinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_ring_spin);
        }
        loadingSpinner.clearAnimation();
        loadingSpinner.startAnimation(loadingSpinnerAnimation);
        loadingSpinnerRunning = true;
    }

    private void stopLoadingSpinner() {
        if (loadingSpinner != null) {
            loadingSpinner.clearAnimation();
        }
        loadingSpinnerRunning = false;
    }

    private void showError(String message) {
        // Hiding the loading overlay first also removes any queued delayed show, so it cannot pop
        // up over the error.
        hideLoading();
        if (errorTitleView != null) {
            errorTitleView.setText(resolveRemoteText("error.playerUnavailable.title", "Ալիքը հասանելի չէ"));
        }
        if (errorHintView != null) {
            errorHintView.setText(resolveRemoteText("error.playerUnavailable.hint", "OK\u055d կրկնելու  •  Back\u055d վերադառնալու"));
        }
        errorMessageView.setText(message);
        errorOverlay.setVisibility(View.VISIBLE);
        applyPlayerMobileChromeLayout();
    }

    private void hideError() {
        errorOverlay.setVisibility(View.GONE);
        applyPlayerMobileChromeLayout();
    }

    private void applyNetworkProfile(long bitrateEstimateBps) {
        if (trackSelector == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // While a rebuffer clamp is active, bandwidth samples must not raise quality again.
        if (nowMs < qualityClampUntilMs) {
            return;
        }
        if (nowMs - lastNetworkProfileAppliedAt < getNetworkProfileCooldownMs()) {
            return;
        }
        // The timestamp is taken before the bucket is compared, so an unchanged sample still
        // restarts the cooldown.
        lastNetworkProfileAppliedAt = nowMs;
        // With the default thresholds, below 500 kbps is bucket 0 and below 2 Mbps is bucket 1.
        // For example, 1.2 Mbps falls in bucket 1, which caps video at 1.5 Mbps.
        int profileBucket;
        if (bitrateEstimateBps < networkSlowThresholdBps) {
            profileBucket = 0;
        } else if (bitrateEstimateBps < networkFastThresholdBps) {
            profileBucket = 1;
        } else {
            profileBucket = 2;
        }
        if (profileBucket == lastAppliedNetworkProfileBucket) {
            return;
        }
        lastAppliedNetworkProfileBucket = profileBucket;

        if (profileBucket == 0) {
            Log.d(LOG_TAG, "Network profile: SLOW (" + bitrateEstimateBps / 1000 + " kbps)");
            trackSelector.setParameters(
                    buildTrackSelectorParameters(
                            trackSelector.buildUponParameters(),
                            slowMaxVideoBitrate,
                            true,
                            bitrateEstimateBps));
        } else if (profileBucket == 1) {
            Log.d(LOG_TAG, "Network profile: MEDIUM (" + bitrateEstimateBps / 1000 + " kbps)");
            trackSelector.setParameters(
                    buildTrackSelectorParameters(
                            trackSelector.buildUponParameters(),
                            mediumMaxVideoBitrate,
                            false,
                            bitrateEstimateBps));
        } else {
            Log.d(LOG_TAG, "Network profile: FAST (" + bitrateEstimateBps / 1000 + " kbps)");
            trackSelector.setParameters(
                    buildTrackSelectorParameters(
                            trackSelector.buildUponParameters(),
                            fastMaxVideoBitrate,
                            false,
                            bitrateEstimateBps));
        }
    }

    private boolean shouldDeferEarlyNetworkProfileSample(long elapsedMs, long bytesLoaded, long bitrateEstimateBps) {
        // Early samples are only held back on weak devices and only until the first frame of the
        // current item. Before that, less than 4 s or less than 256 KiB of data gives an
        // unreliable estimate.
        if (!weakStreamingDevice || firstFrameRenderedForCurrentItem) {
            return false;
        }
        if (elapsedMs < INITIAL_PROFILE_DEFER_MIN_ELAPSED_MS) {
            return true;
        }
        if (bytesLoaded < INITIAL_PROFILE_DEFER_MIN_BYTES) {
            return true;
        }
        // This is a floor on the estimate. It is 350 kbps with the default 500 kbps slow
        // threshold, and 500 kbps if the slow threshold is 1 Mbps.
        long minStableEstimate = Math.max(350_000L, networkSlowThresholdBps / 2L);
        return bitrateEstimateBps < minStableEstimate;
    }

    private int resolveTargetBufferBytes(
            @Nullable AppConfig.Player playerConfig,
            boolean useFreshStreamInit,
            boolean isLive,
            boolean lowLatencyMode
    ) {
        // C.LENGTH_UNSET means no target-size override. Non-live streams without a positive
        // configured value keep that.
        if (!useFreshStreamInit) {
            return C.LENGTH_UNSET;
        }
        Integer configuredLive = playerConfig != null ? playerConfig.weakLiveTargetBufferBytes : null;
        Integer configuredNonLive = playerConfig != null ? playerConfig.weakNonLiveTargetBufferBytes : null;
        if (isLive) {
            return resolveWeakLiveTargetBufferBytes(configuredLive, lowLatencyMode);
        }
        int resolvedNonLive = coerceTargetBufferBytes(configuredNonLive, C.LENGTH_UNSET);
        if (resolvedNonLive != C.LENGTH_UNSET) {
            return resolvedNonLive;
        }
        return C.LENGTH_UNSET;
    }

    static int resolveWeakLiveTargetBufferBytes(
            @Nullable Integer configuredBytes,
            boolean lowLatencyMode
    ) {
        // Live streams fall back to 6 MiB when nothing is configured.
        return coerceTargetBufferBytes(configuredBytes, DEFAULT_WEAK_LIVE_TARGET_BUFFER_BYTES);
    }

    private void maybeClampQualityOnRepeatedRebuffers() {
        if (trackSelector == null || !weakStreamingDevice) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (nowMs < qualityClampUntilMs) {
            return;
        }
        // The window is fixed and starts at the first rebuffer, not a sliding one. A start time of
        // 0 means no window is open. Three rebuffers within 60 s of that start trigger a 90 s
        // clamp.
        if (rebufferWindowStartedAtMs <= 0L || nowMs - rebufferWindowStartedAtMs > REBUFFER_LOOP_WINDOW_MS) {
            rebufferWindowStartedAtMs = nowMs;
            rebufferEventsInWindow = 0;
        }
        rebufferEventsInWindow++;
        if (rebufferEventsInWindow < REBUFFER_LOOP_THRESHOLD) {
            return;
        }

        qualityClampUntilMs = nowMs + REBUFFER_LOOP_CLAMP_MS;
        rebufferEventsInWindow = 0;
        rebufferWindowStartedAtMs = 0L;

        long estimate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : initialBitrateEstimate;
        Log.w(LOG_TAG,
                "Rebuffer recovery: clamping quality for "
                        + channelName
                        + " estimate="
                        + (estimate / 1000L)
                        + "kbps");
        trackSelector.setParameters(
                buildTrackSelectorParameters(
                        trackSelector.buildUponParameters(),
                        slowMaxVideoBitrate,
                        true,
                        estimate));
        // No real bucket is -1, so once the clamp ends the next applyNetworkProfile call always
        // re-applies a profile and lifts the slow cap.
        lastAppliedNetworkProfileBucket = -1;
    }

    /**
     * A null value means not configured and yields the default. Zero or a negative value
     * explicitly turns the override off. Anything else is clamped to 4–64 MiB, so 1 MiB becomes 4
     * MiB and 100 MiB becomes 64 MiB.
     */
    static int coerceTargetBufferBytes(@Nullable Integer configuredBytes, int defaultValue) {
        if (configuredBytes == null) {
            return defaultValue;
        }
        if (configuredBytes <= 0) {
            return C.LENGTH_UNSET;
        }
        return Math.max(MIN_TARGET_BUFFER_BYTES, Math.min(MAX_TARGET_BUFFER_BYTES, configuredBytes));
    }

    private DefaultTrackSelector.Parameters buildTrackSelectorParameters(
            DefaultTrackSelector.Parameters.Builder builder,
            int maxVideoBitrate,
            boolean lowQualityOnly,
            long bitrateEstimateBps
    ) {
        boolean forceLowerBitrate = lowQualityOnly;
        if (weakStreamingDevice) {
            forceLowerBitrate = true;
        }
        // This only applies when an estimate exists (greater than 0) and is below the slow
        // threshold. Weak devices are always forced to the lowest bitrate.
        if (ultraLowCacheMode && bitrateEstimateBps > 0L && bitrateEstimateBps < networkSlowThresholdBps) {
            forceLowerBitrate = true;
        }
        builder.setPreferredVideoMimeType(MimeTypes.VIDEO_H264)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setMaxVideoBitrate(maxVideoBitrate)
                .setForceLowestBitrate(forceLowerBitrate);
        if (ultraLowCacheMode || weakStreamingDevice) {
            builder.setMaxVideoFrameRate(30);
        }
        // Text tracks are never rendered by the player.
        int textRenderer = findRendererIndex(C.TRACK_TYPE_TEXT);
        if (textRenderer >= 0) {
            builder.setRendererDisabled(textRenderer, true);
        }
        return builder.build();
    }

    private void updateTrialUi() {
        long remainingMs = subscriptionManager.getTrialRemainingMs();
        if ("active".equals(accessStatus.status)) {
            trialChip.setVisibility(View.GONE);
        } else {
            trialChip.setVisibility(View.VISIBLE);
            // The {remaining} placeholder is replaced with the formatted trial time. The paywall
            // check below runs whether or not the chip is shown.
            String template = resolveRemoteText("chip.trialRemaining", "Անվճար մուտք {remaining}");
            trialChip.setText(template.replace("{remaining}", formatRemainingTime(remainingMs)));
        }
        if (isPlaybackLocked()) {
            showPaywall();
        }
    }

    private void pauseAndClearPlaybackForAccessGate() {
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.pause();
        // Clearing items leaves an empty timeline. pollAccessState uses that to restart playback
        // once access is active again.
        if (!exoPlayer.getCurrentTimeline().isEmpty()) {
            exoPlayer.clearMediaItems();
        }
    }

    private void pollAccessState() {
        pollAccessState(null);
    }

    private PlayerPlaybackContext buildPlaybackContext() {
        // Null identifiers become empty strings and an unset index (-1) is reported as 0.
        return new PlayerPlaybackContext(
            channelId != null ? channelId : "",
            channelName != null ? channelName : "",
            countryCode != null ? countryCode : "",
            listCode != null ? listCode : "",
            Math.max(currentChannelIndex, 0),
                hasWindowFocus(),
                exoPlayer != null && exoPlayer.isPlaying() ? "playing" : "idle"
        );
    }

    private void pollAccessState(Runnable onStateUpdated) {
        subscriptionManager.fetchRemoteDeviceState(
            hasWindowFocus() ? "foreground" : "background",
            channelId != null ? channelId : "",
            channelName != null ? channelName : "",
            exoPlayer != null && exoPlayer.isPlaying() ? "playing" : "idle",
            state -> {
                // The check is repeated on the UI thread because the activity can finish between
                // the callback and the posted runnable.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // With no usable state the previous accessStatus stays in place. The paywall
                    // UI is still refreshed and the caller's callback still runs.
                    if (state == null || state.accessStatus == null) {
                        updatePaywallUi();
                        if (onStateUpdated != null) {
                            onStateUpdated.run();
                        }
                        return;
                    }
                    accessStatus = state.accessStatus;
                    subscriptionManager.setLocalAccessOverride(accessStatus.status, accessStatus.reason);
                    updateAdminPostBanner(state.postText, state.postUrl, state.postButtonLabel);
                    updateTrialUi();
                    updatePaywallUi();
                    if ("active".equals(accessStatus.status)) {
                        hidePaywall();
                        if (!isYoutubeChannel() && exoPlayer != null) {
                            // Playback is only restarted when the player is idle or empty, so an
                            // already running stream is not interrupted.
                            if (exoPlayer.getPlaybackState() == Player.STATE_IDLE || exoPlayer.getCurrentTimeline().isEmpty()) {
                                playCurrentChannel();
                            }
                        }
                    } else if (isPlaybackLocked()) {
                        showPaywall();
                    }
                    if (onStateUpdated != null) {
                        onStateUpdated.run();
                    }
                });
            }
        );
    }

    private boolean isStoppedByAdmin() {
        return "inactive".equals(accessStatus.status) && "stopped".equals(accessStatus.reason);
    }

    private boolean isPlaybackLocked() {
        AppConfig appConfig = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        if (appConfig != null && appConfig.features != null && Boolean.TRUE.equals(appConfig.features.forcePaywall)) {
            return true;
        }
        // accessStatus must be non-null. The forced paywall flag overrides everything. Otherwise
        // playback is locked when stopped by admin, or when the trial has run out and the status
        // is not "active".
        return isStoppedByAdmin() || (subscriptionManager.getTrialRemainingMs() <= 0L && !"active".equals(accessStatus.status));
    }

}
