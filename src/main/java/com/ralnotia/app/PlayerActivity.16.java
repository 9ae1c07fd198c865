package com.ralnotia.app;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import j$.util.concurrent.ConcurrentHashMap;

public class PlayerActivity extends AppCompatActivity {
    private PlayerScreenViewModel screenViewModel;
    private ExoPlayer exoPlayer;
    private AnalyticsManager analyticsManager;
    private SafeTextureView playerSurface;
    private GridFocusController browserGridFocusController;
    private UiJankTracker uiJankTracker;
    private View paywallOverlay;
    private AdminPostBannerView adminPostBannerView;
    private AdOverlayController adOverlayController;
    private YoutubeWebViewController youtubeWebViewController;
    private ContentUpdatesSocket contentUpdatesSocket;
    private DeviceCommandSocket deviceCommandSocket;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable browserCountryFocusSelectionRunnable = this::dispatchFocusedCountrySelection;
    private final ConcurrentHashMap<String, Long> manifestWarmTimes = new ConcurrentHashMap<>();
    private boolean pendingLoadingVisible = false;
    private String pendingLoadingMessage = "";
    private Runnable playerConfigHotSwapRunnable = null;
    private boolean weakStreamingDevice = false;
    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private Runnable startupHttpRecoveryRunnable = null;
    /**
     * Reschedules itself every 1000 ms until its callbacks are removed. Posting it twice would
     * make two loops that each tick once a second.
     */
    private final Runnable trialTicker = new Runnable() {
        @Override
        public void run() {
            updateTrialUi();
            handler.postDelayed(this, 1_000L);
        }
    };
    /**
     * The delay is read again on every run, so a changed sync interval applies from the next tick.
     */
    private final Runnable analyticsSnapshotTicker = new Runnable() {
        @Override
        public void run() {
            syncBackendAnalyticsSnapshot();
            handler.postDelayed(this, getAnalyticsSyncIntervalMs());
        }
    };
    private final Runnable delayedAnalyticsSnapshotRunnable = this::syncBackendAnalyticsSnapshot;
    private final Runnable hideToastRunnable = this::hideChannelToast;
    private final Runnable commitPendingChannelSwitchRunnable = this::commitPendingChannelSwitch;
    private final Runnable prewarmAdjacentChannelsRunnable = this::prewarmAdjacentChannels;
    private boolean overlayOkLongPressHandled = false;
    private boolean suppressOverlayOkOnKeyUp = false;
    private boolean mobileTouchUi = false;
    private boolean analyticsChannelClosed = false;

