package com.ralnotia.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Collections;
import java.util.List;

/**
 * Hosts playback together with a browser overlay whose two panels list countries and their
 * channels. On TV the overlay is driven by key focus; on touch devices it goes through browse
 * steps.
 */
public class PlayerActivity extends AppCompatActivity {

    private GridFocusController browserGridFocusController;
    private String countryCode;
    private String listCode;
    private String channelId;
    private String channelName;
    private String streamUrl;
    private String youtubeEmbed;
    private LinearLayout playerBrowserShell;
    private VerticalGridView playerChannelListView;
    private View playerChannelOverlay;
    private TextView playerChannelOverlayHint;
    private TextView playerChannelOverlayTitle;
    private View playerChannelPanel;
    private EditText playerChannelSearchInput;
    private TextView playerChannelSearchStatus;
    private VerticalGridView playerCountryListView;
    private TextView playerCountryOverlayHint;
    private TextView playerCountryOverlayTitle;
    private View playerCountryPanel;
    private TextView playerOverlayInstallationIdView;
    /**
     * Channels of the list being played. currentChannelIndex indexes this list, and -1 means
     * nothing has been picked yet.
     */
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    private List<CountryRowModel> availableCountries = Collections.emptyList();
    /**
     * Channels shown in the overlay, which may differ from countryChannels. browserChannelIndex
     * indexes this list.
     */
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private boolean overlaySearchNavigationActive = false;
    private boolean initialOverlayFocusPending = true;
    private int currentChannelIndex = -1;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    /**
     * Starts dirty so the first layout pass applies the density, and goes dirty again whenever
     * display metrics are refreshed.
     */
    private boolean compactOverlayDensityDirty = true;
    private float displayDensity = 1f;
    private int displayWidthPx = 0;
    private int displayHeightPx = 0;
    /**
     * Holds 72 px until refreshDisplayMetricsCache scales it to 72 dp.
     */
    private float swipeMinDistancePx = 72f;
    @Nullable
    private BrowserOverlayLayoutCache browserOverlayLayoutCache = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single final instance so removeCallbacks can find and cancel the posted run.
     */
    private final Runnable browserCountryFocusSelectionRunnable = this::dispatchFocusedCountrySelection;
    private int pendingChannelIndex = -1;
    private final Runnable commitPendingChannelSwitchRunnable = this::commitPendingChannelSwitch;
    private boolean suppressOverlayOkOnKeyUp = false;
    private boolean tvUi = true;
    private boolean mobileTouchUi = false;

    private PlayerScreenViewModel screenViewModel;

    private void applyCompactOverlayDensity(@NonNull BrowseDensityMode mode) {
        // Landscape is a compact mode too, so every landscape branch below sits inside compact.
        boolean compact = mode == BrowseDensityMode.MOBILE || mode == BrowseDensityMode.MOBILE_LANDSCAPE;
        boolean landscape = mode == BrowseDensityMode.MOBILE_LANDSCAPE;
        int shellPadding = compact
                ? dpToPx(landscape ? 3 : 4)
                : getResources().getDimensionPixelOffset(R.dimen.browse_card_padding);
        int panelPadding = compact
                ? dpToPx(landscape ? 5 : 6)
                : getResources().getDimensionPixelOffset(R.dimen.browse_panel_padding);
        int listPaddingHorizontal = compact
                ? dpToPx(landscape ? 3 : 4)
                : getResources().getDimensionPixelOffset(R.dimen.browse_list_padding_horizontal);
        int listPaddingVertical = compact
                ? dpToPx(landscape ? 2 : 4)
                : getResources().getDimensionPixelOffset(R.dimen.browse_list_padding_vertical);
        int listItemSpacing = compact
                ? dpToPx(1)
                : getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        int inputMinHeight = compact
                ? dpToPx(landscape ? 34 : 38)
                : dpToPx(44);
        int inputPaddingHorizontal = compact
                ? dpToPx(landscape ? 10 : 12)
                : dpToPx(14);
        int inputPaddingVertical = compact
                ? dpToPx(landscape ? 6 : 8)
                : dpToPx(10);

        playerBrowserShell.setPadding(shellPadding, shellPadding, shellPadding, shellPadding);
        playerCountryPanel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
        playerChannelPanel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);

        playerCountryListView.setItemSpacing(listItemSpacing);
        playerChannelListView.setItemSpacing(listItemSpacing);
        playerCountryListView.setPaddingRelative(listPaddingHorizontal, listPaddingVertical,
                listPaddingHorizontal, listPaddingVertical);
        playerChannelListView.setPaddingRelative(listPaddingHorizontal, listPaddingVertical,
                listPaddingHorizontal, listPaddingVertical);

