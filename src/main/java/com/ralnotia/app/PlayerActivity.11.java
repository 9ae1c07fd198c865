package com.ralnotia.app;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class PlayerActivity extends AppCompatActivity {

    // UI state

    private View loadingOverlay;
    private TextView loadingTitle;
    private TextView loadingText;
    private Button loadingCancelButton;
    private LinearLayout playerBrowserShell;
    private View playerChannelPanel;
    private View playerCountryPanel;
    private TextView playerChannelOverlayTitle;
    private TextView playerChannelOverlayHint;
    private TextView playerCountryOverlayHint;
    private VerticalGridView playerCountryListView;
    private VerticalGridView playerChannelListView;

    // Feature helpers

    private AppConfigRepository appConfigRepository;
    private ExoPlayer exoPlayer;
    @Nullable
    private AdOverlayController adOverlayController;

    private FavoritesManager favoritesManager;

    // Run-time state

    private SubscriptionManager.AccessStatus accessStatus;
    /**
     * Starts as an empty list, so index and emptiness checks work before any data arrives.
     */
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private PlayerBrowseUiState latestBrowseUiState = PlayerBrowseUiState.loading();
    /**
     * False until the first snapshot, which keeps the render fast path off until then.
     */
    private boolean lastScreenRenderKeyInitialized;
    @Nullable
    private String lastScreenConfigHash = "";
    @Nullable
    private String lastScreenAccessStatus = "";
    @Nullable
    private String lastScreenAccessReason = "";
    @Nullable
    private String lastScreenAdminPostText = "";
    @Nullable
    private String lastScreenAdminPostUrl = "";
    @Nullable
    private String lastScreenAdminPostButtonLabel = "";
    private boolean overlaySearchNavigationActive;
    @Nullable
    private PlayerScreenViewModel screenViewModel;
    private GridFocusController browserGridFocusController;
    private int browserCountryIndex;
    private int browserChannelIndex;
    private boolean browserCountriesFocused;
    private boolean compactChannelOverlay;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private BrowseDensityMode overlayDensityMode = BrowseDensityMode.TV;
    @Nullable
    private BrowseDensityMode lastAppliedCompactOverlayDensityMode;
    /**
     * Starts dirty, so the first layout pass applies the density.
     */
    private boolean compactOverlayDensityDirty = true;
    @Nullable
    private BrowserOverlayLayoutCache browserOverlayLayoutCache = null;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean firstFrameRenderedForCurrentItem;
    @Nullable
    private OperationStage activeLoadingOperationStage;
    /**
     * Starts dirty, so the first non-forced sync still sends a context.
     */
    private boolean browserOverlayStateDirty = true;
    /**
     * Kept as a single instance, so removeCallbacks can find and cancel a pending post.
     */
    private final Runnable delayedAnalyticsSnapshotRunnable = this::syncBackendAnalyticsSnapshot;
    private boolean tvUi = true;
    private boolean mobileTouchUi = false;

    private void renderScreenState(@Nullable PlayerScreenUiState state) {
        if (state == null || isDestroyed() || isFinishing()) {
            return;
        }
        if (shouldShortCircuitRenderForSuppressedEntryAd(state)) {
            renderBlockingOperation(
                    state.getBlockingOperation(),
                    state.isLoading(),
                    state.getLoadingMessage());
            // The key is recorded even on the fast path, so the next comparison is made against
            // the latest state.
            snapshotLastScreenRenderKey(state);
            return;
        }
        // The config is applied before the access status, and the paywall is refreshed after each,
        // so it reflects both.
        AppConfigSnapshot appConfigSnapshot = state.getAppConfigSnapshot();
        if (appConfigSnapshot != null) {
            AppConfig currentConfig = appConfigSnapshot.readOnlyConfig();
            applyRemoteConfigToUiIfNeeded(currentConfig);
            updatePaywallUi();
            if (currentConfig != null) {
                AdManager.getInstance(getApplicationContext()).updateConfig(currentConfig.ads);
            }
        }
        if (state.getAccessState() != null && state.getAccessState().accessStatus != null) {
            accessStatus = state.getAccessState().accessStatus;
            updateTrialUi();
            updatePaywallUi();
        }
        renderBrowserOverlayState(state.getBrowse());
        updateAdminPostBanner(state.getAdminPostText(), state.getAdminPostUrl(), state.getAdminPostButtonLabel());
        renderBlockingOperation(
                state.getBlockingOperation(),
                state.isLoading(),
                state.getLoadingMessage());
        // The snapshot is taken last, so it only records a state that has been fully drawn.
        snapshotLastScreenRenderKey(state);
    }

    private void handleScreenEffect(@Nullable PlayerScreenEffect effect) {
        if (effect == null || isDestroyed() || isFinishing()) {
            return;
        }
        if (effect instanceof PlayerScreenEffect.AwaitEntryAd) {
            // When no entry ad can be shown, playback continues at once and the view model is told
            // the ad finished. Without a view model, nothing happens here.
            if (!tryShowPlayerEntryAd() && screenViewModel != null) {
                continueAfterPlayerEntryAdReady();
                screenViewModel.onPlayerEntryAdFinished();
            }
            return;
        }
        if (effect instanceof PlayerScreenEffect.ReadyForPlayback) {
            continueAfterPlayerEntryAdReady();
            return;
        }
        if (effect instanceof PlayerScreenEffect.ExitScreen) {
            finish();
            return;
        }
        if (effect instanceof PlayerScreenEffect.ShowError) {
            PlayerScreenEffect.ShowError errorEffect = (PlayerScreenEffect.ShowError) effect;
            showError(errorEffect.getMessage());
            return;
        }
        if (effect instanceof PlayerScreenEffect.ShowAppConfigUnavailableDialog) {
            PlayerScreenEffect.ShowAppConfigUnavailableDialog dialogEffect =
                    (PlayerScreenEffect.ShowAppConfigUnavailableDialog) effect;
            showAppConfigUnavailableDialog(new Exception(dialogEffect.getMessage()));
        }
    }

    private void renderBlockingOperation(
            @Nullable CancellableOperationUiState blockingOperation,
            boolean isLoading,
            @Nullable String loadingMessage) {
        if (blockingOperation != null
                && blockingOperation.getVisible()
                && shouldSuppressBlockingOperation(blockingOperation.getStage(), hasPlaybackActuallyStarted())) {
            // Playback already running means the entry-ad stage is stale. Acknowledging it closes
            // any ad overlay and informs the view model.
            if (hasPlaybackActuallyStarted()) {
                Log.d("RalnoTia.PlayerActivity", "Overlay: suppressing stale PLAYER_ENTRY_AD after playback start");
                acknowledgePlaybackStarted("entry-ad-blocking-state");
            } else {
                Log.d("RalnoTia.PlayerActivity", "Overlay: suppressing PLAYER_ENTRY_AD blocking overlay");
            }
            hideLoading();
            return;
        }
        if (blockingOperation != null && blockingOperation.getVisible()) {
            // Visibility is read before and after the update, so the mobile chrome is re-laid out
            // only when the overlay actually appears or disappears.
            boolean wasVisible = loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE;
            activeLoadingOperationStage = blockingOperation.getStage();
            scheduleLoading(blockingOperation.getMessage(), 0L);
            if (loadingTitle != null) {
                loadingTitle.setText(blockingOperation.getTitle());
                loadingTitle.setVisibility(View.VISIBLE);
            }
            if (loadingText != null) {
                String message = blockingOperation.getMessage();
                if (TextUtils.isEmpty(message)) {
                    loadingText.setText("");
                    loadingText.setVisibility(View.GONE);
                } else {
                    loadingText.setText(message);
                    loadingText.setVisibility(View.VISIBLE);
                }
            }
            if (loadingCancelButton != null) {
                loadingCancelButton.setText(blockingOperation.getCancelLabel());
                loadingCancelButton.setVisibility(blockingOperation.getCancelEnabled() ? View.VISIBLE : View.GONE);
                loadingCancelButton.setEnabled(blockingOperation.getCancelEnabled());
            }
            boolean isVisible = loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE;
            if (wasVisible != isVisible) {
                applyPlayerMobileChromeLayout();
            }
            updatePlayerJankStateLabel();
            return;
        }
        // With no blocking operation, the stage is cleared so later loading calls are not tied to
        // an old operation.
        activeLoadingOperationStage = null;
        if (isLoading) {
            showLoading(loadingMessage);
        } else {
            hideLoading();
        }
    }

    /**
     * True once the first frame is rendered or the player reports STATE_READY. STATE_READY means
     * the player is able to play, which may come before a frame is shown.
     */
    private boolean hasPlaybackActuallyStarted() {
        if (firstFrameRenderedForCurrentItem) {
            return true;
        }
        return exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Returns true for the PLAYER_ENTRY_AD stage alone, whatever playbackStarted is, so the
     * entry-ad stage is never drawn as a blocking overlay. It is static so the rule can be checked
     * without an activity.
     */
    static boolean shouldSuppressBlockingOperation(@Nullable OperationStage stage, boolean playbackStarted) {
        return stage == OperationStage.PLAYER_ENTRY_AD;
    }

    /**
     * Deduplicates only a request identical to the one showing: the overlay is visible, the delay
     * is the same, and the message is equal, with two nulls counting as equal. Example: visible,
     * "Loading", 0 against "Loading", 0 gives true. The same messages with delays 0 and 500 give
     * false.
     */
    static boolean shouldDeduplicateLoadingRequest(
            boolean overlayVisible,
            @Nullable String requestedMessage,
            long delayMs,
            @Nullable String activeMessage,
            long activeDelayMs) {
        if (!overlayVisible) {
            return false;
        }
        if (delayMs != activeDelayMs) {
            return false;
        }
        if (requestedMessage != null && requestedMessage.equals(activeMessage)) {
            return true;
        }
        return requestedMessage == null && activeMessage == null;
    }

    private void acknowledgePlaybackStarted(@Nullable String reason) {
        Log.d("RalnoTia.PlayerActivity", "Playback start acknowledged via " + reason);
        if (screenViewModel != null) {
            screenViewModel.onPlaybackStarted();
        }
        if (adOverlayController != null && adOverlayController.isVisible()) {
            Log.d("RalnoTia.PlayerActivity", "Ads: closing player_entry because playback started via " + reason);
            adOverlayController.close("playback-started:" + reason);
        }
    }

    private void updateBrowserOverlayChrome() {
        if (latestBrowseUiState == null) {
            return;
        }
        if (playerChannelOverlayTitle != null) {
            playerChannelOverlayTitle.setText(latestBrowseUiState.getOverlayTitle());
        }
        if (playerChannelOverlayHint != null) {
            playerChannelOverlayHint.setText(latestBrowseUiState.getOverlayHint());
        }
        if (playerCountryOverlayHint != null) {
            playerCountryOverlayHint.setText(latestBrowseUiState.getCountryHint());
        }
        updateBrowserPanelState();
        if (isChannelOverlayVisible()) {
            // The country list is always scrolled to its index. The channel list is scrolled only
            // when it has rows.
            browserGridFocusController.ensureVisible(playerCountryListView, browserCountryIndex);
            if (!browserChannels.isEmpty()) {
                browserGridFocusController.ensureVisible(playerChannelListView, browserChannelIndex);
            }
            // Focus is not moved during search navigation or while skeletons show, so focus is not
            // pulled away from the search field or onto placeholder rows.
            if (!overlaySearchNavigationActive && !latestBrowseUiState.getShowSkeleton()) {
                syncBrowserFocus();
            }
        }
    }

    private void showFavoriteDialogForBrowserChannel() {
        if (favoritesManager == null || browserChannels == null || browserChannels.isEmpty()) {
            return;
        }
        // The index is clamped into the list. Example: size 5 with index 7 gives 4, and index -1
        // gives 0.
        int focusedIndex = Math.max(0, Math.min(browserChannelIndex, browserChannels.size() - 1));
        ChannelRowModel channel = browserChannels.get(focusedIndex);
        if (channel == null || channel.isPlaceholder()) {
            return;
        }

        AppConfig currentConfig = appConfigRepository == null ? null : appConfigRepository.getConfig();
        Map<String, String> strings = currentConfig == null ? null : currentConfig.strings;
        String uid = channel.getIdentityKey();
        // The favourite state is captured when the dialog is built. The positive button acts on
        // this value even if it changes while the dialog is open.
        boolean isFavorite = favoritesManager.isFavorite(uid);
        String channelName = channel.getDisplayName() != null ? channel.getDisplayName() : "";

        String title = isFavorite
                ? getStringOverride(strings, "favoritesDialogRemoveTitle", "Հեռացնե՞լ ընտրվածներից")
                : getStringOverride(strings, "favoritesDialogAddTitle", "Ավելացնե՞լ ընտրվածներին");
        String yes = getStringOverride(strings, "favoritesDialogYes", "Այո");
        String no = getStringOverride(strings, "favoritesDialogNo", "Ոչ");

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RalnoTiaDialogTheme)
                .setTitle(title)
                .setMessage(channelName)
                .setPositiveButton(yes, (dlg, which) -> {
                    if (screenViewModel != null) {
                        if (isFavorite) {
                            screenViewModel.removeFavorite(uid);
                        } else {
                            screenViewModel.addFavorite(uid);
                        }
                    }
                })
                .setNegativeButton(no, null)
                .setCancelable(true)
                .create();

        // The positive button takes focus when shown, so D-pad users land on the confirming
        // action. Any failure here leaves the default focus.
        dialog.setOnShowListener(dlg -> {
            try {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                }
            } catch (Exception ignored) {
            }
        });
        dialog.show();
    }

    /**
     * Warm-up and resolver work share one asset IO executor, so their tasks compete for the same
     * threads.
     */
    private ExecutorService getWarmupExecutor() {
        return AppTaskSchedulers.assetIoExecutor();
    }

    private ExecutorService getYoutubeResolverExecutor() {
        return AppTaskSchedulers.assetIoExecutor();
    }

    private void syncPlayerBrowseState() {
        if (screenViewModel == null) {
            return;
        }
        // The playback context is always pushed before the chrome, so the view model sees the
        // current context when the chrome change arrives.
        syncPlayerBrowsePlaybackContext(true);
        screenViewModel.onOverlayChromeChanged(
                compactChannelOverlay,
                browserCountriesFocused,
                overlayBrowseStep,
                resolveOverlayDensityMode()
                );
    }

    /**
     * Without force, the context is sent only when marked dirty. The flag is cleared after
     * sending.
     */
    private void syncPlayerBrowsePlaybackContext(boolean force) {
        if (screenViewModel == null || (!force && !browserOverlayStateDirty)) {
            return;
        }
        screenViewModel.onPlaybackContextChanged(buildPlaybackContext());
        browserOverlayStateDirty = false;
    }

    private void markBrowserOverlayStateDirty() {
        browserOverlayStateDirty = true;
    }

    private void scheduleAnalyticsSnapshotSync(long delayMs) {
        // Any pending run is removed first, so at most one snapshot sync is queued and each call
        // restarts the delay.
        handler.removeCallbacks(delayedAnalyticsSnapshotRunnable);
        // A zero or negative delay still posts, so the sync runs on a later main-loop turn rather
        // than inline.
        if (delayMs <= 0L) {
            handler.post(delayedAnalyticsSnapshotRunnable);
            return;
        }
        handler.postDelayed(delayedAnalyticsSnapshotRunnable, delayMs);
    }

    /**
     * Fast path for a state whose only visible blocking operation is the suppressed entry ad. It
     * returns true only when nothing else that renderScreenState draws has changed since the last
     * snapshot, so the full render can be skipped. It is always false before the first snapshot,
     * so the first state always renders in full.
     */
    private boolean shouldShortCircuitRenderForSuppressedEntryAd(@Nullable PlayerScreenUiState state) {
        if (!lastScreenRenderKeyInitialized || state == null) {
            return false;
        }
        CancellableOperationUiState blockingOperation = state.getBlockingOperation();
        if (blockingOperation == null
                || !blockingOperation.getVisible()
                || blockingOperation.getStage() != OperationStage.PLAYER_ENTRY_AD
                || !shouldSuppressBlockingOperation(blockingOperation.getStage(), hasPlaybackActuallyStarted())) {
            return false;
        }
        AppConfigSnapshot appConfigSnapshot = state.getAppConfigSnapshot();
        String configHash = appConfigSnapshot == null ? "" : safeString(appConfigSnapshot.configHash);
        if (!TextUtils.equals(lastScreenConfigHash, configHash)) {
            return false;
        }
        SubscriptionManager.AccessStatus accessStatus =
                state.getAccessState() == null ? null : state.getAccessState().accessStatus;
        String status = accessStatus == null ? "" : safeString(accessStatus.status);
        String reason = accessStatus == null ? "" : safeString(accessStatus.reason);
        if (!TextUtils.equals(lastScreenAccessStatus, status)
                || !TextUtils.equals(lastScreenAccessReason, reason)) {
            return false;
        }
        if (!TextUtils.equals(lastScreenAdminPostText, safeString(state.getAdminPostText()))
                || !TextUtils.equals(lastScreenAdminPostUrl, safeString(state.getAdminPostUrl()))
                || !TextUtils.equals(lastScreenAdminPostButtonLabel, safeString(state.getAdminPostButtonLabel()))) {
            return false;
        }
        // The browse part is compared with latestBrowseUiState rather than a stored key, so it
        // depends on that field holding the last rendered browse state.
        return isSameBrowseRenderKey(latestBrowseUiState, state.getBrowse());
    }

    private void snapshotLastScreenRenderKey(@Nullable PlayerScreenUiState state) {
        if (state == null) {
            return;
        }
        AppConfigSnapshot appConfigSnapshot = state.getAppConfigSnapshot();
        lastScreenConfigHash = appConfigSnapshot == null ? "" : safeString(appConfigSnapshot.configHash);
        SubscriptionManager.AccessStatus accessStatus =
                state.getAccessState() == null ? null : state.getAccessState().accessStatus;
        lastScreenAccessStatus = accessStatus == null ? "" : safeString(accessStatus.status);
        lastScreenAccessReason = accessStatus == null ? "" : safeString(accessStatus.reason);
        lastScreenAdminPostText = safeString(state.getAdminPostText());
        lastScreenAdminPostUrl = safeString(state.getAdminPostUrl());
        lastScreenAdminPostButtonLabel = safeString(state.getAdminPostButtonLabel());
        lastScreenRenderKeyInitialized = true;
    }

    /**
     * Any PlayerBrowseUiState field that affects what is drawn must be compared here. A field left
     * out would let a change to it be skipped by the fast path. Lists are compared through their
     * version counters, not element by element.
     */
    private static boolean isSameBrowseRenderKey(
            @Nullable PlayerBrowseUiState oldState,
            @Nullable PlayerBrowseUiState newState
    ) {
        // The same reference, including both null, counts as unchanged. Exactly one null counts as
        // changed.
        if (oldState == newState) {
            return true;
        }
        if (oldState == null || newState == null) {
            return false;
        }
        return oldState.getCountriesVersion() == newState.getCountriesVersion()
                && oldState.getChannelsVersion() == newState.getChannelsVersion()
                && oldState.getBrowserCountryIndex() == newState.getBrowserCountryIndex()
                && oldState.getBrowserChannelIndex() == newState.getBrowserChannelIndex()
                && oldState.getCurrentChannelIndex() == newState.getCurrentChannelIndex()
                && oldState.getDensityMode() == newState.getDensityMode()
                && oldState.getOverlayStep() == newState.getOverlayStep()
                && oldState.isChannelListEmpty() == newState.isChannelListEmpty()
                && oldState.getSearchState() == newState.getSearchState()
                && TextUtils.equals(oldState.getSearchDraft(), newState.getSearchDraft())
                && TextUtils.equals(oldState.getAppliedQuery(), newState.getAppliedQuery())
                && TextUtils.equals(oldState.getOverlayTitle(), newState.getOverlayTitle())
                && TextUtils.equals(oldState.getOverlayHint(), newState.getOverlayHint())
                && TextUtils.equals(oldState.getCountryHint(), newState.getCountryHint())
                && TextUtils.equals(oldState.getSelectedCountryCode(), newState.getSelectedCountryCode())
                && oldState.getGlobalSearchActive() == newState.getGlobalSearchActive()
                && oldState.getShowSkeleton() == newState.getShowSkeleton()
                && oldState.isInitialContentReady() == newState.isInitialContentReady();
    }

    private void updateBrowserPanelState() {
        applyBrowserOverlayLayout();
        playerCountryPanel.setAlpha(1.0f);
        playerChannelPanel.setAlpha(1.0f);
    }

    private void applyBrowserOverlayLayout() {
        if (playerBrowserShell == null || playerCountryPanel == null || playerChannelPanel == null) {
            return;
        }
        FrameLayout.LayoutParams shellParams = (FrameLayout.LayoutParams) playerBrowserShell.getLayoutParams();
        LinearLayout.LayoutParams countryParams = (LinearLayout.LayoutParams) playerCountryPanel.getLayoutParams();
        LinearLayout.LayoutParams channelParams = (LinearLayout.LayoutParams) playerChannelPanel.getLayoutParams();
        overlayDensityMode = resolveOverlayDensityMode();
        BrowserOverlayLayoutCache layoutCache = getBrowserOverlayLayoutCache(overlayDensityMode);
        int sideMargin = layoutCache.sideMarginPx;
        int topMargin = layoutCache.topMarginPx;
        int bottomMargin = layoutCache.bottomMarginPx;
        int panelGap = layoutCache.panelGapPx;
        compactChannelOverlay = shouldUseCompactMobileOverlay(overlayDensityMode);

        // Compact density is reapplied only when marked dirty or when the density mode changed,
        // not on every layout pass.
        if (compactOverlayDensityDirty || lastAppliedCompactOverlayDensityMode != overlayDensityMode) {
            applyCompactOverlayDensity(overlayDensityMode);
            lastAppliedCompactOverlayDensityMode = overlayDensityMode;
            compactOverlayDensityDirty = false;
        }
        countryParams.width = layoutCache.countryPanelWidthPx;
        if (compactChannelOverlay) {
            // The shell is capped at the smaller of the desired and available width. Example:
            // desired 720 px with 640 px available gives 640 px.
            int compactOverlayWidth = Math.min(
                    layoutCache.mobileDesiredCompactWidthPx,
                    layoutCache.mobileAvailableCompactWidthPx
            );
            playerBrowserShell.setGravity(Gravity.CENTER);
            shellParams.width = compactOverlayWidth;
            shellParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            int compactVerticalMargin = layoutCache.mobileShellVerticalMarginPx;
            shellParams.setMargins(sideMargin, compactVerticalMargin, sideMargin, compactVerticalMargin);
            // The compact overlay shows one panel per browse step. The visible panel takes the
            // full width through weight 1.
            if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                playerCountryPanel.setVisibility(View.VISIBLE);
                playerChannelPanel.setVisibility(View.GONE);
                countryParams.width = 0;
                countryParams.weight = 1f;
                channelParams.width = 0;
                channelParams.weight = 0f;
                channelParams.leftMargin = 0;
            } else {
                playerCountryPanel.setVisibility(View.GONE);
                playerChannelPanel.setVisibility(View.VISIBLE);
                countryParams.width = 0;
                countryParams.weight = 0f;
                channelParams.width = 0;
                channelParams.weight = 1f;
                channelParams.leftMargin = 0;
            }
        } else {
            playerCountryPanel.setVisibility(View.VISIBLE);
            playerChannelPanel.setVisibility(View.VISIBLE);
            playerBrowserShell.setGravity(Gravity.CENTER);
            shellParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            shellParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            shellParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
            channelParams.width = 0;
            // On TV, or on touch mobile in landscape, the panels split the space 4:6 by weight.
            // Example: with 1000 px left after the gap, countries get 400 px and channels get 600
            // px.
            boolean useWideChannelPane = tvUi
                    || (overlayDensityMode == BrowseDensityMode.MOBILE_LANDSCAPE
                    && mobileTouchUi);
            if (useWideChannelPane) {
                countryParams.width = 0;
                countryParams.weight = 4f;
                channelParams.weight = 6f;
            } else {
                countryParams.width = layoutCache.countryPanelWidthPx;
                countryParams.weight = 0f;
                channelParams.weight = 1f;
            }
            channelParams.leftMargin = panelGap;
        }

        // The params were changed in place. Setting them back is what triggers the new layout.
        playerBrowserShell.setLayoutParams(shellParams);
        playerCountryPanel.setLayoutParams(countryParams);
        playerChannelPanel.setLayoutParams(channelParams);
        applyPlayerMobileChromeLayout();
    }

}