    private final Runnable unlockNonCriticalStartupRunnable = this::unlockNonCriticalStartupWork;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.onKeyUp(keyCode, event);
        }
        // OK on the channel overlay is handled on key-up, not key-down, so a long press can claim
        // the key first. The row that takes OK is the channel step in the compact overlay, or
        // whichever side is not the country list in the full overlay.
        if (isChannelOverlayVisible() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            boolean activeRow = compactChannelOverlay
                    ? overlayBrowseStep == BrowseStep.CHANNELS
                    : !browserCountriesFocused;
            if (activeRow) {
                // A single key-up is swallowed when this flag is set, and the flag is cleared so
                // the next OK press acts normally.
                if (suppressOverlayOkOnKeyUp) {
                    suppressOverlayOkOnKeyUp = false;
                    return true;
                }
                // A canceled key event or one already handled as a long press never starts
                // playback. A null event is still treated as a real press.
                if (!overlayOkLongPressHandled && (event == null || !event.isCanceled())) {
                    playBrowserSelectedChannel();
                    return true;
                }
                // A long press resets here so the following short press plays again. The key is
                // consumed either way so the activity does not also handle it.
                overlayOkLongPressHandled = false;
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyWindowMode();
        applyPlayerMobileChromeLayout();
        if (uiJankTracker == null) {
            uiJankTracker = new UiJankTracker("player", findViewById(android.R.id.content));
        }
        if (uiJankTracker != null) {
            uiJankTracker.start();
            updatePlayerJankStateLabel();
        }
        if (adminPostBannerView != null) {
            adminPostBannerView.onHostResume();
        }
        scheduleNonCriticalStartupWork(false);
        // Each ticker re-posts itself, so old callbacks are removed before posting. Otherwise a
        // resume after a pause that left a ticker queued would stack a second loop.
        handler.removeCallbacks(trialTicker);
        handler.removeCallbacks(accessTicker);
        handler.removeCallbacks(analyticsSnapshotTicker);
        handler.post(trialTicker);
        handler.post(accessTicker);
        handler.post(analyticsSnapshotTicker);
        // The snapshots are synced right away on resume as well, not only after the first ticker
        // delay.
        syncBackendFavoritesSnapshot();
        syncBackendAnalyticsSnapshot();
        if (youtubeWebViewController != null) {
            youtubeWebViewController.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyWindowMode();
            applyPlayerMobileChromeLayout();
            if (playerSurface != null) {
                // Posted to the surface so the scale is applied after the view has been laid out
                // with the new window size.
                playerSurface.post(() -> applyVideoScale(currentVideoSize));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The metrics cache is refreshed first because the window-mode, overlay and scale steps
        // below size themselves from it.
        refreshDisplayMetricsCache();
        applyWindowMode();
        // Only the touch UI switches between compact and full overlay on a configuration change.
        // On TV the current mode stays.
        if (mobileTouchUi) {
            compactChannelOverlay = shouldUseCompactMobileOverlay(resolveOverlayDensityMode());
        }
        if (isChannelOverlayVisible()) {
            refreshBrowserOverlayChromeOnly();
        }
        applyPlayerMobileChromeLayout();
        applyOverlayListPerformanceConfig();
        if (playerSurface != null) {
            playerSurface.post(() -> applyVideoScale(currentVideoSize));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (uiJankTracker != null) {
            uiJankTracker.stop();
        }
        if (adminPostBannerView != null) {
            adminPostBannerView.onHostPause();
        }
        // The channel-close event is sent at most once. The flag stops onDestroy from closing and
        // flushing again after a pause.
        if (analyticsManager != null && !analyticsChannelClosed) {
            analyticsManager.onChannelClosed();
            analyticsManager.flushIfDirty("PlayerActivity onPause");
            analyticsChannelClosed = true;
        }
        handler.removeCallbacks(unlockNonCriticalStartupRunnable);
        handler.removeCallbacks(trialTicker);
        handler.removeCallbacks(accessTicker);
        handler.removeCallbacks(analyticsSnapshotTicker);
        handler.removeCallbacks(delayedAnalyticsSnapshotRunnable);
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        cancelPendingChannelSwitch();
        cancelPendingChannelSearch();
        // A last snapshot is synced after the tickers are removed, so it is not cut off by the
        // pause.
        syncBackendAnalyticsSnapshot();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        if (youtubeWebViewController != null) {
            youtubeWebViewController.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
            startupHttpRecoveryRunnable = null;
        }
        cancelFirstFrameWatchdog();
        cancelRebufferLoading();
        cancelPendingChannelSwitch();
        handler.removeCallbacks(delayedLoadingRunnable);
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        handler.removeCallbacks(hideToastRunnable);
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        // Pending loading state is cleared before the spinner is hidden, so a delayed loading
        // runnable cannot show it again after the stop.
        pendingLoadingVisible = false;
        pendingLoadingMessage = "";
        hideLoading();
        hideYoutubePlayer();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Every queued runnable is removed before the player and clients are released, so none of
        // them runs against released objects.
        handler.removeCallbacks(unlockNonCriticalStartupRunnable);
        if (analyticsManager != null && !analyticsChannelClosed) {
            analyticsManager.onChannelClosed();
            analyticsManager.flushIfDirty("PlayerActivity onDestroy");
            analyticsChannelClosed = true;
        }
        handler.removeCallbacks(trialTicker);
        handler.removeCallbacks(accessTicker);
        handler.removeCallbacks(analyticsSnapshotTicker);
        handler.removeCallbacks(delayedAnalyticsSnapshotRunnable);
        handler.removeCallbacks(hideToastRunnable);
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(delayedLoadingRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        handler.removeCallbacks(commitPendingChannelSwitchRunnable);
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        if (playerConfigHotSwapRunnable != null) {
            handler.removeCallbacks(playerConfigHotSwapRunnable);
        }
        cancelFirstFrameWatchdog();
        cancelRebufferLoading();
        if (browserGridFocusController != null) {
            browserGridFocusController.dispose();
        }
        releaseExoPlayer();
        releaseYoutubeWebView();
        manifestWarmTimes.clear();
        closeOwnedHttpClients();
        if (adOverlayController != null) {
            adOverlayController.destroy();
            adOverlayController = null;
        }
        if (contentUpdatesSocket != null) {
            contentUpdatesSocket.stop();
            contentUpdatesSocket = null;
        }
        if (deviceCommandSocket != null) {
            deviceCommandSocket.stop();
            deviceCommandSocket = null;
        }
        stopLoadingSpinner();
        // The superclass is called last so the views stay valid while the controllers above tear
        // down.
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level count here, including RUNNING_CRITICAL
        // and the background levels.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            manifestWarmTimes.clear();
            RemoteConfigAssetStore.trimMemory(level);
            // The YouTube view is only released on weak devices while it is hidden, so a visible
            // video is never torn down.
            if (weakStreamingDevice && youtubeWebViewController != null && !youtubeWebViewController.isVisible()) {
                releaseYoutubeWebView();
            }
            if (weakStreamingDevice && exoPlayer != null && !hasWindowFocus()) {
                try {
                    exoPlayer.setForegroundMode(false);
                } catch (Exception ignored) {
                    // Ignore foreground mode failures on constrained devices.
                }
            }
            // A visible ad is kept. A hidden one is destroyed and nulled, so later null checks
            // skip it until it is created again.
            if (adOverlayController != null && !adOverlayController.isVisible()) {
                adOverlayController.destroy();
                adOverlayController = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("player.overlayVisible", isChannelOverlayVisible());
        // The step is stored by enum name. Renaming a BrowseStep constant breaks restoring state
        // saved under the old name.
        outState.putString("player.overlayStep", overlayBrowseStep.name());
        outState.putInt("player.browserCountryIndex", browserCountryIndex);
        outState.putInt("player.browserChannelIndex", browserChannelIndex);
        // Without a view model both search fields are saved as empty strings rather than left out.
        outState.putString("player.browserSearchDraft", screenViewModel != null ? screenViewModel.getDraftQuery() : "");
        outState.putString("player.browserSearchQuery", screenViewModel != null ? screenViewModel.getAppliedQuery() : "");
    }

    @Override
    public void onBackPressed() {
        // Back is checked in order: a visible ad closes first, then the paywall leaves the player.
        // The touch overlay closes the keyboard, then the channel step goes back to categories,
        // then the overlay hides. Only after all of that does the activity finish.
        if (adOverlayController != null && adOverlayController.isVisible()) {
            adOverlayController.close("back");
            return;
        }
        if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
            finishPlayerActivity();
            return;
        }
        if (mobileTouchUi && isChannelOverlayVisible()) {
            if (isSearchInputFocused() && isOverlaySearchImeVisible()) {
                dismissSearchKeyboardKeepFocus();
                return;
            }
            if (overlayBrowseStep == BrowseStep.CHANNELS) {
                returnToCompactCategories();
                return;
            }
            hideChannelOverlay();
            return;
        }
        finishPlayerActivity();
    }

    private boolean activateSurfaceViewFallback() {
        return false;
    }

    private void cancelPendingChannelSearch() {
    }

    private long getAccessPollIntervalMs() {
        return 30000L;
    }

    private boolean maybeSwitchVideoOutputForRecovery(String reason) {
        return false;
    }

    /**
     * Holds the overlay margins and panel widths worked out for one density mode, window size and
     * screen density. They are reused until any of those four change.
     */
    private static final class BrowserOverlayLayoutCache {
        final BrowseDensityMode densityMode;
        final int widthPx;
        final int heightPx;
        final float density;
        final int sideMarginPx;
        final int topMarginPx;
        final int bottomMarginPx;
        final int panelGapPx;
        final int countryPanelWidthPx;
        final int mobileDesiredCompactWidthPx;
        final int mobileAvailableCompactWidthPx;
        final int mobileShellVerticalMarginPx;

        BrowserOverlayLayoutCache(
                BrowseDensityMode densityMode,
                int widthPx,
                int heightPx,
                float density,
                int sideMarginPx,
                int topMarginPx,
                int bottomMarginPx,
                int panelGapPx,
                int countryPanelWidthPx,
                int mobileDesiredCompactWidthPx,
                int mobileAvailableCompactWidthPx,
                int mobileShellVerticalMarginPx) {
            // A null density mode is stored as TV, and matches() normalizes the same way, so null
            // and TV share one cache entry.
            this.densityMode = densityMode == null ? BrowseDensityMode.TV : densityMode;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.density = density;
            this.sideMarginPx = sideMarginPx;
            this.topMarginPx = topMarginPx;
            this.bottomMarginPx = bottomMarginPx;
            this.panelGapPx = panelGapPx;
            this.countryPanelWidthPx = countryPanelWidthPx;
            this.mobileDesiredCompactWidthPx = mobileDesiredCompactWidthPx;
            this.mobileAvailableCompactWidthPx = mobileAvailableCompactWidthPx;
            this.mobileShellVerticalMarginPx = mobileShellVerticalMarginPx;
        }

        boolean matches(BrowseDensityMode densityMode, int widthPx, int heightPx, float density) {
            BrowseDensityMode normalizedBrowseMode = densityMode == null ? BrowseDensityMode.TV : densityMode;
            return this.densityMode == normalizedBrowseMode
                    && this.widthPx == widthPx
                    && this.heightPx == heightPx
                    && this.density == density;
        }
    }

    private static final class YoutubePlaybackResolution {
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
                String detail) {
            this.mode = mode;
            this.playbackUrl = playbackUrl;
            this.audioPlaybackUrl = audioPlaybackUrl;
            this.expiresAtMs = expiresAtMs;
            this.detail = detail;
        }
    }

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
                int backBufferDurationMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            this.backBufferDurationMs = backBufferDurationMs;
        }
    }

    /**
     * Equal indices give false, so selecting the item that is already selected dispatches nothing.
     */
    static boolean shouldDispatchBrowserSelectionChange(int previousIndex, int newIndex) {
        return previousIndex != newIndex;
    }

    static boolean shouldPreferSurfaceViewOutput(boolean textureAvailable, boolean surfaceViewRequested) {
        return textureAvailable && !surfaceViewRequested;
    }

    /**
     * True only when a player exists and a surface view has been requested.
     */
    static boolean canSwitchVideoOutput(boolean hasPlayer, boolean surfaceViewRequested) {
        return hasPlayer && surfaceViewRequested;
    }
}