        // In compact modes the installation id and the hints are hidden to give the lists the
        // space.
        if (playerOverlayInstallationIdView != null) {
            playerOverlayInstallationIdView.setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        if (playerCountryOverlayTitle != null) {
            playerCountryOverlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    landscape ? 16f : (compact ? 17f : 20f));
        }
        if (playerChannelOverlayTitle != null) {
            playerChannelOverlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    landscape ? 16f : (compact ? 17f : 20f));
        }
        if (playerCountryOverlayHint != null) {
            playerCountryOverlayHint.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compact ? 11f : 14f);
            playerCountryOverlayHint.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
        if (playerChannelOverlayHint != null) {
            playerChannelOverlayHint.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compact ? 11f : 14f);
            playerChannelOverlayHint.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
        if (playerChannelSearchInput != null) {
            playerChannelSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    landscape ? 13f : (compact ? 14f : 16f));
            playerChannelSearchInput.setMinHeight(inputMinHeight);
            playerChannelSearchInput.setPaddingRelative(inputPaddingHorizontal, inputPaddingVertical,
                    inputPaddingHorizontal, inputPaddingVertical);
        }
        if (playerChannelSearchStatus != null) {
            playerChannelSearchStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compact ? 10.5f : 14f);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * displayDensity);
    }

    private int clampToRange(int value, int min, int max) {
        // If min is greater than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    @NonNull
    private BrowserOverlayLayoutCache getBrowserOverlayLayoutCache(@NonNull BrowseDensityMode mode) {
        int widthPx = displayWidthPx;
        int heightPx = displayHeightPx;
        // Guards the dp divisions below against a zero density.
        float density = displayDensity > 0f ? displayDensity : 1f;
        BrowserOverlayLayoutCache cached = browserOverlayLayoutCache;
        // The snapshot stays valid only for the same mode, size and density.
        // refreshDisplayMetricsCache also drops it.
        if (cached != null && cached.matches(mode, widthPx, heightPx, density)) {
            return cached;
        }
        // Example at 1920x1080 px and density 2: widthDp 960 and heightDp 540 give a horizontal
        // padding of 17 dp (34 px) and a vertical padding of 14 dp (28 px). The gap is 12 dp, and
        // the sidebar is raised from 211 to 220 dp (440 px). The channel panel is capped from 912
        // at 860 dp (1720 px), and the max panel width is 1920 - 68 = 1852 px.
        float widthDp = widthPx / density;
        float heightDp = heightPx / density;
        int paddingHorizontalPx = dpToPx(clampToRange(Math.round(widthDp * 0.018f), 12, 28));
        int paddingVerticalPx = dpToPx(clampToRange(Math.round(heightDp * 0.025f), 12, 26));
        int panelGapPx = dpToPx(clampToRange(Math.round(heightDp * 0.022f), 12, 24));
        int panelMarginPx = getResources().getDimensionPixelOffset(R.dimen.browse_panel_gap);
        int sidebarMinDp = clampToRange(Math.round(widthDp * 0.22f), 220, 300);
        int countryPanelWidthPx = dpToPx(sidebarMinDp);
        float panelWidthFactor = mode == BrowseDensityMode.MOBILE_LANDSCAPE ? 0.97f : 0.95f;
        int idealPanelWidthDp = Math.round(widthDp * panelWidthFactor);
        int channelPanelMinWidthPx = dpToPx(clampToRange(idealPanelWidthDp, 280, 860));
        // Never smaller than 260 dp, even on displays narrower than the padding allows.
        int maxPanelWidthPx = Math.max(widthPx - (paddingHorizontalPx * 2), dpToPx(260));
        int panelRadiusPx = dpToPx(mode == BrowseDensityMode.MOBILE_LANDSCAPE ? 8 : 12);
        BrowserOverlayLayoutCache snapshot = new BrowserOverlayLayoutCache(
                mode,
                widthPx,
                heightPx,
                density,
                paddingHorizontalPx,
                paddingVerticalPx,
                panelGapPx,
                panelMarginPx,
                countryPanelWidthPx,
                channelPanelMinWidthPx,
                maxPanelWidthPx,
                panelRadiusPx
        );
        browserOverlayLayoutCache = snapshot;
        return snapshot;
    }

    private void refreshDisplayMetricsCache() {
        displayDensity = getResources().getDisplayMetrics().density;
        if (displayDensity <= 0f) {
            displayDensity = 1f;
        }
        displayWidthPx = getResources().getDisplayMetrics().widthPixels;
        displayHeightPx = getResources().getDisplayMetrics().heightPixels;
        // At density 2 a swipe must travel 144 px.
        swipeMinDistancePx = displayDensity * 72f;
        // Metrics changed, so the layout snapshot and the applied density must both be recomputed.
        browserOverlayLayoutCache = null;
        compactOverlayDensityDirty = true;
    }

    /**
     * Priority order: touch UI only restores search focus. After that, country focus beats search,
     * and search beats the channel list. An empty channel list falls back to the search field.
     */
    private void syncBrowserFocus() {
        if (mobileTouchUi) {
            if (overlaySearchNavigationActive || isSearchInputFocused()) {
                focusSearchInput();
            }
            return;
        }
        if (browserCountriesFocused) {
            // Skips re-requesting focus on a row that already has it.
            if (!isGridItemAlreadyFocused(playerCountryListView, browserCountryIndex)) {
                browserGridFocusController.focus(playerCountryListView, browserCountryIndex);
            }
            return;
        }
        if (overlaySearchNavigationActive || isSearchInputFocused()) {
            focusSearchInput();
            return;
        }
        if (browserChannels.isEmpty()) {
            if (playerChannelSearchInput != null) {
                focusSearchInput();
            }
            return;
        }
        if (!isGridItemAlreadyFocused(playerChannelListView, browserChannelIndex)) {
            browserGridFocusController.focus(playerChannelListView, browserChannelIndex);
        }
    }

    private boolean isGridItemAlreadyFocused(@Nullable VerticalGridView gridView, int position) {
        // A negative position means there is no row to check.
        if (gridView == null || position < 0) {
            return false;
        }
        RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(position);
        return holder != null && holder.itemView != null && holder.itemView.hasFocus();
    }

    private void showChannelOverlay(boolean focusChannels) {
        showChannelOverlay(focusChannels, null, true);
    }

    private void showChannelOverlay(boolean focusChannels,
                                    @Nullable BrowseStep forcedStep,
                                    boolean alignCurrentSelection) {
        if (alignCurrentSelection) {
            // Runs before the empty check, so selection is synced even when no countries are
            // loaded.
            syncBrowserSelectionToCurrentChannel();
        }
        if (availableCountries.isEmpty()) {
            return;
        }
        if (alignCurrentSelection) {
            // A negative country lookup falls back to the first country.
            browserCountryIndex = Math.max(findCountryIndex(listCode), 0);
            browserChannelIndex = Math.max(currentChannelIndex, 0);
        }
        // TV never uses the compact overlay. Compact touch layouts open on CATEGORIES unless a
        // step is forced, whatever focusChannels says.
        if (tvUi) {
            compactChannelOverlay = false;
            browserCountriesFocused = !focusChannels;
        } else {
            compactChannelOverlay = shouldUseCompactMobileOverlay(resolveOverlayDensityMode());
            BrowseStep targetStep = forcedStep;
            if (targetStep == null) {
                if (compactChannelOverlay) {
                    targetStep = BrowseStep.CATEGORIES;
                } else {
                    targetStep = focusChannels ? BrowseStep.CHANNELS : BrowseStep.CATEGORIES;
                }
            }
            setOverlayBrowseStep(targetStep);
        }
        // Out-of-range indexes give no country, and an empty scope code is passed instead.
        CountryRowModel selectedCountry = browserCountryIndex >= 0 && browserCountryIndex < availableCountries.size()
                ? availableCountries.get(browserCountryIndex)
                : null;
        overlaySearchNavigationActive = false;
        // Marks that the first focus placement after this refresh is still owed.
        initialOverlayFocusPending = true;
        clearSearchFocusAndHideKeyboard();
        applySearchScope(selectedCountry != null ? selectedCountry.getCode() : "", false);
        syncSearchInputText();
        playerChannelOverlay.setVisibility(View.VISIBLE);
        playerChannelOverlay.setAlpha(1f);
        if (playerBrowserShell != null) {
            playerBrowserShell.setAlpha(1f);
        }
        refreshBrowserOverlay();
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private void hideChannelOverlay() {
        compactChannelOverlay = false;
        overlaySearchNavigationActive = false;
        suppressOverlayOkOnKeyUp = false;
        // Cancels the delayed country dispatch and queued grid focus so neither fires after the
        // overlay is gone.
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        if (browserGridFocusController != null) {
            browserGridFocusController.cancelPending();
        }
        playerChannelOverlay.setAlpha(1f);
        playerChannelOverlay.setVisibility(View.GONE);
        cancelPendingChannelSearch();
        clearSearchFocusAndHideKeyboard();
        if (playerBrowserShell != null) {
            playerBrowserShell.setAlpha(1f);
        }
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private boolean isChannelOverlayVisible() {
        return playerChannelOverlay.getVisibility() == View.VISIBLE;
    }

    private void focusSearchInput() {
        if (playerChannelSearchInput == null) {
            return;
        }
        // The search field lives on the channels step, so that step is set before focus is
        // requested.
        setOverlayBrowseStep(BrowseStep.CHANNELS);
        overlaySearchNavigationActive = true;
        if (browserGridFocusController != null) {
            browserGridFocusController.cancelPending();
        }
        playerChannelSearchInput.requestFocus();
        // Puts the caret at the end of any existing query. Null text counts as length 0.
        int length = playerChannelSearchInput.getText() != null ? playerChannelSearchInput.getText().length() : 0;
        playerChannelSearchInput.setSelection(length);
        showSearchKeyboard();
        updatePlayerJankStateLabel();
    }

    private void focusChannelsFromSearch() {
        dismissSearchKeyboardKeepFocus();
        // With nothing to land on, focus goes back to the search field.
        if (browserChannels.isEmpty()) {
            focusSearchInput();
            return;
        }
        exitOverlaySearchToChannels();
    }

    private void scheduleFocusedCountrySelection() {
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        // Each new focus change restarts the 18 ms wait, so rapid scrolling dispatches only the
        // last focused country.
        handler.postDelayed(browserCountryFocusSelectionRunnable, 18L);
    }

    private void dispatchFocusedCountrySelection() {
        if (screenViewModel == null || availableCountries.isEmpty()) {
            return;
        }
        // The country list may have shrunk since the run was posted, so the index is clamped
        // first.
        browserCountryIndex = Math.max(0, Math.min(browserCountryIndex, availableCountries.size() - 1));
        screenViewModel.onCountrySelected(browserCountryIndex);
    }

    private void moveBrowserCountry(int delta) {
        if (availableCountries.isEmpty()) {
            return;
        }
        // Wraps in both directions. For example, index 0 with delta -1 in 5 countries gives (0 - 1
        // + 5) % 5 = 4. Deltas below -size are not handled.
        browserCountryIndex = (browserCountryIndex + delta + availableCountries.size()) % availableCountries.size();
        if (browserGridFocusController != null) {
            browserGridFocusController.focus(playerCountryListView, browserCountryIndex);
        } else if (screenViewModel != null) {
            screenViewModel.onCountrySelected(browserCountryIndex);
        }
        CountryRowModel country = availableCountries.get(browserCountryIndex);
        // Returning to the playing country restores the playing channel's row. Any other country
        // starts at the top.
        browserChannelIndex = country != null && country.getCode() != null && country.getCode().equals(listCode)
                ? Math.max(currentChannelIndex, 0)
                : 0;
        refreshBrowserOverlay();
    }

    private void moveBrowserChannel(int delta) {
        moveBrowserChannelByStep(delta, 1, 0);
    }

    /**
     * Clamps at the ends instead of wrapping. It returns false only for an empty list, so a key at
     * an edge still counts as handled.
     */
    private boolean moveBrowserChannelByStep(int direction, int step, int repeatCount) {
        if (browserChannels.isEmpty()) {
            return false;
        }
        int total = browserChannels.size();
        int from = Math.max(0, Math.min(browserChannelIndex, total - 1));
        // A step below 1 is treated as 1.
        int safeStep = Math.max(1, step);
        int to = clampToRange(from + (direction * safeStep), 0, total - 1);
        if (to == from) {
            return true;
        }
        browserChannelIndex = to;
        browserGridFocusController.focus(playerChannelListView, browserChannelIndex);
        prewarmChannel(browserChannels.get(Math.max(0, Math.min(browserChannelIndex, browserChannels.size() - 1))));
        if (tvUi && safeStep > 1) {
            Log.d("RalnoTia.PlayerActivity", "TV overlay repeatNav from=" + from
                    + " to=" + to
                    + " step=" + safeStep
                    + " repeat=" + repeatCount
                    + " total=" + total);
        }
        return true;
    }

    // On TV, a held-down key moves through the channel list in growing jumps.
    private int resolveTvChannelNavigationStep(@Nullable KeyEvent event) {
        if (!tvUi || mobileTouchUi || event == null) {
            return 1;
        }
        // Repeats 1 to 7 jump 5 rows, and repeat 8 onward jumps 10.
        int repeatCount = event.getRepeatCount();
        if (repeatCount <= 0) {
            return 1;
        }
        if (repeatCount >= 8) {
            return 10;
        }
        return 5;
    }

    private void playBrowserSelectedChannel() {
        if (browserChannels.isEmpty() || availableCountries.isEmpty()) {
            return;
        }
        cancelPendingChannelSwitch();
        int safeIndex = Math.max(0, Math.min(browserChannelIndex, browserChannels.size() - 1));
        ChannelRowModel channel = browserChannels.get(safeIndex);
        if (channel == null || channel.isPlaceholder()) {
            showError("Այս ալիքը հասանելի չէ։");
            hideChannelOverlay();
            return;
        }
        CountryRowModel selectedCountry = availableCountries.get(browserCountryIndex);
        // During a global search, the channel's own country becomes the list played. Otherwise the
        // list is the selected country.
        if (isGlobalBrowserSearchActive() && !TextUtils.isEmpty(channel.getCountryCode())) {
            listCode = channel.getCountryCode();
        } else {
            listCode = selectedCountry != null ? selectedCountry.getCode() : listCode;
        }
        channelId = channel.getChannelId();
        channelName = channel.getDisplayName();
        streamUrl = channel.getStream();
        youtubeEmbed = channel.getYoutubeEmbed();
        if (!TextUtils.isEmpty(channel.getCountryCode())) {
            countryCode = channel.getCountryCode();
        }
        currentChannelIndex = Math.max(0, browserChannelIndex);
        markBrowserOverlayStateDirty();
        syncPlayerBrowsePlaybackContext(true);
        showChannelToast(channel.getDisplayName());
        Log.d("RalnoTia.PlayerActivity", "Switching to channel " + channel.getDisplayName());
        // Playback starts before the overlay is hidden.
        playCurrentChannel();
        hideChannelOverlay();
    }

    private void playChannelAtIndex(int index) {
        playChannelAtIndex(index, true);
    }

    private void playChannelAtIndex(int index, boolean immediate) {
        // Indexes outside countryChannels are ignored without feedback.
        if (index >= 0 && index < countryChannels.size()) {
            // The index is recorded even when the row turns out to be null.
            currentChannelIndex = index;
            ChannelRowModel channel = countryChannels.get(currentChannelIndex);
            if (channel == null) {
                showError("Այս ալիքը հասանելի չէ։");
                return;
            }
            channelId = channel.getChannelId();
            channelName = channel.getDisplayName();
            streamUrl = channel.getStream();
            youtubeEmbed = channel.getYoutubeEmbed();
            if (!TextUtils.isEmpty(channel.getCountryCode())) {
                countryCode = channel.getCountryCode();
            }
            showChannelToast(channel.getDisplayName());
            Log.d("RalnoTia.PlayerActivity", "Switching to channel "
                    + channel.getDisplayName()
                    + " idx=" + currentChannelIndex
                    + " total=" + countryChannels.size()
                    + " chCountry=" + channel.getCountryCode());
            // Keeps the overlay aligned with the playing channel for the next time it opens.
            browserCountryIndex = Math.max(findCountryIndex(listCode), 0);
            browserChannelIndex = currentChannelIndex;
            markBrowserOverlayStateDirty();
            syncPlayerBrowsePlaybackContext(true);
            if (immediate) {
                // Drops any debounced switch so it cannot override this channel.
                cancelPendingChannelSwitch();
                playCurrentChannel();
            } else {
                // Debounce rapid zapping: only the last requested channel gets played.
                pendingChannelIndex = currentChannelIndex;
                // Restarts the 200 ms window. For example, presses at 0, 100 and 250 ms play only
                // the last one, at 450 ms.
                handler.removeCallbacks(commitPendingChannelSwitchRunnable);
                handler.postDelayed(commitPendingChannelSwitchRunnable, 200L);
            }
        }
    }

    private void switchChannel(int delta) {
        if (countryChannels.isEmpty()) {
            return;
        }
        // The first switch from no selection always lands on index 0, whatever the delta.
        if (currentChannelIndex < 0) {
            currentChannelIndex = 0;
        } else {
            currentChannelIndex = (currentChannelIndex + delta + countryChannels.size()) % countryChannels.size();
        }
        playChannelAtIndex(currentChannelIndex, false);
    }

    private void reloadBrowserChannelSource(@Nullable CountryRowModel target) {
        refreshBrowserOverlay();
    }

    private void applyBrowserChannelFilter(String query, boolean focusList) {
        refreshBrowserOverlay();
        // Moves focus to the list only when the user is not typing in search.
        if (focusList && !overlaySearchNavigationActive && !isSearchInputFocused()) {
            syncBrowserFocus();
        }
    }
}
