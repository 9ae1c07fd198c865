package com.ralnotia.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.VideoSize;

public class PlayerActivity extends AppCompatActivity {

    private SubscriptionManager subscriptionManager;
    private PlayerScreenViewModel screenViewModel;

    private SafeTextureView playerSurface;
    private SurfaceView playerSurfaceView;
    private ImageView playerBrandLogoView;
    private TextView trialChip;
    private AdminPostBannerView adminPostBannerView;
    private TextView channelToast;
    private float channelToastAnimOffsetPx;
    private View playerChannelOverlay;
    private android.widget.LinearLayout playerBrowserShell;
    private View playerCountryPanel;
    private View playerChannelPanel;
    private VerticalGridView playerCountryListView;
    private TextView playerCountryOverlayTitle;
    private TextView playerCountryOverlayHint;
    private View playerCountryOverlayAccent;
    private TextView playerChannelOverlayTitle;
    private TextView playerChannelOverlayHint;
    private View playerChannelHeaderBlock;
    private View playerMobileOverlayActions;
    private TextView playerOverlayInstallationIdView;
    private EditText playerChannelSearchInput;
    private TextView playerChannelSearchStatus;
    private VerticalGridView playerChannelListView;
    private Button playerMobileOpenChannelsButton;
    private Button playerMobileBackToCategoriesButton;
    private Button playerMobileCloseOverlayButton;
    private View loadingOverlay;
    private ImageView loadingSpinner;
    private TextView loadingTitle;
    private TextView loadingText;
    private Button loadingCancelButton;
    private View errorOverlay;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView errorHintView;
    private View paywallOverlay;
    private ImageView paywallLogoView;
    private TextView paywallTitle;
    private TextView paywallSubtitle;
    private TextView paywallIdentifierLabel;
    private TextView paywallIdentifier;
    private View adOverlayRoot;
    private android.widget.TextView adTitleView;
    private android.widget.TextView adTimerView;
    private android.widget.FrameLayout adWebViewHost;
    private TextView paywallContactLabel;
    private TextView paywallContact;
    private TextView paywallState;
    private ImageView paywallQr;
    private Button paywallPostButton;
    private Button paywallTelegramButton;
    private Button paywallCopyButton;
    private AppConfigRepository appConfigRepository;
    private AdOverlayController adOverlayController;

    private String youtubeEmbed;

    private boolean overlaySearchImeVisible;
    private boolean overlaySearchNavigationActive;
    private int browserCountryIndex;
    private int browserChannelIndex;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private CountryListAdapter browserCountryAdapter;
    private ChannelListAdapter browserChannelAdapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable browserCountryFocusSelectionRunnable = this::dispatchFocusedCountrySelection;
    private FrameLayout youtubeWebViewHost;
    private boolean constrainedMemoryDevice;
    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private UiPerformanceProfile performanceProfile;
    private UiJankTracker uiJankTracker;
    private boolean mobileTouchUi;
    private boolean restoreOverlayStatePending;
    private boolean restoreOverlayVisible;

