package com.ralnotia.app;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "RalnoTia.PlayerActivity";
    private static final long FIRST_FRAME_WATCHDOG_TIMEOUT_MS = 8_000L;

    private SubscriptionManager.AccessStatus accessStatus;
    private AdOverlayController adOverlayController;
    private View adOverlayRoot;
    private TextView adTimerView;
    private TextView adTitleView;
    private FrameLayout adWebViewHost;
    private AnalyticsManager analyticsManager;
    private AppConfigRepository appConfigRepository;
    private DefaultBandwidthMeter bandwidthMeter;
    private GridFocusController browserGridFocusController;
    private ChannelRepository channelRepository;
    private ContentUpdatesSocket contentUpdatesSocket;
    private DeviceCommandSocket deviceCommandSocket;
    private ExoPlayer exoPlayer;
    private FavoritesManager favoritesManager;
    private Button loadingCancelButton;
    private View loadingOverlay;
    private TextView loadingText;
    private TextView loadingTitle;
    private UiPerformanceProfile performanceProfile;
    private SharedPreferences playerPrefs;
    private PlayerScreenViewModel screenViewModel;
    private SubscriptionManager subscriptionManager;
    private DefaultTrackSelector trackSelector;
    @Nullable
    private String pendingPlayerLogoUrl = null;

    /**
     * Immutable buffer durations in milliseconds, as produced by resolvePlayerLoadControlSettings.
     * minBufferMs is at least both start thresholds, and maxBufferMs is at least minBufferMs.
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
                int backBufferDurationMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            this.backBufferDurationMs = backBufferDurationMs;
        }
    }

    // ---- Channel data ----------------------------------------------------------
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private PlayerBrowseUiState latestBrowseUiState = PlayerBrowseUiState.loading();
    private boolean lastScreenRenderKeyInitialized = false;
    private String lastScreenConfigHash = "";
    private String lastScreenAccessStatus = "";
    private String lastScreenAccessReason = "";
    private String lastScreenAdminPostText = "";
    private String lastScreenAdminPostUrl = "";
    private String lastScreenAdminPostButtonLabel = "";

    // ---- Browser state ----------------------------------------------------------
    private boolean overlaySearchImeVisible = false;
    private boolean overlaySearchNavigationActive = false;
    private boolean initialOverlayFocusPending = true;
    /**
     * -1 means no channel has been resolved yet. pendingChannelIndex uses the same value for no
     * pending switch.
     */
    private int currentChannelIndex = -1;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private BrowseDensityMode overlayDensityMode = BrowseDensityMode.TV;
    private BrowseDensityMode lastAppliedCompactOverlayDensityMode = null;
    private boolean compactOverlayDensityDirty = true;

    // ---- Display / gesture info ------------------------------------------------
    private float displayDensity = 1f;
    private int displayWidthPx = 0;
    private int displayHeightPx = 0;
    private float swipeMinDistancePx = 72f;

    private BrowserOverlayLayoutCache browserOverlayLayoutCache = null;

    // ---- Playback state --------------------------------------------------------
    private final PlaybackSessionController playbackSessionController = new PlaybackSessionController();
    /**
     * Main-looper handler, so every runnable posted here runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable browserCountryFocusSelectionRunnable =
            this::dispatchFocusedCountrySelection;
    /**
     * These two collections are safe for concurrent access, unlike the other fields of this
     * activity.
     */
    private final ConcurrentHashMap<String, Long> manifestWarmTimes = new ConcurrentHashMap<>();
    private final Set<String> sessionHttpFallbackHosts =
            Collections.synchronizedSet(new HashSet<>());
    private boolean firstFrameRenderedForCurrentItem = false;
    private long lastNetworkProfileAppliedAt = 0L;
    /**
     * MIN_VALUE marks that no network profile bucket has been applied yet.
     */
    private int lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
    private boolean pendingLoadingVisible = false;
    private String pendingLoadingMessage = "";
    private long pendingLoadingDelayMs = -1L;
    private OperationStage activeLoadingOperationStage = null;
    private int pendingChannelIndex = -1;
    private boolean browserOverlayStateDirty = true;
    private String appliedPlayerConfigFingerprint = "";
    private String latestPlayerConfigFingerprint = "";
    private String pendingPlayerConfigFingerprint = "";
    private boolean playerConfigHotSwapInProgress = false;
    @Nullable
    private Runnable playerConfigHotSwapRunnable = null;
    private int youtubeResolveGeneration = 0;
    private boolean softwareDecoderForced = false;
    private boolean surfaceViewFallbackActive = false;
    private boolean avoidSurfaceViewOutput = false;
    private boolean constrainedMemoryDevice = false;
    private boolean weakStreamingDevice = false;
    private boolean ultraLowCacheMode = false;
    private boolean legacyRemoteInputDevice = false;
    private long lastPlaybackStartAtMs = 0L;
    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private long qualityClampUntilMs = 0L;
    private long rebufferWindowStartedAtMs = 0L;
    private int rebufferEventsInWindow = 0;
    private int droppedFramesInWindow = 0;
    private long droppedFramesWindowStartMs = 0L;
    @Nullable
    private String startupRecoveryStreamUrl = null;
    private int startupRecoveryAttemptCount = 0;
    private boolean startupRecoveryPending = false;
    @Nullable
    private Runnable startupHttpRecoveryRunnable = null;
    @Nullable
    private String firstFrameWatchdogStreamUrl = null;
    private int firstFrameWatchdogAttemptCount = 0;
    @Nullable
    private String startupBitrateOverrideStreamUrl = null;
    @Nullable
    private Integer startupBitrateOverrideValue = null;
    private int startupBitrateOverrideStage = 0;
    @Nullable
    private Runnable firstFrameWatchdogRunnable = null;
    @Nullable
    private Runnable rebufferLoadingRunnable = null;
    @Nullable
    private Runnable playbackStallCheckRunnable = null;
    private long lastStallCheckPositionMs = -1L;
    private long lastStallCheckAtMs = 0L;
    private int stallRecoveryAttemptCount = 0;
    private int postFrameErrorRecoveryCount = 0;
    private int rebufferRecoveryCount = 0;
    @Nullable
    private Runnable rebufferRecoveryRunnable = null;
    private long lastAudioSinkRecoveryAtMs = 0L;

    /**
     * Re-posts itself every second on the main-thread handler, so the trial UI keeps updating
     * until the callback is removed.
     */
    private final Runnable trialTicker = new Runnable() {
        @Override
        public void run() {
            updateTrialUi();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Re-posts itself using the interval returned at each run. In onCreate its first run is
     * delayed by one interval rather than posted at once.
     */
    private final Runnable accessTicker = new Runnable() {
        @Override
        public void run() {
            if (screenViewModel != null) {
                screenViewModel.refreshAccess(buildPlaybackContext());
            }
            handler.postDelayed(this, getAccessPollIntervalMs());
        }
    };

    /**
     * Each cycle re-reads the interval, which is 60 s, or 120 s on weak devices.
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
    /**
     * Does nothing until the player, track selector and bandwidth meter all exist. The
     * last-applied timestamp is reset before re-applying the profile from the current bandwidth
     * estimate.
     */
    private final Runnable relaxTrackQualityRunnable = () -> {
        if (trackSelector == null || exoPlayer == null || bandwidthMeter == null) {
            return;
        }
        lastNetworkProfileAppliedAt = 0L;
        applyNetworkProfile(bandwidthMeter.getBitrateEstimate());
    };
    /**
     * Runs after the loading delay. If pendingLoadingVisible was cleared in the meantime, the
     * overlay is never shown.
     */
    private final Runnable delayedLoadingRunnable = () -> {
        if (!pendingLoadingVisible) {
            return;
        }
        // Without an active operation stage, the title and cancel button stay hidden and the
        // cancel button is disabled.
        if (activeLoadingOperationStage == null) {
            if (loadingTitle != null) {
                loadingTitle.setText(getString(R.string.loading_title));
                loadingTitle.setVisibility(View.GONE);
            }
            if (loadingCancelButton != null) {
                loadingCancelButton.setVisibility(View.GONE);
                loadingCancelButton.setEnabled(false);
            }
        }
        if (loadingText != null) {
            // An empty message hides the text view instead of showing a blank line.
            if (TextUtils.isEmpty(pendingLoadingMessage)) {
                loadingText.setText("");
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setText(pendingLoadingMessage);
                loadingText.setVisibility(View.VISIBLE);
            }
        }
        startLoadingSpinner();
        loadingOverlay.setVisibility(View.VISIBLE);
        updatePlayerJankStateLabel();
    };

    // ---- Adjacent channel prewarm ----------------------------------------------
    private final Runnable prewarmAdjacentChannelsRunnable = this::prewarmAdjacentChannels;

    /**
     * Remote key events closer together than 140 ms are debounced.
     */
    private final RemoteKeyDebouncer remoteKeyDebouncer =
            new RemoteKeyDebouncer(140L);
    private final Object youtubeHttpClientLock = new Object();
    private boolean overlayOkLongPressHandled = false;
    private boolean suppressOverlayOkOnKeyUp = false;

    private boolean tvUi = true;
    private boolean mobileTouchUi = false;
    private DeviceProfile.DeviceClass deviceClass = DeviceProfile.DeviceClass.PHONE;
    private long lastSwipeAtMs = 0L;
    private boolean cleartextWarningShown = false;
    private float swipeDownX = 0f;
    private float swipeDownY = 0f;
    private long swipeDownAtMs = 0L;
    private boolean swipeTracking = false;

    private boolean analyticsChannelClosed = false;
    private boolean pruningFavorites = false;
    private boolean hasMeasuredBandwidth = false;
    private long initialBitrateEstimate = 400_000L;
    private int initialMaxVideoBitrate = 1_000_000;
    private long networkSlowThresholdBps = 500_000L;
    private long networkFastThresholdBps = 2_000_000L;
    private long activeRebufferOverlayDelayMs = 1_200L;
    private long activeAdjacentPrewarmDelayMs = 250L;
    /**
     * Starts at the 8 s default and is kept separately so it can differ from the constant.
     */
    private long activeFirstFrameWatchdogTimeoutMs = FIRST_FRAME_WATCHDOG_TIMEOUT_MS;
    private boolean disableSoftwareFallbackWithoutDecoderError = true;
    private long activeBufferingStartedAtMs = 0L;
    private int slowMaxVideoBitrate = 800_000;
    private int mediumMaxVideoBitrate = 1_500_000;
    private int fastMaxVideoBitrate = 3_000_000;
    @Nullable
    private AppConfig lastAppliedUiConfigRef = null;
    private boolean nonCriticalStartupUnlocked = false;

    private boolean startupAfterConfigCompleted = false;

    private boolean playbackBootstrapCompleted = false;

    private boolean restoreOverlayStatePending = false;
    private boolean restoreOverlayVisible = false;

    private final Runnable unlockNonCriticalStartupRunnable = this::unlockNonCriticalStartupWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceClass = DeviceProfile.resolveDeviceClass(this);
        tvUi = deviceClass == DeviceProfile.DeviceClass.TV;
        mobileTouchUi = DeviceProfile.shouldUseTouchMobileUi(this);
        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        Log.i(TAG,
                "Device class=" + deviceClass + " tvUi=" + tvUi + " mobileTouchUi=" + mobileTouchUi
                        + " touchPrimary=" + DeviceProfile.isTouchPrimary(this)
                        + " swDp=" + smallestScreenWidthDp);
        performanceProfile = DeviceProfile.resolvePerformanceProfile(this);
        constrainedMemoryDevice = DeviceProfile.isConstrainedMemoryDevice(this);
        avoidSurfaceViewOutput = DeviceCompatibility.shouldAvoidSurfaceViewOutput();
        // TV builds are locked to landscape. Other devices follow the sensor or the user setting.
        if (tvUi) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setContentView(R.layout.activity_player);
        refreshDisplayMetricsCache();
        screenViewModel = new ViewModelProvider(this,
                AppGraph.get(this).playerScreenViewModelFactory(this, savedInstanceState, performanceProfile))
                .get(PlayerScreenViewModel.class);
        contentUpdatesSocket = new ContentUpdatesSocket();
        // Socket updates are moved to the UI thread and skipped if the view model is gone.
        contentUpdatesSocket.start(updatedSections -> runOnUiThread(() -> {
            if (screenViewModel != null) {
                screenViewModel.onContentUpdated(updatedSections);
            }
        }));
        browserGridFocusController = new GridFocusController(this);
        // Keeps the display awake while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyWindowMode();
        channelRepository = ChannelRepository.getInstance(getApplicationContext());
        subscriptionManager = SubscriptionManager.getInstance(getApplicationContext());
        analyticsManager = AnalyticsManager.getInstance(getApplicationContext());
        accessStatus = subscriptionManager.getLocalAccessOverride();
        deviceCommandSocket = new DeviceCommandSocket(subscriptionManager);
        // Device commands trigger an access refresh on the UI thread.
        deviceCommandSocket.start(() -> runOnUiThread(() -> {
            if (screenViewModel != null) {
                screenViewModel.refreshAccess(buildPlaybackContext());
            }
        }));
        // A device counts as weak if any one of these holds: a weak performance tier, constrained
        // memory, or hardware flagged by DeviceCompatibility.
        weakStreamingDevice = (performanceProfile != null && performanceProfile.isWeakTier())
                || constrainedMemoryDevice
                || DeviceCompatibility.isWeakStreamingHardwareDevice();
        legacyRemoteInputDevice = DeviceCompatibility.isLegacyRemoteInputDevice();
        bindViews();
        FlowCollectors.collectState(this, screenViewModel.getUiState(), this::renderScreenState);
        FlowCollectors.collectEvents(this, screenViewModel.getEffects(), this::handleScreenEffect);
        restoreUiState(savedInstanceState);
        applyPlayerMobileChromeLayout();
        setupTouchGestures();
        // Weak devices defer non-critical work until playback has settled.
        nonCriticalStartupUnlocked = !weakStreamingDevice;
        showLoading("Loading app configuration...");
        appConfigRepository = AppConfigRepository.getInstance(getApplicationContext());
        favoritesManager = FavoritesManager.getInstance(getApplicationContext());
        favoritesManager.initialize(null);
        playerPrefs = getSharedPreferences("ralnotia", MODE_PRIVATE);
        // Runs on the warmup executor so the main thread is not blocked during onCreate.
        getWarmupExecutor().execute(this::sanitizeLegacyStartupProfiles);
        adOverlayController = new AdOverlayController(this, adOverlayRoot, adTitleView, adTimerView, adWebViewHost);
        handler.post(trialTicker);
        // Delayed by one poll interval. onScreenStarted at the end of onCreate covers the initial
        // access check.
        handler.postDelayed(accessTicker, getAccessPollIntervalMs());
        scheduleNonCriticalStartupWork(false);
        syncBackendFavoritesSnapshot();
        handler.post(analyticsSnapshotTicker);
        readIntent();
        maybeWarnCleartextStream();
        screenViewModel.onScreenStarted(buildPlaybackContext());
    }

    /**
     * Runs at most once per startup attempt. The Retry button in the config-failure dialog clears
     * startupAfterConfigCompleted so this can run again.
     */
    private void continueStartupAfterAppConfig() {
        if (startupAfterConfigCompleted) {
            return;
        }
        startupAfterConfigCompleted = true;
        // Cleared so that continueAfterPlayerEntryAdReady, which is guarded by this flag, can
        // bootstrap playback again after a retried startup.
        playbackBootstrapCompleted = false;
        channelRepository.setCredentials(resolveChannelsUrl(), "");
        readIntent();
        maybeWarnCleartextStream();
        pollAccessState(() -> {
            // The access result can arrive after the activity is closing, so nothing continues
            // then. When tryShowPlayerEntryAd returns true, this callback does not continue the
            // startup.
            if (!isDestroyed() && !isFinishing() && !tryShowPlayerEntryAd()) {
                continueAfterPlayerEntryAd();
            }
        });
    }

    private void showAppConfigUnavailableDialog(Exception error) {
        // Falls back to a fixed reason when the error or its message is null.
        String reason = error != null && error.getMessage() != null
                ? error.getMessage()
                : "Remote app config unavailable";
        new AlertDialog.Builder(this)
                .setTitle("Config Load Failed")
                .setMessage("Failed to load app configuration from backend.\n\n" + reason)
                .setCancelable(false)
                .setPositiveButton("Retry", (dialog, which) -> {
                    // Clears the once-only guard so the next successful config load can restart
                    // the startup sequence.
                    startupAfterConfigCompleted = false;
                    if (screenViewModel != null) {
                        screenViewModel.onRetryStartup();
                    }
                })
                .setNegativeButton("Exit", (dialog, which) -> finish())
                .show();
    }

    private void continueAfterPlayerEntryAd() {
        if (!channelRepository.hasData()) {
            showLoading(resolveRemoteText("loading_text", "Loading channels..."));
            // The result may arrive on a worker thread, so handling is moved to the UI thread. It
            // is then dropped if the activity is closing.
            channelRepository.initialize((success, error) -> runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                // A reported success is only trusted when the repository actually holds data.
                // Otherwise the catalog error is shown.
                if (success && channelRepository.hasData()) {
                    continueAfterPlayerEntryAdReady();
                    return;
                }
                showError(resolveRemoteText("dialog.channelCatalogUnavailable.message",
                        "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043d\u0435 \u0441\u043c\u043e\u0433\u043b\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u043a\u0430\u043d\u0430\u043b\u043e\u0432 \u0438\u0437 GitHub."));
            }));
            return;
        }
        continueAfterPlayerEntryAdReady();
    }

    /**
     * Guarded so playback initialization happens once per startup, even if more than one path
     * reaches here. The current channel is resolved before the player is created.
     */
    private void continueAfterPlayerEntryAdReady() {
        if (playbackBootstrapCompleted) {
            return;
        }
        playbackBootstrapCompleted = true;
        resolveCurrentChannel();
        initializePlayer();
        updatePaywallUi();
        updateTrialUi();
        restoreOverlayStateIfNeeded();
        applyPlayerMobileChromeLayout();
    }

    private long getAnalyticsSyncIntervalMs() {
        if (weakStreamingDevice) {
            return 120_000L;
        }
        return 60_000L;
    }

    private boolean isNonCriticalStartupLocked() {
        return weakStreamingDevice && !nonCriticalStartupUnlocked;
    }

    /**
     * This only has an effect on weak devices that are still locked. Removing the callback before
     * posting keeps a single pending unlock, so a later call replaces the delay: 1.5 s when soon,
     * otherwise 12 s.
     */
    private void scheduleNonCriticalStartupWork(boolean soon) {
        if (weakStreamingDevice && !nonCriticalStartupUnlocked) {
            long delayMs = soon ? 1_500L : 12_000L;
            handler.removeCallbacks(unlockNonCriticalStartupRunnable);
            handler.postDelayed(unlockNonCriticalStartupRunnable, delayMs);
        }
    }

    /**
     * Repeated or late calls are ignored: after the first unlock, on non-weak devices, or once the
     * activity is finishing.
     */
    private void unlockNonCriticalStartupWork() {
        if (!weakStreamingDevice || nonCriticalStartupUnlocked || isFinishing() || isDestroyed()) {
            return;
        }
        nonCriticalStartupUnlocked = true;
        // The deferred logo is loaded once and then cleared, so a later unlock cannot reload it.
        if (!TextUtils.isEmpty(pendingPlayerLogoUrl)) {
            loadPlayerBrandLogo(pendingPlayerLogoUrl);
            pendingPlayerLogoUrl = null;
        }
        if (appConfigRepository != null) {
            appConfigRepository.refreshIfStale();
        }
        syncBackendFavoritesSnapshot();
        syncBackendAnalyticsSnapshot();
    }

    /**
     * Minimum gap between network profile re-applications. Weak devices get a longer gap, 5 s
     * instead of 2.5 s.
     */
    private long getNetworkProfileCooldownMs() {
        if (weakStreamingDevice) {
            return 5_000L;
        }
        return 2_500L;
    }

    /**
     * Resolves buffer sizes from the remote player config, then lets the stability and low-memory
     * profiles override them. A null player or null field falls back to the defaults
     * 15000/35000/2000/3000 ms, and to 0 ms for the back buffer. Example: a null player with no
     * profiles gives min 15000, max 35000. Low-memory alone gives min 10000, max 18000. Stability
     * alone gives min 18000, max 25000. Both give min 12000, max 20000.
     */
    static PlayerLoadControlSettings resolvePlayerLoadControlSettings(
            AppConfig.Player player, boolean stabilityProfile, boolean lowMemoryProfile) {
        Integer configuredMinBufferMs = player != null ? player.minBufferMs : null;
        Integer configuredMaxBufferMs = player != null ? player.maxBufferMs : null;
        Integer configuredBufferForPlaybackMs = player != null ? player.bufferForPlaybackMs : null;
        Integer configuredAfterRebufferMs = player != null ? player.bufferForPlaybackAfterRebufferMs : null;

        int minBufferMs = configuredMinBufferMs != null ? configuredMinBufferMs : 15_000;
        int maxBufferMs = configuredMaxBufferMs != null ? configuredMaxBufferMs : 35_000;
        int bufferForPlaybackMs = configuredBufferForPlaybackMs != null ? configuredBufferForPlaybackMs : 2_000;
        int bufferAfterRebufferMs = configuredAfterRebufferMs != null ? configuredAfterRebufferMs : 3_000;
        int backBufferMs = player != null && player.backBufferDurationMs != null
                ? player.backBufferDurationMs
                : 0;
        // 18000 ms is the cap used when only the low-memory profile applies. The stability plus
        // low-memory branch replaces it with 20000. Every other case replaces it with maxBufferMs.
        int cappedMaxBufferMs = 18_000;

        // The stability profile replaces the configured values as well as the defaults. Only the
        // back buffer keeps its configured value.
        if (stabilityProfile) {
            maxBufferMs = 25_000;
            bufferAfterRebufferMs = 6_000;
            minBufferMs = 18_000;
            bufferForPlaybackMs = 3_000;
        }
        // Low-memory profiles cap the maximum buffer; otherwise the configured maximum is used.
        if (stabilityProfile && lowMemoryProfile) {
            minBufferMs = 12_000;
            cappedMaxBufferMs = 20_000;
            bufferForPlaybackMs = 3_000;
            bufferAfterRebufferMs = 6_000;
        } else if (lowMemoryProfile) {
            minBufferMs = 10_000;
            bufferForPlaybackMs = 2_000;
            bufferAfterRebufferMs = 5_000;
        } else {
            cappedMaxBufferMs = maxBufferMs;
        }

        // Raising the minimum to at least both start thresholds, and then the maximum to at least
        // that minimum, keeps the settings ordered even for odd config values. For example, a
        // configured max of 5000 with the default min of 15000 yields max 15000.
        int resolvedMinBufferMs = Math.max(minBufferMs, Math.max(bufferForPlaybackMs, bufferAfterRebufferMs));
        int resolvedMaxBufferMs = Math.max(cappedMaxBufferMs, resolvedMinBufferMs);
        return new PlayerLoadControlSettings(
                resolvedMinBufferMs,
                resolvedMaxBufferMs,
                bufferForPlaybackMs,
                bufferAfterRebufferMs,
                backBufferMs);
    }
}
