package com.ralnotia.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "RalnoTia.PlayerActivity";
    /**
     * 6 hours = 21,600,000 ms between time-based cache prunes.
     */
    private static final long HTTP_CACHE_MIN_PRUNE_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * 96 MiB = 100,663,296 bytes; a larger cache directory is cleared regardless of age.
     */
    private static final long HTTP_CACHE_MAX_SIZE_BYTES = 96L * 1024L * 1024L;
    private static final String PLAYER_CHANNELS_URL_SUFFIX = "/api/v1/content/channels";

    private FrameLayout youtubeWebViewHost;

    private TextView trialChip;
    private ImageView playerBrandLogoView;
    private AdminPostBannerView adminPostBannerView;
    private TextView channelToast;
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    private List<CountryRowModel> availableCountries = Collections.emptyList();
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private PlayerBrowseUiState latestBrowseUiState = PlayerBrowseUiState.loading();
    private boolean overlaySearchNavigationActive = false;
    private boolean initialOverlayFocusPending = true;
    private int currentChannelIndex = -1;
    private View playerChannelOverlay;
    private TextView playerOverlayInstallationIdView;
    private TextView playerCountryOverlayTitle;
    private TextView playerCountryOverlayHint;
    private TextView playerChannelOverlayTitle;
    private TextView playerChannelOverlayHint;
    private EditText playerChannelSearchInput;
    private TextView playerChannelSearchStatus;
    private VerticalGridView playerChannelListView;

    private View loadingOverlay;
    private TextView loadingText;
    private View errorOverlay;
    private TextView errorTitleView;
    private TextView errorHintView;
    private View paywallOverlay;
    private View adOverlayRoot;
    private TextView adTitleView;
    private SharedPreferences playerPrefs;
    private SubscriptionManager.AccessStatus accessStatus;

    private AppConfigRepository appConfigRepository;
    private PlayerScreenViewModel screenViewModel;
    private CountryListAdapter browserCountryAdapter;
    private ChannelListAdapter browserChannelAdapter;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private BrowseDensityMode overlayDensityMode = BrowseDensityMode.TV;
    private boolean constrainedMemoryDevice = false;
    private boolean weakStreamingDevice = false;
    private OkHttpDataSource.Factory playbackDataSourceFactory;
    private static final long INITIAL_STREAM_RECOVERY_DELAY_MS = 800L;

    private OkHttpClient sharedHttpClient;
    private final Object youtubeHttpClientLock = new Object();
    private volatile OkHttpClient youtubeHttpClient;
    private OkHttpClient youtubePlaybackHttpClient;
    private OkHttpDataSource.Factory youtubePlaybackDataSourceFactory;

    private YoutubeWebViewController youtubeWebViewController;
    private final Object youtubePlaybackAdapterLock = new Object();
    private volatile YoutubePlaybackAdapter youtubePlaybackAdapter;

    private boolean tvUi = true;
    private boolean mobileTouchUi = false;
    private boolean restoreOverlayStatePending = false;

    /**
     * Null map or key, a missing value, or a blank value all yield fallback. Otherwise the trimmed
     * value is returned.
     */
    private String getStringOverride(Map<String, String> overrides, String key, String fallback) {
        if (overrides == null || key == null) {
            return fallback;
        }
        String value = overrides.get(key);
        if (value == null) {
            return fallback;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private String resolveRemoteText(String key, String fallback) {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        return RemoteUiHelper.resolveText(config, key, fallback);
    }

    private String resolveRemoteHint(String key, String fallback) {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        return RemoteUiHelper.resolveHint(config, key, fallback);
    }

    private void applyFeatureFlags(AppConfig config) {
        if (config == null || config.features == null) {
            return;
        }

        // The trial chip is hidden only when the installation-id flag is off and access status is
        // "active". This method never shows it again.
        if (trialChip != null
                && !Boolean.TRUE.equals(config.features.showInstallationId)
                && "active".equals(accessStatus != null ? accessStatus.status : "")) {
            trialChip.setVisibility(View.GONE);
        }

        if (playerOverlayInstallationIdView != null) {
            playerOverlayInstallationIdView.setVisibility(
                    Boolean.TRUE.equals(config.features.showInstallationId) ? View.VISIBLE : View.GONE);
        }

        if (playerChannelSearchInput != null) {
            playerChannelSearchInput.setVisibility(
                    Boolean.TRUE.equals(config.features.showSearch) ? View.VISIBLE : View.GONE);
        }
        // The search status is only ever hidden here, when search is disabled; it is never made
        // visible.
        if (playerChannelSearchStatus != null && !Boolean.TRUE.equals(config.features.showSearch)) {
            playerChannelSearchStatus.setVisibility(View.GONE);
        }

        if (adOverlayRoot != null && !Boolean.TRUE.equals(config.features.showAds)) {
            adOverlayRoot.setVisibility(View.GONE);
        }
    }

    private void applyRemoteUiElements(AppConfig config) {
        RemoteUiHelper.apply(trialChip, RemoteUiHelper.getElement(config, "trial_chip"));
        RemoteUiHelper.apply(playerCountryOverlayTitle, RemoteUiHelper.getElement(config, "player_country_overlay_title"));
        RemoteUiHelper.apply(playerCountryOverlayHint, RemoteUiHelper.getElement(config, "player_country_overlay_hint"));
        RemoteUiHelper.apply(playerChannelOverlayTitle, RemoteUiHelper.getElement(config, "player_channel_overlay_title"));
        RemoteUiHelper.apply(playerChannelOverlayHint, RemoteUiHelper.getElement(config, "player_channel_overlay_hint"));
        RemoteUiHelper.apply(playerChannelSearchInput, RemoteUiHelper.getElement(config, "player_channel_search_input"));
        RemoteUiHelper.apply(playerChannelSearchStatus, RemoteUiHelper.getElement(config, "player_channel_search_status"));
        RemoteUiHelper.apply(errorTitleView, RemoteUiHelper.getElement(config, "error.playerUnavailable.title"));
        RemoteUiHelper.apply(errorHintView, RemoteUiHelper.getElement(config, "error.playerUnavailable.hint"));
        RemoteUiHelper.apply(loadingText, RemoteUiHelper.getElement(config, "loading_text"));
        RemoteUiHelper.apply(adTitleView, RemoteUiHelper.getElement(config, "ad_title"));
        if (playerChannelSearchInput != null) {
            // Falls back to the hint already set on the view, or "" if none.
            playerChannelSearchInput.setHint(
                    resolveRemoteHint(
                            "player_channel_search_input",
                            playerChannelSearchInput.getHint() != null ? playerChannelSearchInput.getHint().toString() : ""));
        }
    }

    /**
     * Precedence: remote config channelsUrl used verbatim, then the cached bootstrap base plus the
     * suffix, then the built-in base. Returns "" only if all three are empty.
     */
    private String resolveChannelsUrl() {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        if (config != null
                && config.dataSources != null
                && !TextUtils.isEmpty(config.dataSources.channelsUrl)) {
            return config.dataSources.channelsUrl;
        }
        BackendBootstrapResolver.Snapshot bootstrapSnapshot = BackendBootstrapResolver.getCachedSnapshot();
        if (bootstrapSnapshot != null && !TextUtils.isEmpty(bootstrapSnapshot.backendBaseUrl)) {
            return bootstrapSnapshot.backendBaseUrl + PLAYER_CHANNELS_URL_SUFFIX;
        }
        String fallbackBackendBaseUrl = normalizeBackendBaseUrl("https://backend.example/api/v1");
        return !TextUtils.isEmpty(fallbackBackendBaseUrl)
                ? fallbackBackendBaseUrl + PLAYER_CHANNELS_URL_SUFFIX
                : "";
    }

    private String normalizeBackendBaseUrl(String rawUrl) {
        String normalized = rawUrl == null ? "" : rawUrl.trim();
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.endsWith("/api/v1") || normalized.endsWith("/api/v2")) {
            return normalized.substring(0, normalized.lastIndexOf("/api/"));
        }
        return normalized;
    }

    /**
     * Double-checked lazy init. The volatile field is read once into a local so the fast path
     * takes no lock. The lock ensures only one adapter is ever built while the field is null.
     * After closeOwnedHttpClients nulls the field, the next call builds a fresh adapter.
     */
    private YoutubePlaybackAdapter getYoutubePlaybackAdapter() {
        YoutubePlaybackAdapter existing = youtubePlaybackAdapter;
        if (existing != null) {
            return existing;
        }
        synchronized (youtubePlaybackAdapterLock) {
            if (youtubePlaybackAdapter == null) {
                youtubePlaybackAdapter = new YoutubePlaybackAdapter(getYoutubeHttpClient());
            }
            return youtubePlaybackAdapter;
        }
    }

    /**
     * Created once and reused until releaseYoutubeWebView nulls it.
     */
    private YoutubeWebViewController getYoutubeWebViewController() {
        if (youtubeWebViewController != null) {
            return youtubeWebViewController;
        }

        youtubeWebViewController = new YoutubeWebViewController(
                new YoutubeWebViewController.Host() {
                    @Override
                    public Activity getActivity() {
                        return PlayerActivity.this;
                    }

                    @Override
                    public OkHttpClient getYoutubeHttpClient() {
                        return PlayerActivity.this.getYoutubeHttpClient();
                    }

                    @Override
                    public void onYoutubePlayerReady() {
                        PlayerActivity.this.acknowledgePlaybackStarted("youtube-ready");
                        PlayerActivity.this.hideLoading();
                        hideError();
                    }

                    @Override
                    public void onYoutubePlayerStateChanged(int state) {
                        // Only states 1 and 3 count as playback started; every other state is
                        // ignored.
                        if (state != 1 && state != 3) {
                            return;
                        }
                        PlayerActivity.this.acknowledgePlaybackStarted("youtube-state-" + state);
                        PlayerActivity.this.hideLoading();
                        hideError();
                    }

                    @Override
                    public void hidePlayerVideoOutput() {
                        PlayerActivity.this.hidePlayerVideoOutput();
                    }

                    @Override
                    public void showPlayerVideoOutput() {
                        PlayerActivity.this.showPlayerVideoOutput();
                    }

                    @Override
                    public void bringPlayerOverlaysToFront() {
                        PlayerActivity.this.bringPlayerOverlaysToFront();
                    }

                    @Override
                    public void scheduleLoading(String message, long delayMs) {
                        PlayerActivity.this.scheduleLoading(message, delayMs);
                    }

                    @Override
                    public void hideError() {
                        PlayerActivity.this.hideError();
                    }

                    @Override
                    public void showError(String message) {
                        PlayerActivity.this.showError(message);
                    }
                },
                youtubeWebViewHost,
                INITIAL_STREAM_RECOVERY_DELAY_MS);
        return youtubeWebViewController;
    }

    private void hideYoutubePlayer() {
        if (youtubeWebViewController == null) {
            return;
        }
        // On weak or low-memory devices the WebView is released outright rather than hidden. The
        // native video output then has to be shown again and the overlays restacked above it.
        if (weakStreamingDevice || constrainedMemoryDevice) {
            releaseYoutubeWebView();
            showPlayerVideoOutput();
            bringPlayerOverlaysToFront();
            return;
        }
        youtubeWebViewController.hide();
    }

    private void releaseYoutubeWebView() {
        if (youtubeWebViewController == null) {
            return;
        }
        youtubeWebViewController.release();
        youtubeWebViewController = null;
    }

    /**
     * Shuts down every client this activity owns. The shared and YouTube playback clients are
     * nulled without a lock, while the lazily built YouTube client and adapter are nulled under
     * their own locks. Both data source factories are dropped with them.
     */
    private void closeOwnedHttpClients() {
        closeHttpClient(sharedHttpClient);
        sharedHttpClient = null;
        closeHttpClient(youtubePlaybackHttpClient);
        youtubePlaybackHttpClient = null;
        synchronized (youtubeHttpClientLock) {
            closeHttpClient(youtubeHttpClient);
            youtubeHttpClient = null;
        }
        // The adapter is released and nulled under the same lock that getYoutubePlaybackAdapter
        // uses to create it.
        synchronized (youtubePlaybackAdapterLock) {
            if (youtubePlaybackAdapter != null) {
                youtubePlaybackAdapter.release();
            }
            youtubePlaybackAdapter = null;
        }
        playbackDataSourceFactory = null;
        youtubePlaybackDataSourceFactory = null;
    }

    /**
     * Only the client's cache is closed here. Any exception is swallowed so the remaining clients
     * in closeOwnedHttpClients are still processed.
     */
    private void closeHttpClient(OkHttpClient client) {
        if (client == null) {
            return;
        }
        try {
            Cache cache = client.cache();
            if (cache != null) {
                cache.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void clearDirectoryContents(File directory) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    // Clears the cache when the last prune is older than the interval or the cache grew past the size limit.
    private void maybePruneUltraLowHttpCache(File cacheDirectory) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.maybePruneUltraLowHttpCache");
        if (!cacheDirectory.exists() || !cacheDirectory.isDirectory()) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        // Kept in SharedPreferences, so the interval spans app restarts.
        long lastPruneAt = playerPrefs != null ? playerPrefs.getLong("player.http_cache.last_prune_at", 0L) : 0L;
        long totalBytes = computeDirectorySize(cacheDirectory);
        // A missing timestamp (0) forces a prune. If the clock moved backwards, the difference is
        // negative, so only the size check can trigger.
        boolean ttlExpired = lastPruneAt <= 0L || nowMs - lastPruneAt >= HTTP_CACHE_MIN_PRUNE_INTERVAL_MS;
        boolean oversized = totalBytes > HTTP_CACHE_MAX_SIZE_BYTES;

        if (!ttlExpired && !oversized) {
            return;
        }

        // The prune time is recorded only after the directory was cleared. The check is skipped
        // entirely when the directory does not exist.
        clearDirectoryContents(cacheDirectory);
        if (playerPrefs != null) {
            playerPrefs.edit().putLong("player.http_cache.last_prune_at", nowMs).apply();
        }
        Log.d(TAG, "Pruned ultra-low HTTP cache sizeBytes=" + totalBytes
                + " ttlExpired=" + ttlExpired
                + " oversized=" + oversized);
    }

    private long computeDirectorySize(File directory) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.computeDirectorySize");
        long total = 0L;
        File[] children = directory.listFiles();
        if (children == null || children.length == 0) {
            return total;
        }
        for (File child : children) {
            if (child == null || !child.exists()) {
                continue;
            }
            // Subdirectories are summed recursively, and file lengths are clamped to zero or more.
            total += child.isDirectory() ? computeDirectorySize(child) : Math.max(0L, child.length());
        }
        return total;
    }

    private void deleteRecursively(File target) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.deleteRecursively");
        if (target == null || !target.exists()) {
            return;
        }
        // Children go first because File.delete fails on a non-empty directory. A failed delete is
        // only logged and does not stop the walk.
        if (target.isDirectory()) {
            File[] child = target.listFiles();
            if (child != null) {
                for (File entry : child) {
                    deleteRecursively(entry);
                }
            }
        }
        if (!target.delete()) {
            Log.d(TAG, "Could not delete cache entry: " + target.getAbsolutePath());
        }
    }

    /**
     * Each bringToFront moves its view to the top, so call order sets the final stacking. The ad
     * overlay ends up topmost, then paywall, error, loading and channel overlay, down to the brand
     * logo.
     */
    private void bringPlayerOverlaysToFront() {
        if (playerBrandLogoView != null) {
            playerBrandLogoView.bringToFront();
        }
        if (trialChip != null) {
            trialChip.bringToFront();
        }
        if (adminPostBannerView != null) {
            adminPostBannerView.bringToFront();
        }
        if (channelToast != null) {
            channelToast.bringToFront();
        }
        if (playerChannelOverlay != null) {
            playerChannelOverlay.bringToFront();
        }
        if (loadingOverlay != null) {
            loadingOverlay.bringToFront();
        }
        if (errorOverlay != null) {
            errorOverlay.bringToFront();
        }
        if (paywallOverlay != null) {
            paywallOverlay.bringToFront();
        }
        if (adOverlayRoot != null) {
            adOverlayRoot.bringToFront();
        }
    }

    /**
     * Groups playback error codes into three user messages: stream unavailable, decoder failure
     * and weak connection.
     */
    private String formatPlaybackError(PlaybackException error) {
        int errorCode = error.errorCode;
        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) {
            return "Այս ալիքի հոսքը հիմա հասանելի չէ։";
        }
        if (errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return "Սարքը չկարողացավ ճիշտ բացել տեսանյութը։";
        }
        if (errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "Կապը թույլ է։ Ալիքը նորից փորձեք միացնել։";
        }
        // Falls back to the raw exception message unless it is blank or the generic "Source error"
        // (case-insensitive).
        if (!TextUtils.isEmpty(error.getMessage()) && !"Source error".equalsIgnoreCase(error.getMessage().trim())) {
            return "Նվագարկման սխալ․ " + error.getMessage().trim();
        }
        return "Չհաջողվեց նվագարկել այս ալիքը։ Կրկնեք փորձը։";
    }

    /**
     * On touch UIs a pending overlay restore replaces the refresh for this call.
     */
    private void resolveCurrentChannel() {
        syncPlayerBrowseState();
        if (mobileTouchUi) {
            if (restoreOverlayStatePending) {
                restoreOverlayStateIfNeeded();
                return;
            }
        }
        refreshBrowserOverlay();
    }

    private void syncBrowserSelectionToCurrentChannel() {
        if (screenViewModel == null) {
            return;
        }
        syncPlayerBrowseState();
    }

    /**
     * Returns the first matching index. Returns -1 for an empty list, an empty code or no match.
     */
    private int findCountryIndex(String countryCode) {
        if (availableCountries.isEmpty() || TextUtils.isEmpty(countryCode)) {
            return -1;
        }
        for (int i = 0; i < availableCountries.size(); i++) {
            CountryRowModel country = availableCountries.get(i);
            if (country != null && TextUtils.equals(countryCode, country.getCode())) {
                return i;
            }
        }
        return -1;
    }

    private void refreshBrowserOverlay() {
        syncPlayerBrowseState();
    }

    private void refreshBrowserOverlayChromeOnly() {
        if (screenViewModel == null) {
            return;
        }
        screenViewModel.onOverlayChromeChanged(
                compactChannelOverlay,
                browserCountriesFocused,
                overlayBrowseStep,
                resolveOverlayDensityMode());
    }

    private void renderBrowserOverlayState(PlayerBrowseUiState state) {
        // Ignores null state and any state arriving while the activity is finishing or destroyed.
        if (state == null || isDestroyed() || isFinishing()) {
            return;
        }

        // Timing is taken only on TV, where it is logged. dispatchMs covers adapter submission,
        // not layout.
        long renderStartNs = tvUi ? System.nanoTime() : 0L;

        // State is stored even while the overlay is hidden, so the next time it opens it has
        // current lists and indexes. Only adapter submission is skipped.
        latestBrowseUiState = state;
        availableCountries = state.getCountries();
        browserChannels = state.getChannels();
        countryChannels = state.getPlaybackChannels();
        browserCountryIndex = state.getBrowserCountryIndex();
        browserChannelIndex = state.getBrowserChannelIndex();
        currentChannelIndex = state.getCurrentChannelIndex();
        overlayDensityMode = state.getDensityMode();

        if (!isChannelOverlayVisible()) {
            return;
        }

        applyOverlayListPerformanceConfig();

        if (browserCountryAdapter != null) {
            browserCountryAdapter.setDensityMode(overlayDensityMode);
            browserCountryAdapter.submit(availableCountries, state.getCountriesVersion(), browserCountryIndex);
        }
        if (browserChannelAdapter != null) {
            browserChannelAdapter.setDensityMode(overlayDensityMode);
            browserChannelAdapter.submit(browserChannels, state.getChannelsVersion(), browserChannelIndex);
        }
        if (tvUi) {
            long dispatchMs = (System.nanoTime() - renderStartNs) / 1_000_000L;
            Log.d(TAG, "TV player overlay submit countries=" + availableCountries.size()
                    + " channels=" + browserChannels.size()
                    + " cVer=" + state.getCountriesVersion()
                    + " chVer=" + state.getChannelsVersion()
                    + " dispatchMs=" + dispatchMs);
        }
        if (playerChannelListView != null) {
            playerChannelListView.setVisibility(state.isChannelListEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        updateChannelSearchStatus(state.getSearchState());
        syncSearchInputText();
        updatePlayerJankStateLabel();
        updateBrowserOverlayChrome();
        // Initial focus is applied once on non-touch UIs. It waits until the skeleton is gone and
        // search is not in use, and it is posted so it runs after this render returns.
        if (!mobileTouchUi
                && initialOverlayFocusPending
                && !state.getShowSkeleton()
                && !overlaySearchNavigationActive
                && !isSearchInputFocused()) {
            initialOverlayFocusPending = false;
            playerChannelOverlay.post(this::syncBrowserFocus);
        }
    }

}