        /**
         * Shows the player-entry ad only when every gate passes and returns true only when the
         * overlay was handed the ad. A null config, or a config without features, does not block
         * ads. Once features exist, a showAds of null counts as off, because only Boolean.TRUE
         * passes.
         */
        private boolean tryShowPlayerEntryAd() {
                AppConfig cfg = appConfigRepository != null ? appConfigRepository.getConfig() : null;
                // For example, features present with showAds null skips the ad, while cfg null
                // shows it.
                if (cfg != null && cfg.features != null && !Boolean.TRUE.equals(cfg.features.showAds)) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: skip (features.showAds=false)");
                        return false;
                }
                // A blank or whitespace-only embed counts as no YouTube content.
                if (youtubeEmbed != null && !youtubeEmbed.trim().isEmpty()) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: skip (YouTube)");
                        return false;
                }
                if (adOverlayController == null) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: skip (no controller)");
                        return false;
                }
                if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: skip (paywall visible)");
                        return false;
                }
                if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: skip (error visible)");
                        return false;
                }
                // An entry ad is never shown once playback has really begun.
                if (hasPlaybackActuallyStarted()) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: skip (playback already started)");
                        return false;
                }
                AdManager adManager = AdManager.getInstance(getApplicationContext());
                AdManager.ResolvedAd resolved = adManager.resolve(this, "player_entry");
                // A null result and a disabled result are both treated as no fill.
                if (resolved == null || !resolved.enabled) {
                        Log.d("RalnoTia.PlayerActivity", "Ads: no fill (player_entry)");
                        return false;
                }

                // The ad is recorded as shown before the overlay is asked to show it.
                adManager.markShown(this, "player_entry");
                Log.d("RalnoTia.PlayerActivity", "Ads: showing player_entry"
                        + " hasHtml=" + (!TextUtils.isEmpty(resolved.html))
                        + " hasUrl=" + (!TextUtils.isEmpty(resolved.url))
                        + " timeoutMs=" + resolved.timeoutMs);
                // The close callback may arrive off the main thread, so the view model update is
                // posted to the UI thread. The callback is dropped if the activity is already
                // finishing or destroyed when it fires.
                adOverlayController.show(resolved, reason -> {
                        if (isDestroyed() || isFinishing()) return;
                        runOnUiThread(() -> {
                                Log.d("RalnoTia.PlayerActivity", "Ads: player_entry closed reason=" + reason);
                                if (screenViewModel != null) {
                                        screenViewModel.onPlayerEntryAdFinished();
                                }
                        });
                });
                return true;
        }

    /**
     * Reads constrainedMemoryDevice, performanceProfile, mobileTouchUi, subscriptionManager and
     * screenViewModel, so those must be set before this runs. The two list views, the Telegram and
     * copy buttons and the installation ID view are used without null checks, so the layout must
     * contain them.
     */
    private void bindViews() {
        playerSurface = findViewById(R.id.player_surface);
        playerSurfaceView = findViewById(R.id.player_surface_view);
        playerBrandLogoView = findViewById(R.id.player_brand_logo);
        trialChip = findViewById(R.id.trial_chip);
        adminPostBannerView = findViewById(R.id.admin_post_banner);
        channelToast = findViewById(R.id.channel_toast);
        playerChannelOverlay = findViewById(R.id.player_channel_overlay);
        playerBrowserShell = findViewById(R.id.player_browser_shell);
        playerCountryPanel = findViewById(R.id.player_country_panel);
        playerChannelPanel = findViewById(R.id.player_channel_panel);
        playerCountryListView = findViewById(R.id.player_country_list);
        playerCountryOverlayTitle = findViewById(R.id.player_country_overlay_title);
        playerCountryOverlayHint = findViewById(R.id.player_country_overlay_hint);
        playerCountryOverlayAccent = findViewById(R.id.player_country_overlay_accent);
        playerChannelOverlayTitle = findViewById(R.id.player_channel_overlay_title);
        playerChannelOverlayHint = findViewById(R.id.player_channel_overlay_hint);
        playerChannelHeaderBlock = findViewById(R.id.player_channel_header_block);
        playerMobileOverlayActions = findViewById(R.id.player_mobile_overlay_actions);
        playerOverlayInstallationIdView = findViewById(R.id.player_overlay_installation_id);
        playerChannelSearchInput = findViewById(R.id.player_channel_search_input);
        playerChannelSearchStatus = findViewById(R.id.player_channel_search_status);
        playerChannelListView = findViewById(R.id.player_channel_list);
        playerMobileOpenChannelsButton = findViewById(R.id.player_mobile_open_channels_button);
        playerMobileBackToCategoriesButton = findViewById(R.id.player_mobile_back_to_categories_button);
        playerMobileCloseOverlayButton = findViewById(R.id.player_mobile_close_overlay_button);
        loadingOverlay = findViewById(R.id.player_loading_overlay);
        loadingSpinner = findViewById(R.id.player_loading_spinner);
        loadingTitle = findViewById(R.id.player_loading_title);
        loadingText = findViewById(R.id.player_loading_text);
        loadingCancelButton = findViewById(R.id.player_loading_cancel_button);
        if (loadingCancelButton != null) {
            loadingCancelButton.setOnClickListener(v -> {
                if (screenViewModel != null) {
                    screenViewModel.onCancelBlockingOperation();
                }
            });
        }
        errorOverlay = findViewById(R.id.player_error_overlay);
        errorTitleView = findViewById(R.id.player_error_title);
        errorMessageView = findViewById(R.id.player_error_message);
        errorHintView = findViewById(R.id.player_error_hint);
        paywallOverlay = findViewById(R.id.paywall_overlay);
        paywallLogoView = findViewById(R.id.paywall_logo);
        paywallTitle = findViewById(R.id.paywall_title);
        paywallSubtitle = findViewById(R.id.paywall_subtitle);
        paywallIdentifierLabel = findViewById(R.id.paywall_identifier_label);
        paywallIdentifier = findViewById(R.id.paywall_identifier);
        adOverlayRoot = findViewById(R.id.ad_overlay_root);
        adTitleView = findViewById(R.id.ad_title);
        adTimerView = findViewById(R.id.ad_timer);
        adWebViewHost = findViewById(R.id.ad_webview_host);
        paywallContactLabel = findViewById(R.id.paywall_contact_label);
        paywallContact = findViewById(R.id.paywall_contact);
        paywallState = findViewById(R.id.paywall_state);
        paywallQr = findViewById(R.id.paywall_qr);
        paywallPostButton = findViewById(R.id.paywall_post_button);
        paywallTelegramButton = findViewById(R.id.paywall_telegram_button);
        paywallCopyButton = findViewById(R.id.paywall_copy_button);
        // The toast starts hidden and fully transparent, so its first show begins from alpha 0.
        channelToastAnimOffsetPx = getResources().getDimension(R.dimen.player_channel_toast_anim_offset);
        if (channelToast != null) {
            channelToast.setVisibility(View.GONE);
            channelToast.setAlpha(0f);
        }

        if (playerSurface != null) {
            playerSurface.setOpaque(true);

            // Re-apply scaling only when the surface size actually changes.
            playerSurface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int w = right - left;
                int h = bottom - top;
                int oldW = oldRight - oldLeft;
                int oldH = oldBottom - oldTop;
                // A layout pass that keeps the same width and height does not rescale. For
                // example, 1920x1080 to 1920x1080 is skipped.
                if (w == oldW && h == oldH) return;
                applyVideoScale(currentVideoSize);
            });
        }

        if (playerSurfaceView != null) {
            // The SurfaceView starts hidden. Its listener uses the same size-change rule, so
            // whichever surface is visible rescales with currentVideoSize.
            playerSurfaceView.setVisibility(View.GONE);

            playerSurfaceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int w = right - left;
                int h = bottom - top;
                int oldW = oldRight - oldLeft;
                int oldH = oldBottom - oldTop;
                if (w == oldW && h == oldH) return;
                applyVideoScale(currentVideoSize);
            });
        }

        // On weak drawable profiles the content becomes solid black and the panels switch to their
        // weak background variants.
        if (shouldUseFlatWeakDrawables()) {
            View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setBackgroundColor(0xFF000000);
            }
            if (playerBrowserShell != null) {
                playerBrowserShell.setBackgroundResource(R.drawable.bg_overlay_card_weak);
            }
            if (playerCountryPanel != null) {
                playerCountryPanel.setBackgroundResource(R.drawable.bg_panel_weak);
            }
            if (playerChannelPanel != null) {
                playerChannelPanel.setBackgroundResource(R.drawable.bg_panel_weak);
            }
            if (playerChannelHeaderBlock != null) {
                playerChannelHeaderBlock.setBackgroundResource(R.drawable.bg_header_block_weak);
            }
            if (playerCountryListView != null) {
                playerCountryListView.setBackgroundResource(R.drawable.bg_list_frame_weak);
            }
            if (playerChannelListView != null) {
                playerChannelListView.setBackgroundResource(R.drawable.bg_list_frame_weak);
            }
        }

        int itemSpacing = getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        // The lists count as constrained on a low-memory device or a weak performance tier. This
        // selects the smaller cache and recycled-pool sizes.
        boolean constrainedList = constrainedMemoryDevice
                || (performanceProfile != null && performanceProfile.isWeakTier());
        BrowseListViewConfigurer.configure(
                playerCountryListView,
                itemSpacing,
                BrowseListViewConfigurer.countryCacheSize(constrainedList),
                BrowseListViewConfigurer.countryRecycledSize(constrainedList));
        BrowseListViewConfigurer.configure(
                playerChannelListView,
                itemSpacing,
                BrowseListViewConfigurer.channelCacheSize(constrainedList),
                BrowseListViewConfigurer.channelRecycledSize(constrainedList));

        browserCountryAdapter = new CountryListAdapter(new CountryListAdapter.Listener() {
            @Override
            public void onCountryFocused(int position) {
                // A focus change that fails shouldDispatchBrowserSelectionChange leaves both
                // indices untouched. An accepted change resets the channel index to 0 for the new
                // country and defers the country selection through the handler instead of applying
                // it on every focus step.
                if (!shouldDispatchBrowserSelectionChange(browserCountryIndex, position)) {
                    return;
                }
                browserCountryIndex = position;
                browserChannelIndex = 0;
                scheduleFocusedCountrySelection();
            }

            @Override
            public void onCountryPressed(int position) {
                // A press applies the selection immediately, so any deferred focus selection is
                // cancelled first. Otherwise it could fire afterwards with a stale index.
                handler.removeCallbacks(browserCountryFocusSelectionRunnable);
                browserCountryIndex = position;
                browserChannelIndex = 0;
                if (screenViewModel != null) {
                    screenViewModel.onCountrySelected(position);
                }
                setOverlayBrowseStep(BrowseStep.CHANNELS);
                overlaySearchNavigationActive = false;
                clearSearchFocusAndHideKeyboard();
                refreshBrowserOverlay();
            }

            @Override
            public void onCountryWrapRequest(int delta) {
                moveBrowserCountry(delta);
            }
        });

            browserChannelAdapter = new ChannelListAdapter(new ChannelListAdapter.Listener() {
            @Override
            public void onChannelFocused(int position) {
                // Unlike countries, channel focus selects immediately rather than through a
                // deferred runnable.
                if (shouldDispatchBrowserSelectionChange(browserChannelIndex, position)) {
                    browserChannelIndex = position;
                    if (screenViewModel != null) {
                        screenViewModel.onChannelSelected(position);
                    }
                }
            }

            @Override
            public void onChannelPressed(int position) {
                // A press always updates the index and re-selects, even for the current position,
                // before starting playback.
                browserChannelIndex = position;
                if (screenViewModel != null) {
                    screenViewModel.onChannelSelected(position);
                }
                playBrowserSelectedChannel();
            }

            @Override
            public void onChannelWrapRequest(int delta) {
                moveBrowserChannel(delta);
            }
        });

        playerCountryListView.setAdapter(browserCountryAdapter);
        playerChannelListView.setAdapter(browserChannelAdapter);
        // While either list scrolls, jank is labelled "player_overlay". On idle the label returns
        // to the player's current state.
        playerCountryListView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                if (uiJankTracker == null) return;
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    updatePlayerJankStateLabel();
                } else {
                    uiJankTracker.setStateLabel("player_overlay");
                }
            }
        });
        playerChannelListView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                if (uiJankTracker == null) return;
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    updatePlayerJankStateLabel();
                } else {
                    uiJankTracker.setStateLabel("player_overlay");
                }
            }
        });
                // Both adapters share one density mode, derived from touch UI and orientation.
                browserCountryAdapter.setDensityMode(resolveOverlayDensityMode());
                browserChannelAdapter.setDensityMode(resolveOverlayDensityMode());
        if (playerChannelSearchInput != null) {
            // The draft is seeded before the TextWatcher is attached, so this initial setText does
            // not echo back into onSearchDraftChanged.
            playerChannelSearchInput.setText(screenViewModel != null ? screenViewModel.getDraftQuery() : "");
            playerChannelSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A null Editable is passed on as an empty query.
                    String query = s != null ? s.toString() : "";
                    if (screenViewModel != null) {
                        screenViewModel.onSearchDraftChanged(query);
                    }
                }
            });
            playerChannelSearchInput.setOnFocusChangeListener((v, hasFocus) -> {
                // Losing focus always clears the IME-visible flag, whatever hid the keyboard.
                if (!hasFocus) {
                    overlaySearchImeVisible = false;
                }
            });
            playerChannelSearchInput.setOnClickListener(v -> {
                // A tap on the field switches navigation into the search box before the keyboard
                // is requested.
                overlaySearchNavigationActive = true;
                playerChannelSearchInput.requestFocus();
                showSearchKeyboard();
            });
        }
        if (playerMobileOpenChannelsButton != null) {
            playerMobileOpenChannelsButton.setOnClickListener(v -> showChannelOverlay(true));
        }
        if (playerMobileBackToCategoriesButton != null) {
            playerMobileBackToCategoriesButton.setOnClickListener(v -> returnToCompactCategories());
        }
        if (playerMobileCloseOverlayButton != null) {
            playerMobileCloseOverlayButton.setOnClickListener(v -> hideChannelOverlay());
        }
        if (playerChannelOverlay != null) {
            playerChannelOverlay.setOnClickListener(v -> {
                // Tapping the backdrop dismisses the overlay only on the touch UI and only while
                // it is visible.
                if (mobileTouchUi && isChannelOverlayVisible()) {
                    hideChannelOverlay();
                }
            });
        }
        if (playerBrowserShell != null) {
            // Consume taps on the shell so they don't reach the overlay's dismiss handler.
            playerBrowserShell.setOnClickListener(v -> {
            });
        }

        if (paywallPostButton != null) {
            paywallPostButton.setOnClickListener(v -> openAdminPostUrl());
        }
        paywallTelegramButton.setOnClickListener(v -> openTelegramBot());
        paywallCopyButton.setOnClickListener(v -> copyInstallationId());
        // subscriptionManager and its config must be non-null here, because both are dereferenced
        // without a check.
        playerOverlayInstallationIdView.setText("ID • " + subscriptionManager.getConfig().installationId);

        youtubeWebViewHost = findViewById(R.id.youtube_webview_host);
    }

    private void restoreUiState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        // Saved indices are clamped to at least 0, and a missing key keeps the current value. No
        // upper bound is applied here.
        browserCountryIndex = Math.max(0, savedInstanceState.getInt("player.browserCountryIndex", browserCountryIndex));
        browserChannelIndex = Math.max(0, savedInstanceState.getInt("player.browserChannelIndex", browserChannelIndex));
        if (playerChannelSearchInput != null) {
            CharSequence currentText = playerChannelSearchInput.getText();
            // The text is only replaced when it differs from the draft. This avoids a redundant
            // watcher callback and keeps the cursor where it is. When the text is replaced, the
            // cursor moves to the end.
            if (!android.text.TextUtils.equals(currentText, screenViewModel != null ? screenViewModel.getDraftQuery() : "")) {
                playerChannelSearchInput.setText(screenViewModel != null ? screenViewModel.getDraftQuery() : "");
                playerChannelSearchInput.setSelection(playerChannelSearchInput.getText().length());
            }
        }
        // The overlay step and visibility are restored only for the touch UI. On TV the current
        // step is kept.
        if (!mobileTouchUi) return;
        String stepName = savedInstanceState.getString("player.overlayStep", BrowseStep.CATEGORIES.name());
        // An unknown or renamed step name falls back to CATEGORIES instead of throwing.
        try {
            overlayBrowseStep = BrowseStep.valueOf(stepName);
        } catch (IllegalArgumentException ignored) {
            overlayBrowseStep = BrowseStep.CATEGORIES;
        }
        restoreOverlayVisible = savedInstanceState.getBoolean("player.overlayVisible", false);
        // The restored visibility is not applied here. The flag marks it for a later step.
        restoreOverlayStatePending = true;
    }

    /**
     * Non-touch UI always gets TV density. On touch, only landscape maps to MOBILE_LANDSCAPE, and
     * portrait or undefined orientation maps to MOBILE.
     */
    private BrowseDensityMode resolveOverlayDensityMode() {
        if (!mobileTouchUi) {
            return BrowseDensityMode.TV;
        }
        android.content.res.Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? BrowseDensityMode.MOBILE_LANDSCAPE
                : BrowseDensityMode.MOBILE;
    }
}
