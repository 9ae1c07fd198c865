/*
 * Runs the launcher screen by rendering each MainScreenUiState into the splash, the two browse
 * grids, the search box, the banners and a loading overlay, and by turning one-off effects into
 * dialogs or an exit. User input goes back to the view model: focus and presses on the grids,
 * search draft edits, language buttons, favourite keys and dialog retries. A channel press goes
 * through LaunchAuthorizationStateMachine. When launch is already authorized the press opens
 * PlayerActivity at once; otherwise the row is held and startup reruns, the row launches when a
 * later state reports authorization, and it is dropped when a dialog effect arrives. Two sockets
 * (onCreate to onDestroy) and two self-rescheduling tickers (onStart to onStop) feed refresh
 * requests into the view model.
 */
package com.ralnotia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Launcher screen: drives MainScreenViewModel (startup, browse, search, favourites) and opens
 * PlayerActivity for a pressed channel once the launch is authorized.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Period of the content refresh ticker; after each onStart the first tick comes one full
     * period later, not at once.
     */
    private static final long REFRESH_TICK_MS = 60_000L;
    /**
     * Period of the access ticker, half the refresh period, so access state is polled twice per
     * content refresh.
     */
    private static final long ACCESS_TICK_MS = 30_000L;
    private static final String TOKEN = "YOUR_GITHUB_TOKEN";

    /**
     * Main-looper handler shared by both tickers; onDestroy clears everything still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MainScreenViewModel screenViewModel;
    private SubscriptionManager subscriptionManager;
    private ContentUpdatesSocket contentUpdatesSocket;
    private DeviceCommandSocket deviceCommandSocket;
    private GridFocusController gridFocusController;
    private BannerAdController bannerAdController;
    private CountryListAdapter countryAdapter;
    private ChannelListAdapter channelAdapter;

    private View splashOverlay;
    private VideoView splashVideo;
    private View loadingOverlay;
    private ImageView loadingSpinner;
    private TextView loadingTitle;
    private TextView loadingText;
    private Button loadingCancelButton;
    private VerticalGridView countryListView;
    private VerticalGridView channelListView;
    private TextView categoriesTitle;
    private TextView categoriesHint;
    private TextView channelsTitle;
    private TextView channelsSubtitle;
    private TextView channelEmpty;
    private EditText channelSearchInput;
    private TextView channelSearchStatus;
    private AdminPostBannerView adminPostBannerView;
    private ImageView headerLogo;
    private TextView installationIdView;
    private ImageView headerQr;

    /**
     * Last rendered state, kept so launch requests, the player intent and a language switch can
     * read it outside a render.
     */
    @Nullable
    private MainScreenUiState latestState;
    /**
     * Config last pushed into the views; renders compare by reference, so only a new config object
     * is applied again, and a language switch sets this to null to force that.
     */
    @Nullable
    private AppConfig lastAppliedConfig;
    /**
     * Row held while authorization runs; the state machine hands it back as launchRequest once
     * launch is granted.
     */
    @Nullable
    private ChannelRowModel pendingLaunch;
    /**
     * True from a press that started authorization until the state machine clears it on a grant or
     * on any dialog effect.
     */
    private boolean authorizationInFlight;
    /**
     * Set once the splash has been hidden; it gates the one-time post-splash warmup and keeps a
     * splash video that finishes caching late from starting.
     */
    private boolean splashWarmupStarted;
    /**
     * Set by the OK long press that toggled a favourite, so the matching key release is swallowed.
     */
    private boolean okLongPressHandled;
    /**
     * Dialog currently owned by the screen; a new dialog dismisses it first, and onDestroy
     * dismisses it.
     */
    @Nullable
    private AlertDialog activeDialog;

    /**
     * Reposts itself after each tick, so one run stays pending until onStop or onDestroy removes
     * it.
     */
    private final Runnable refreshTicker = new Runnable() {
        @Override
        public void run() {
            screenViewModel.onRefreshTick();
            handler.postDelayed(this, REFRESH_TICK_MS);
        }
    };

    /**
     * Same self-rescheduling pattern as refreshTicker, on the shorter access period.
     */
    private final Runnable accessTicker = new Runnable() {
        @Override
        public void run() {
            screenViewModel.onAccessRefreshTick();
            handler.postDelayed(this, ACCESS_TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The profile is resolved once, so the view model factory and the list cache sizes in
        // bindViews use the same tier.
        UiPerformanceProfile performanceProfile = DeviceProfile.resolvePerformanceProfile(this);
        // ViewModelProvider returns the existing view model across configuration changes; the
        // factory is used only when none exists yet.
        screenViewModel = new ViewModelProvider(this,
                AppGraph.get(this).mainScreenViewModelFactory(this, savedInstanceState, performanceProfile))
                .get(MainScreenViewModel.class);
        subscriptionManager = SubscriptionManager.getInstance(getApplicationContext());
        gridFocusController = new GridFocusController(this);
        // Views are bound before collection starts, because renderScreenState and
        // handleScreenEffect write straight into them.
        bindViews(performanceProfile);
        FlowCollectors.collectState(this, screenViewModel.getUiState(), this::renderScreenState);
        FlowCollectors.collectEvents(this, screenViewModel.getEffects(), this::handleScreenEffect);
        contentUpdatesSocket = new ContentUpdatesSocket();
        // The content socket delivers resource names, with an empty set meaning everything;
        // runOnUiThread runs the call at once when already on the main thread.
        contentUpdatesSocket.start(sections -> runOnUiThread(() -> screenViewModel.onContentUpdated(sections)));
        deviceCommandSocket = new DeviceCommandSocket(subscriptionManager);
        // A device command triggers the same access refresh that the access ticker does.
        deviceCommandSocket.start(() -> runOnUiThread(() -> screenViewModel.onAccessRefreshTick()));
        // Called on every onCreate, including recreations of the activity.
        subscriptionManager.notifyInstall();
        // Posted to the content view, so it runs after the first layout and draw pass.
        findViewById(android.R.id.content).post(() -> AppStartupWarmup.startPostFirstFrameWarmup(this));
    }

    private void bindViews(UiPerformanceProfile performanceProfile) {
        splashOverlay = findViewById(R.id.splash_overlay);
        splashVideo = findViewById(R.id.splash_video);
        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingSpinner = findViewById(R.id.loading_spinner);
        loadingTitle = findViewById(R.id.loading_title);
        loadingText = findViewById(R.id.loading_text);
        loadingCancelButton = findViewById(R.id.loading_cancel_button);
        // Cancel only reaches the view model; the overlay hides when a later state no longer
        // carries a visible operation or loading.
        loadingCancelButton.setOnClickListener(v -> screenViewModel.onCancelBlockingOperation());
        countryListView = findViewById(R.id.country_list);
        channelListView = findViewById(R.id.channel_list);
        categoriesTitle = findViewById(R.id.browse_categories_title);
        categoriesHint = findViewById(R.id.categories_hint);
        channelsTitle = findViewById(R.id.channels_title);
        channelsSubtitle = findViewById(R.id.channels_subtitle);
        channelEmpty = findViewById(R.id.channel_empty);
        channelSearchInput = findViewById(R.id.channel_search_input);
        channelSearchStatus = findViewById(R.id.channel_search_status);
        adminPostBannerView = findViewById(R.id.admin_post_banner);
        headerLogo = findViewById(R.id.app_header_logo);
        installationIdView = findViewById(R.id.app_installation_id);
        headerQr = findViewById(R.id.header_qr);
        bannerAdController = new BannerAdController(this,
                findViewById(R.id.main_ad_banner_root),
                findViewById(R.id.main_ad_banner_title),
                findViewById(R.id.main_ad_banner_webview_host));

        int itemSpacing = getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        // A null performance profile counts as not weak, so then only the memory check can pick
        // the smaller cache and pool sizes.
        boolean constrainedList = DeviceProfile.isConstrainedMemoryDevice(this)
                || (performanceProfile != null && performanceProfile.isWeakTier());
        BrowseListViewConfigurer.configure(countryListView, itemSpacing,
                BrowseListViewConfigurer.countryCacheSize(constrainedList),
                BrowseListViewConfigurer.countryRecycledSize(constrainedList));
        BrowseListViewConfigurer.configure(channelListView, itemSpacing,
                BrowseListViewConfigurer.channelCacheSize(constrainedList),
                BrowseListViewConfigurer.channelRecycledSize(constrainedList));

        // Focus alone selects a country; a press also selects it and moves focus to the first
        // channel row.
        countryAdapter = new CountryListAdapter(new CountryListAdapter.Listener() {
            @Override
            public void onCountryFocused(int position) {
                screenViewModel.onCountrySelected(position);
            }

            @Override
            public void onCountryPressed(int position) {
                screenViewModel.onCountrySelected(position);
                gridFocusController.focus(channelListView, 0);
            }

            @Override
            public void onCountryWrapRequest(int direction) {
                // The item count is read when the wrap is requested, so it matches the list
                // currently shown.
                wrapFocus(countryListView, countryAdapter.getItemCount(), direction);
            }
        });
        channelAdapter = new ChannelListAdapter(new ChannelListAdapter.Listener() {
            @Override
            public void onChannelFocused(int position) {
                screenViewModel.onChannelSelected(position);
            }

            @Override
            public void onChannelPressed(int position) {
                screenViewModel.onChannelSelected(position);
                // The row is read from the adapter after selecting it; requestChannelLaunch
                // ignores null and placeholder rows.
                requestChannelLaunch(channelAdapter.getItem(position));
            }

            @Override
            public void onChannelWrapRequest(int direction) {
                wrapFocus(channelListView, channelAdapter.getItemCount(), direction);
            }
        });
        // Touch-first devices get MOBILE density and all others TV; both adapters share the same
        // mode.
        BrowseDensityMode densityMode = DeviceProfile.shouldUseTouchMobileUi(this)
                ? BrowseDensityMode.MOBILE : BrowseDensityMode.TV;
        countryAdapter.setDensityMode(densityMode);
        channelAdapter.setDensityMode(densityMode);
        countryListView.setAdapter(countryAdapter);
        channelListView.setAdapter(channelAdapter);

        // The draft is seeded before the watcher is attached, so it does not echo back.
        channelSearchInput.setText(screenViewModel.getDraftQuery());
        channelSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit goes to the view model as the draft; renderBrowse writes the draft
                // back only when it differs, so the two do not loop.
                screenViewModel.onSearchDraftChanged(s != null ? s.toString() : "");
            }
        });

        bindLanguageButton(R.id.lang_hy_button, "hy");
        bindLanguageButton(R.id.lang_ru_button, "ru");
        bindLanguageButton(R.id.lang_en_button, "en");
    }

    /**
     * Marks the button of the current language as selected; a click switches language, re-renders
     * with the config reapplied and asks the view model to recompute.
     */
    private void bindLanguageButton(int viewId, String languageCode) {
        Button button = findViewById(viewId);
        button.setSelected(languageCode.equals(AppLanguageManager.getCurrentLanguageCode()));
        button.setOnClickListener(v -> {
            AppLanguageManager.setCurrentLanguageCode(this, languageCode);
            // Selection is set again on all three buttons, leaving only the clicked one selected.
            for (int id : new int[]{R.id.lang_hy_button, R.id.lang_ru_button, R.id.lang_en_button}) {
                findViewById(id).setSelected(id == viewId);
            }
            // Labels and country names are resolved per language, so both are applied again.
            lastAppliedConfig = null;
            if (latestState != null) {
                renderScreenState(latestState);
            }
            screenViewModel.forceRecompute();
        });
    }

    /**
     * Moves focus to the neighbour of the selected position and wraps at both ends; the double
     * modulo keeps the index non-negative. Example: count 5, current 0, direction -1 gives ((-1 %
     * 5) + 5) % 5 = 4; current 4, direction 1 gives 0.
     */
    private void wrapFocus(VerticalGridView grid, int count, int direction) {
        // An empty grid has nothing to focus, and the modulo by zero would throw.
        if (count <= 0) {
            return;
        }
        int current = grid.getSelectedPosition();
        gridFocusController.focus(grid, ((current + direction) % count + count) % count);
    }

    @Override
    protected void onStart() {
        super.onStart();
        screenViewModel.onScreenStarted();
        // Removing before posting leaves one pending run of each ticker, even if onStart runs
        // again without onStop.
        handler.removeCallbacks(refreshTicker);
        handler.removeCallbacks(accessTicker);
        handler.postDelayed(refreshTicker, REFRESH_TICK_MS);
        handler.postDelayed(accessTicker, ACCESS_TICK_MS);
        // The banner view is told about the host start and stop through resume and pause calls.
        adminPostBannerView.onHostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(refreshTicker);
        handler.removeCallbacks(accessTicker);
        adminPostBannerView.onHostPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null clears every pending runnable and message on this handler, both tickers
        // included.
        handler.removeCallbacksAndMessages(null);
        // Sockets live from onCreate to here, so content and access updates keep arriving while
        // the activity is stopped.
        contentUpdatesSocket.stop();
        deviceCommandSocket.stop();
        bannerAdController.destroy();
        gridFocusController.dispose();
        countryAdapter.dispose();
        channelAdapter.dispose();
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Ignores null states and any state that arrives while finishing or destroyed; otherwise the
     * latest state is recorded before anything else reads it.
     */
    private void renderScreenState(@Nullable MainScreenUiState state) {
        if (state == null || isDestroyed() || isFinishing()) {
            return;
        }
        latestState = state;
        AppConfigSnapshot snapshot = state.getAppConfigSnapshot();
        AppConfig config = snapshot != null ? snapshot.readOnlyConfig() : null;
        // Applied before the rest of the render, so the banner and dialog texts below already see
        // the new lastAppliedConfig.
        if (config != null && config != lastAppliedConfig) {
            lastAppliedConfig = config;
            applyRemoteConfigToUi(config);
        }
        renderSplash(state.isSplashVisible());
        renderBrowse(state.getBrowse());
        updateAdminPostBanner(state.getAdminPostText(), state.getAdminPostUrl(), state.getAdminPostButtonLabel());
        renderBlockingOperation(state.getBlockingOperation(), state.isLoading(), state.getLoadingMessage());
        // A grant only acts while this screen has an authorization in flight; the state machine
        // returns the new pending and in-flight values and the held row to launch, if any.
        if (state.getLaunchAuthorized() && authorizationInFlight) {
            LaunchAuthorizationStateMachine.AuthorizationResolution<ChannelRowModel> resolution =
                    LaunchAuthorizationStateMachine.onAuthorizationGranted(pendingLaunch);
            pendingLaunch = resolution.pendingRequest;
            authorizationInFlight = resolution.authorizationInFlight;
            if (resolution.launchRequest != null) {
                openPlayer(resolution.launchRequest);
            }
        }
    }

    private void handleScreenEffect(@Nullable MainScreenEffect effect) {
        if (effect == null || isDestroyed() || isFinishing()) {
            return;
        }
        // Exit finishes the screen and leaves the authorization fields untouched.
        if (effect instanceof MainScreenEffect.ExitScreen) {
            finish();
            return;
        }
        // Every dialog ends an authorization attempt without a grant, so a held press is dropped.
        LaunchAuthorizationStateMachine.AuthorizationResolution<ChannelRowModel> resolution =
                LaunchAuthorizationStateMachine.onAuthorizationRejected();
        pendingLaunch = resolution.pendingRequest;
        authorizationInFlight = resolution.authorizationInFlight;
        // Every dialog path ends in showRetryExitDialog, whose Retry reruns startup and whose Exit
        // finishes the screen.
        if (effect instanceof MainScreenEffect.ShowLaunchBlockedDialog) {
            showLaunchBlockedDialog(((MainScreenEffect.ShowLaunchBlockedDialog) effect).getState());
        } else if (effect instanceof MainScreenEffect.ShowAppConfigUnavailableDialog) {
            showRetryExitDialog(
                    resolveRemoteText("dialog.configLoadFailed.title", "Config Load Failed"),
                    resolveRemoteText("dialog.configLoadFailed.message", "Failed to load app configuration from backend.")
                            + "\n\n" + ((MainScreenEffect.ShowAppConfigUnavailableDialog) effect).getMessage(),
                    null);
        } else if (effect instanceof MainScreenEffect.ShowBackendUnavailableDialog) {
            // The reason goes into the remote message format, which falls back to the bare reason.
            String reason = ((MainScreenEffect.ShowBackendUnavailableDialog) effect).getMessage();
            Map<String, String> values = new LinkedHashMap<>();
            values.put("reason", reason);
            showRetryExitDialog(
                    resolveRemoteText("dialog.backendUnavailable.title", "Backend unavailable"),
                    RemoteUiHelper.formatText(
                            resolveRemoteText("dialog.backendUnavailable.messageFormat", "{reason}"), values),
                    null);
        }
    }

    private void requestChannelLaunch(@Nullable ChannelRowModel channel) {
        // Null and placeholder rows neither launch nor start authorization.
        if (channel == null || channel.isPlaceholder()) {
            return;
        }
        // Before the first rendered state the press counts as unauthorized.
        boolean authorized = latestState != null && latestState.getLaunchAuthorized();
        LaunchAuthorizationStateMachine.LaunchRequestResult<ChannelRowModel> result =
                LaunchAuthorizationStateMachine.onLaunchRequested(channel, authorized, authorizationInFlight);
        // pendingLaunch is taken from the result in every case; authorizationInFlight changes here
        // only when a new authorization starts.
        pendingLaunch = result.pendingRequest;
        if (result.shouldLaunchImmediately) {
            openPlayer(channel);
        } else if (result.shouldStartAuthorization) {
            // The startup sequence is the authorization: it ends in launchAuthorized or a dialog.
            authorizationInFlight = true;
            screenViewModel.onRetryStartup();
        }
    }

    /**
     * Copies the row fields into the extras that PlayerActivity reads by these keys; listCode is
     * the selected country code, or empty before any state.
     */
    private void openPlayer(ChannelRowModel channel) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("channelId", channel.getChannelId());
        intent.putExtra("channelName", channel.getDisplayName());
        intent.putExtra("streamUrl", channel.getStream());
        intent.putExtra("youtubeEmbed", channel.getYoutubeEmbed());
        intent.putExtra("countryCode", channel.getCountryCode());
        intent.putExtra("listCode", latestState != null ? latestState.getBrowse().getSelectedCountryCode() : "");
        startActivity(intent);
    }

    private void renderSplash(boolean visible) {
        splashOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Runs once, on the first render with the splash hidden: playback stops, the video view
        // hides and the post-splash warmup starts.
        if (!visible && !splashWarmupStarted) {
            splashWarmupStarted = true;
            splashVideo.stopPlayback();
            splashVideo.setVisibility(View.GONE);
            AppStartupWarmup.startPostSplashWarmup(this);
        }
    }

    private void renderBrowse(MainBrowseUiState browse) {
        // Each adapter gets its list, a version and the selected index; ensureVisible then scrolls
        // each grid to its selection.
        countryAdapter.submit(browse.getCountries(), browse.getCountriesVersion(), browse.getSelectedCountryIndex());
        channelAdapter.submit(browse.getChannels(), browse.getChannelsVersion(), browse.getSelectedChannelIndex());
        gridFocusController.ensureVisible(countryListView, browse.getSelectedCountryIndex());
        gridFocusController.ensureVisible(channelListView, browse.getSelectedChannelIndex());
        channelsTitle.setText(browse.getChannelsTitle());
        channelsSubtitle.setText(browse.getChannelsSubtitle());
        channelEmpty.setText(browse.getEmptyText());
        channelEmpty.setVisibility(browse.isEmpty() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the grid's space in the layout while the empty text
        // shows.
        channelListView.setVisibility(browse.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Zero stands for no message; only the NEED_MORE_CHARS and NO_RESULTS search states show
        // one.
        int messageRes = 0;
        if (browse.getSearchState() == ChannelSearchHelper.State.NEED_MORE_CHARS) {
            messageRes = R.string.channel_search_need_more;
        } else if (browse.getSearchState() == ChannelSearchHelper.State.NO_RESULTS) {
            messageRes = R.string.channel_search_no_results;
        }
        if (messageRes == 0) {
            channelSearchStatus.setText("");
            channelSearchStatus.setVisibility(View.GONE);
        } else {
            channelSearchStatus.setText(messageRes);
            channelSearchStatus.setVisibility(View.VISIBLE);
        }
        // setText is skipped when the text already matches, leaving the caret where the user put it.
        if (!TextUtils.equals(channelSearchInput.getText(), browse.getSearchDraft())) {
            channelSearchInput.setText(browse.getSearchDraft());
            // After a write the caret goes to the end of the new draft.
            channelSearchInput.setSelection(channelSearchInput.getText().length());
        }
    }

    private void renderBlockingOperation(@Nullable CancellableOperationUiState operation,
                                         boolean isLoading,
                                         @Nullable String loadingMessage) {
        // A visible cancellable operation takes precedence over the plain loading flag: its title,
        // message and cancel label replace the default loading title and loadingMessage.
        boolean operationVisible = operation != null && operation.getVisible();
        if (!operationVisible && !isLoading) {
            loadingSpinner.clearAnimation();
            loadingOverlay.setVisibility(View.GONE);
            return;
        }
        String title = operationVisible ? operation.getTitle() : getString(R.string.loading_title);
        String message = operationVisible ? operation.getMessage() : loadingMessage;
        loadingTitle.setText(title);
        loadingText.setText(message != null ? message : "");
        loadingText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // Cancel appears only for a visible operation that allows it; plain loading never shows
        // it.
        boolean cancelEnabled = operationVisible && operation.getCancelEnabled();
        if (operationVisible) {
            loadingCancelButton.setText(operation.getCancelLabel());
        }
        loadingCancelButton.setVisibility(cancelEnabled ? View.VISIBLE : View.GONE);
        loadingCancelButton.setEnabled(cancelEnabled);
        // The spinner animation starts only when the overlay turns visible, so repeated renders do
        // not restart it; the hide path clears it.
        if (loadingOverlay.getVisibility() != View.VISIBLE) {
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingSpinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_ring_spin));
        }
    }

    private void applyRemoteConfigToUi(AppConfig config) {
        AppConfig.Features features = config.features;
        countryAdapter.setUiConfig(config);
        channelAdapter.setUiConfig(config);
        // Each view's resource entry name is the key of its remote UI element, so these ids and
        // the remote element names must match.
        for (int id : new int[]{R.id.splash_brand, R.id.splash_title, R.id.splash_subtitle,
                R.id.splash_channels_count, R.id.loading_text, R.id.browse_categories_title,
                R.id.categories_hint}) {
            RemoteUiHelper.apply(findViewById(id), RemoteUiHelper.getElement(config, getResources().getResourceEntryName(id)));
        }
        channelSearchInput.setHint(resolveRemoteHint("channel_search_input", getString(R.string.channel_search_hint)));
        // Search, logo, installation ID and QR are shown when features is null; ads and the splash
        // video below need features present and their flag true.
        boolean showSearch = features == null || Boolean.TRUE.equals(features.showSearch);
        channelSearchInput.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        adminPostBannerView.applyRemoteConfig(config, "banner.adminPost", "banner.adminPost.text", "banner.adminPost.button");

        String logoUrl = config.branding != null ? config.branding.headerLogoUrl : null;
        boolean showLogo = features == null || Boolean.TRUE.equals(features.showHeaderLogo);
        headerLogo.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        if (showLogo && !TextUtils.isEmpty(logoUrl)) {
            RemoteImageLoader.loadInto(headerLogo, logoUrl, TOKEN,
                    ImageLoadSpec.fromView(headerLogo,
                            getResources().getDimensionPixelSize(R.dimen.browse_header_logo_width),
                            getResources().getDimensionPixelSize(R.dimen.browse_header_logo_height),
                            "header-logo", true, false),
                    null);
        }

        SubscriptionManager.Config subscriptionConfig = subscriptionManager.getConfig();
        installationIdView.setText("ID • " + subscriptionConfig.installationId);
        installationIdView.setVisibility(features == null || Boolean.TRUE.equals(features.showInstallationId)
                ? View.VISIBLE : View.GONE);
        boolean showQr = features == null || Boolean.TRUE.equals(features.showPaywallQr);
        headerQr.setVisibility(showQr ? View.VISIBLE : View.GONE);
        if (showQr) {
            QrCodeLoader.loadInto(headerQr, subscriptionConfig.qrImageUrl, subscriptionConfig.telegramLink,
                    getResources().getDimensionPixelSize(R.dimen.browse_header_qr_size));
        }

        // The ad manager takes the new ads config before resolving, so the banner comes from this
        // config.
        AdManager.getInstance(getApplicationContext()).updateConfig(config.ads);
        AdManager.ResolvedAd bannerAd = features != null && Boolean.TRUE.equals(features.showAds)
                ? AdManager.getInstance(getApplicationContext()).resolve(this, "main_banner")
                : null;
        // When no ad is resolved, the banner is hidden.
        if (bannerAd != null) {
            bannerAdController.show(bannerAd, resolveRemoteText("ad.mainBanner.title", null), null);
        } else {
            bannerAdController.hide();
        }

        // The splash video plays only while the splash is up; its URL is the splash_video element's.
        AppConfig.UiElementConfig videoElement = RemoteUiHelper.getElement(config, "splash_video");
        if (!splashWarmupStarted && features != null && Boolean.TRUE.equals(features.showSplashVideo)
                && videoElement != null && !TextUtils.isEmpty(videoElement.imageUrl)) {
            RemoteVideoLoader.loadToCache(this, videoElement.imageUrl, TOKEN, file -> {
                // Checked again when caching finishes, since by then the splash may be hidden or
                // the activity destroyed.
                if (file == null || splashWarmupStarted || isDestroyed()) {
                    return;
                }
                splashVideo.setVisibility(View.VISIBLE);
                splashVideo.setVideoPath(file.getAbsolutePath());
                splashVideo.start();
            });
        }
    }

    private void updateAdminPostBanner(@Nullable String text, @Nullable String url, @Nullable String buttonLabel) {
        AppConfig config = lastAppliedConfig;
        String message = text == null ? "" : text.trim();
        String postUrl = url == null ? "" : url.trim();
        String label = buttonLabel == null ? "" : buttonLabel.trim();
        // Without a config or features block the banner is allowed; only a showAdminBanner that is
        // not true hides it.
        boolean enabled = config == null || config.features == null || Boolean.TRUE.equals(config.features.showAdminBanner);
        // Blank text and a blank URL together clear and hide the banner.
        if (!enabled || (message.isEmpty() && postUrl.isEmpty())) {
            adminPostBannerView.setText("");
            adminPostBannerView.setAction("", null);
            adminPostBannerView.setVisibility(View.GONE);
            return;
        }
        // A visible banner already showing the same text is left alone, so repeated renders do not
        // report another impression.
        if (adminPostBannerView.getVisibility() == View.VISIBLE
                && TextUtils.equals(adminPostBannerView.getText(), message.isEmpty() ? postUrl : message)) {
            return;
        }
        // A blank label falls back to the URL and a blank URL gives no click action; with blank
        // text the URL is also the text shown, for example blank text plus a URL shows the URL
        // twice, as text and as the button label.
        adminPostBannerView.setAction(label.isEmpty() ? postUrl : label,
                postUrl.isEmpty() ? null : v -> openUrl(postUrl, true));
        adminPostBannerView.setText(message.isEmpty() ? postUrl : message);
        adminPostBannerView.setVisibility(View.VISIBLE);
        // Impressions are reported only for banners that carry an action.
        if (adminPostBannerView.hasAction()) {
            subscriptionManager.reportPostImpression("android_main_banner");
        }
    }

    /**
     * postClick picks the event reported before opening: a banner post click, or a payment intent
     * from the launch-blocked dialog.
     */
    private void openUrl(String url, boolean postClick) {
        if (postClick) {
            subscriptionManager.reportPostClick("android_main_banner");
        } else {
            subscriptionManager.notifyPaymentIntent();
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    private void showLaunchBlockedDialog(SubscriptionManager.DeviceState state) {
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        Map<String, String> values = new LinkedHashMap<>();
        // A null block reason becomes empty text; the config values go in as they are.
        values.put("reason", state.blockReason != null ? state.blockReason : "");
        values.put("installationId", cfg.installationId);
        values.put("priceText", cfg.priceText);
        values.put("supportContact", cfg.supportContact);
        values.put("supportPhone", cfg.supportPhone);
        values.put("telegramLink", cfg.telegramLink);
        String message = RemoteUiHelper.formatText(resolveRemoteText("dialog.launchBlocked.messageFormat",
                "{reason}\n\nID: {installationId}\n{priceText}\n{supportContact}  {supportPhone}"), values);
        ImageView qr = new ImageView(this);
        int qrSize = getResources().getDimensionPixelSize(R.dimen.paywall_qr_size);
        qr.setLayoutParams(new ViewGroup.LayoutParams(qrSize, qrSize));
        QrCodeLoader.loadInto(qr, cfg.qrImageUrl, cfg.telegramLink, qrSize);
        showRetryExitDialog(resolveRemoteText("dialog.launchBlocked.title", "Access stopped"), message, qr);
        // The neutral button is added before show, because showRetryExitDialog leaves a dialog
        // with a view unshown.
        activeDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                resolveRemoteText("dialog.launchBlocked.telegramButton", "Telegram"),
                (dialog, which) -> openUrl(cfg.telegramLink, false));
        activeDialog.show();
    }

    /**
     * Builds the Retry / Exit dialog; it is shown at once unless a view is passed, in which case
     * the caller adds its own button and shows it.
     */
    private void showRetryExitDialog(String title, String message, @Nullable View view) {
        // One dialog is kept at a time; the previous one is dismissed before it is replaced.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        // Not cancelable, so back presses and outside taps cannot close it; the user has to pick
        // Retry or Exit.
        activeDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(resolveRemoteText("dialog.button.retry", "Retry"),
                        (dialog, which) -> screenViewModel.onRetryStartup())
                .setNegativeButton(resolveRemoteText("dialog.button.exit", "Exit"), (dialog, which) -> finish())
                .create();
        if (view == null) {
            activeDialog.show();
        }
    }

    private String resolveRemoteText(String key, @Nullable String fallback) {
        // Both lookups read lastAppliedConfig, so text resolved before the first config, or during
        // a render right after a language switch, uses a null config.
        return RemoteUiHelper.resolveText(lastAppliedConfig, key, fallback);
    }

    private String resolveRemoteHint(String key, String fallback) {
        return RemoteUiHelper.resolveHint(lastAppliedConfig, key, fallback);
    }

    /**
     * True only when focus sits inside a channel row, not on the grid itself or anywhere else.
     */
    private boolean isChannelListFocused() {
        View focused = getWindow().getDecorView().findFocus();
        return focused != null && focused != channelListView && channelListView.findContainingItemView(focused) != null;
    }

    /**
     * On a channel row, the right arrow or a long press of OK toggles the favourite (the screen's
     * hint texts say so); the OK release after a long press is consumed so it opens no player.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key handling below applies only while a channel row has focus and the banner action does
        // not.
        if (adminPostBannerView.isActionFocused() || !isChannelListFocused()) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        // Only the first down of the right arrow counts, so holding it toggles once; OK counts on
        // its long-press down.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getRepeatCount() == 0)
                || (ok && event.isLongPress()))) {
            // Set only for OK, so a right-arrow toggle never swallows a later OK release.
            okLongPressHandled = ok;
            toggleFavoriteForFocusedChannel();
            return true;
        }
        if (ok && event.getAction() == KeyEvent.ACTION_UP && okLongPressHandled) {
            okLongPressHandled = false;
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Finds the row holding the focused view and toggles its favourite by identity key;
     * placeholder rows and views outside the adapter are ignored.
     */
    private void toggleFavoriteForFocusedChannel() {
        View focused = getWindow().getDecorView().findFocus();
        View item = focused != null ? channelListView.findContainingItemView(focused) : null;
        int position = item != null ? channelListView.getChildAdapterPosition(item) : RecyclerView.NO_POSITION;
        ChannelRowModel channel = position >= 0 ? channelAdapter.getItem(position) : null;
        if (channel == null || channel.isPlaceholder()) {
            return;
        }
        screenViewModel.toggleFavorite(channel.getIdentityKey());
        // The toast reads getFavoriteVisible from the row as rendered before the toggle, so a
        // visible star means the favourite was just removed.
        Toast.makeText(this, channel.getFavoriteVisible()
                        ? resolveRemoteText("toast.favoriteRemoved", "☆ Removed from favorites")
                        : resolveRemoteText("toast.favoriteAdded", "★ Added to favorites"),
                Toast.LENGTH_SHORT).show();
    }
}
