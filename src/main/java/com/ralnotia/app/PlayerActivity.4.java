package com.ralnotia.app;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import java.util.Collections;
import java.util.List;

public class PlayerActivity extends AppCompatActivity {
    private AdOverlayController adOverlayController;
    private AdminPostBannerView adminPostBannerView;
    private AppConfigRepository appConfigRepository;
    private ChannelListAdapter browserChannelAdapter;
    private CountryListAdapter browserCountryAdapter;
    private String channelId;
    private String channelName;
    private String countryCode;
    private View errorOverlay;
    private FavoritesManager favoritesManager;
    private GestureDetectorCompat gestureDetector;
    private String listCode;
    private View loadingOverlay;
    private View paywallOverlay;
    private UiPerformanceProfile performanceProfile;
    private View playerChannelHeaderBlock;
    private View playerChannelOverlay;
    private Button playerMobileBackToCategoriesButton;
    private Button playerMobileCloseOverlayButton;
    private Button playerMobileOpenChannelsButton;
    private View playerMobileOverlayActions;
    private SafeTextureView playerSurface;
    private SurfaceView playerSurfaceView;
    private PlayerScreenViewModel screenViewModel;
    private String streamUrl;
    @Nullable
    private SubscriptionManager subscriptionManager;
    private String youtubeEmbed;
    private String lastAdminPostText = null;
    private String lastAdminPostUrl = null;
    private String lastAdminPostButtonLabel = null;
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    private List<CountryRowModel> availableCountries = Collections.emptyList();
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private int currentChannelIndex = -1;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private BrowseDensityMode overlayDensityMode = BrowseDensityMode.TV;
    private float displayDensity = 1f;
    private float swipeMinDistancePx = 72f;
    private boolean softwareDecoderForced = false;
    private boolean constrainedMemoryDevice = false;
    private boolean weakStreamingDevice = false;
    private boolean tvUi = true;
    private boolean mobileTouchUi = false;
    private long lastSwipeAtMs = 0L;
    private boolean cleartextWarningShown = false;

    private float swipeDownX = 0f;
    private float swipeDownY = 0f;
    private long swipeDownAtMs = 0L;
    private boolean swipeTracking = false;
    private boolean restoreOverlayStatePending = false;
    private boolean restoreOverlayVisible = false;

    /**
     * True on the mobile touch UI in every density mode except MOBILE_LANDSCAPE, including a null
     * mode. This is the two-step overlay where categories and channels are shown one at a time.
     */
    private boolean shouldUseCompactMobileOverlay(@Nullable BrowseDensityMode mode) {
        return mobileTouchUi
                && mode != BrowseDensityMode.MOBILE_LANDSCAPE;
    }

    private void applyPlayerMobileChromeLayout() {
        BrowseDensityMode currentMode = resolveOverlayDensityMode();
        overlayDensityMode = currentMode;
        if (browserCountryAdapter != null) {
            browserCountryAdapter.setDensityMode(currentMode);
        }
        if (browserChannelAdapter != null) {
            browserChannelAdapter.setDensityMode(overlayDensityMode);
        }
        boolean shouldShowMobileChrome = mobileTouchUi;
        // "Compact" chrome here means landscape sizing. It is separate from the two-step overlay
        // chosen by shouldUseCompactMobileOverlay.
        boolean compactMobileChrome = overlayDensityMode == BrowseDensityMode.MOBILE_LANDSCAPE;

        if (playerMobileOpenChannelsButton != null) {
            playerMobileOpenChannelsButton.setVisibility(shouldShowMobileOverlayTrigger() ? View.VISIBLE : View.GONE);
            playerMobileOpenChannelsButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    compactMobileChrome ? 12.5f : 14f
            );
            playerMobileOpenChannelsButton.setPadding(
                    dpToPx(compactMobileChrome ? 14 : 16),
                    dpToPx(compactMobileChrome ? 8 : 10),
                    dpToPx(compactMobileChrome ? 14 : 16),
                    dpToPx(compactMobileChrome ? 8 : 10)
            );
        }

        if (playerMobileOverlayActions != null) {
            playerMobileOverlayActions.setVisibility(
                    shouldShowMobileChrome && isChannelOverlayVisible() ? View.VISIBLE : View.GONE
            );
        }

        if (playerMobileBackToCategoriesButton != null) {
            // The back button exists only in the two-step overlay while its channel step is shown.
            boolean showBackToCategories = shouldUseCompactMobileOverlay(overlayDensityMode)
                    && overlayBrowseStep == BrowseStep.CHANNELS;
            playerMobileBackToCategoriesButton.setVisibility(showBackToCategories ? View.VISIBLE : View.GONE);
            playerMobileBackToCategoriesButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    compactMobileChrome ? 12f : 13f
            );
            if (playerMobileCloseOverlayButton != null) {
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) playerMobileCloseOverlayButton.getLayoutParams();
                if (lp != null) {
                    // The close button gets an 8 dp gap only when the back button sits beside it.
                    lp.setMarginStart(
                            showBackToCategories ? dpToPx(8) : 0
                    );
                    playerMobileCloseOverlayButton.setLayoutParams(lp);
                }
            }
        }

        if (playerMobileCloseOverlayButton != null) {
            playerMobileCloseOverlayButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    compactMobileChrome ? 12f : 13f
            );
        }

        if (playerChannelHeaderBlock != null) {
            // Header padding in dp (horizontal/vertical) is 10/8 on mobile landscape, 12/10 on
            // other mobile layouts and 14/12 otherwise.
            int headerHorizontalPadding = dpToPx(shouldShowMobileChrome ? (compactMobileChrome ? 10 : 12) : 14);
            int headerVerticalPadding = dpToPx(shouldShowMobileChrome ? (compactMobileChrome ? 8 : 10) : 12);
            playerChannelHeaderBlock.setPadding(
                    headerHorizontalPadding,
                    headerVerticalPadding,
                    headerHorizontalPadding,
                    headerVerticalPadding
            );
        }
    }

    /**
     * The channels button is hidden while the overlay itself or any paywall, error, loading or ad
     * layer is on screen.
     */
    private boolean shouldShowMobileOverlayTrigger() {
        if (!mobileTouchUi || isChannelOverlayVisible()) {
            return false;
        }
        if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        return adOverlayController == null || !adOverlayController.isVisible();
    }

    private boolean shouldUseFlatWeakDrawables() {
        return constrainedMemoryDevice
                || (performanceProfile != null && performanceProfile.getUseFlatWeakDrawables());
    }

    private void setOverlayBrowseStep(@Nullable BrowseStep step) {
        // A null step falls back to CATEGORIES. Country focus always follows the step.
        overlayBrowseStep = step == null ? BrowseStep.CATEGORIES : step;
        browserCountriesFocused = overlayBrowseStep == BrowseStep.CATEGORIES;
    }

    private void restoreOverlayStateIfNeeded() {
        // This runs once per pending restore, and only on the mobile touch UI. On TV the pending
        // flag stays set.
        if (!restoreOverlayStatePending || !mobileTouchUi) {
            return;
        }
        restoreOverlayStatePending = false;
        // Clamp into [0, size - 1]. For example, with 5 countries, index 9 becomes 4. With an
        // empty list the index becomes 0, selectedScope is null and the search scope is reset to
        // "".
        browserCountryIndex = Math.max(
                0,
                Math.min(browserCountryIndex, Math.max(availableCountries.size() - 1, 0))
        );
        // Re-applying the current step re-syncs browserCountriesFocused with it.
        setOverlayBrowseStep(overlayBrowseStep);
        CountryRowModel selectedScope = browserCountryIndex >= 0 && browserCountryIndex < availableCountries.size()
                ? availableCountries.get(browserCountryIndex)
                : null;
        applySearchScope(selectedScope != null ? selectedScope.getCode() : "", false);
        syncSearchInputText();
        if (restoreOverlayVisible) {
            showChannelOverlay(true, overlayBrowseStep, false);
        } else {
            // showChannelOverlay is not called on this path, so the compact flag is computed here
            // before the overlay is refreshed and hidden.
            compactChannelOverlay = shouldUseCompactMobileOverlay(resolveOverlayDensityMode());
            refreshBrowserOverlay();
            hideChannelOverlay();
        }
        restoreOverlayVisible = false;
    }

    private void updateAdminPostBanner(@Nullable String text, @Nullable String url, @Nullable String buttonLabel) {
        if (adminPostBannerView == null) {
            return;
        }
        AppConfig appConfig = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        // The banner is suppressed only when a loaded config says so. A missing config or missing
        // features block leaves it enabled. The cached last* values are left as they were.
        if (appConfig != null && appConfig.features != null &&
                !Boolean.TRUE.equals(appConfig.features.showAdminBanner)) {
            // Any running animation is cancelled first, so it cannot overwrite the alpha and
            // translation reset that follows.
            adminPostBannerView.animate().cancel();
            adminPostBannerView.setText("");
            adminPostBannerView.setAction("", null);
            adminPostBannerView.setAlpha(1f);
            adminPostBannerView.setTranslationY(0f);
            adminPostBannerView.setVisibility(View.GONE);
            return;
        }

        String normalizedMessage = text == null ? "" : text.trim();
        String normalizedUrl = url == null ? "" : url.trim();
        String normalizedButtonLabel = buttonLabel == null ? "" : buttonLabel.trim();
        // A banner shows with a message, a URL or both. With only a URL, that URL is used as the
        // text below.
        boolean shouldShow = !TextUtils.isEmpty(normalizedMessage) || !TextUtils.isEmpty(normalizedUrl);
        boolean wasVisible = adminPostBannerView.getVisibility() == View.VISIBLE;
        boolean sameUrl = TextUtils.equals(lastAdminPostUrl, normalizedUrl);
        boolean sameButtonLabel = TextUtils.equals(lastAdminPostButtonLabel, normalizedButtonLabel);
        // Nothing to do when the same banner is already on screen.
        if (shouldShow && TextUtils.equals(lastAdminPostText, normalizedMessage)
                && sameUrl && sameButtonLabel && wasVisible) {
            return;
        }
        lastAdminPostText = shouldShow ? normalizedMessage : null;
        lastAdminPostUrl = TextUtils.isEmpty(normalizedUrl) ? null : normalizedUrl;
        lastAdminPostButtonLabel = TextUtils.isEmpty(normalizedButtonLabel) ? null : normalizedButtonLabel;
        adminPostBannerView.animate().cancel();
        adminPostBannerView.setAlpha(1f);
        adminPostBannerView.setTranslationY(0f);
        // The button label falls back to the URL. The click handler is only attached when there is
        // a URL.
        String actionText = normalizedButtonLabel.isEmpty() ? normalizedUrl : normalizedButtonLabel;
        adminPostBannerView.setAction(
                actionText,
                TextUtils.isEmpty(normalizedUrl) ? null : view -> openAdminPostUrl()
        );

        if (!shouldShow) {
            adminPostBannerView.setText("");
            adminPostBannerView.setAction("", null);
            adminPostBannerView.setAlpha(1f);
            adminPostBannerView.setTranslationY(0f);
            adminPostBannerView.setVisibility(View.GONE);
            return;
        }
        adminPostBannerView.setVisibility(View.VISIBLE);
        adminPostBannerView.setText(normalizedMessage.isEmpty() ? normalizedUrl : normalizedMessage);
        bringPlayerOverlaysToFront();

        // On TV, focus moves to the action only when the banner newly appears or its action
        // changed. Repeated updates do not steal focus from the player.
        if (tvUi && adminPostBannerView.hasAction()
                && (!wasVisible || !sameUrl || !sameButtonLabel)) {
            adminPostBannerView.requestActionFocus();
        }
        // An impression is reported on every update that reaches this point with an action.
        if (subscriptionManager != null && adminPostBannerView.hasAction()) {
            subscriptionManager.reportPostImpression("android_player_banner");
        }
    }

    private void readIntent() {
        channelId = getIntent().getStringExtra("channelId");
        channelName = getIntent().getStringExtra("channelName");
        streamUrl = getIntent().getStringExtra("streamUrl");
        youtubeEmbed = getIntent().getStringExtra("youtubeEmbed");
        countryCode = getIntent().getStringExtra("countryCode");
        listCode = getIntent().getStringExtra("listCode");
        // An empty or missing listCode falls back to countryCode, which may itself be null.
        if (TextUtils.isEmpty(listCode)) {
            listCode = countryCode;
        }
    }

    /**
     * TV hides both system bars with sticky immersive mode. The mobile variant below only lays
     * content out behind the bars and leaves them visible.
     */
    private void applyTvWindowMode() {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    private void applyMobileWindowMode() {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    private void applyWindowMode() {
        if (tvUi) {
            applyTvWindowMode();
            return;
        }
        applyMobileWindowMode();
    }

    private void maybeWarnCleartextStream() {
        // The warning is logged at most once per activity instance. The prefix check is
        // case-sensitive.
        if (!cleartextWarningShown
                && streamUrl != null
                && streamUrl.startsWith("http://")) {
            cleartextWarningShown = true;
            Log.w("RalnoTia.PlayerActivity", "Opening cleartext HTTP stream: " + streamUrl);
        }
    }

    private void setupTouchGestures() {
        if (tvUi) {
            return;
        }
        if (!mobileTouchUi || (playerSurface == null && playerSurfaceView == null)) {
            return;
        }

        // Both thresholds scale with density. For example, at 2.0 a fling must cover 144 px and
        // move at 1500 px/s or faster.
        float thresholdPx = 72f * displayDensity;
        float velocityPx = 750f * displayDensity;

        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown claims the gesture from its first event, so the later
                // events that a fling needs are delivered.
                return true;
            }

            @Override
            public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY
            ) {
                if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
                    return false;
                }
                if (adOverlayController != null && adOverlayController.isVisible()) {
                    return false;
                }
                if (isChannelOverlayVisible()) {
                    return false;
                }
                if (e1 == null || e2 == null) {
                    return false;
                }

                long now = System.currentTimeMillis();
                // This is the same debounce used in dispatchTouchEvent. One physical swipe must
                // not both open the overlay and toggle a favorite.
                if (now - lastSwipeAtMs < 450L) {
                    return false;
                }

                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();
                float absDx = Math.abs(deltaX);
                float absDy = Math.abs(deltaY);

                if (absDx > absDy) {
                    if (absDx < thresholdPx || Math.abs(velocityX) < velocityPx) {
                        return false;
                    }
                    if (deltaX > 0) {
                        showChannelOverlay(true);
                    } else {
                        toggleFavoriteForCurrentChannel();
                    }
                    lastSwipeAtMs = now;
                    return true;
                }

                if (absDy < thresholdPx || Math.abs(velocityY) < velocityPx) {
                    return false;
                }
                // An upward swipe (negative deltaY) moves to the previous channel, and a downward
                // one to the next.
                if (deltaY < 0) {
                    switchChannel(-1);
                } else {
                    switchChannel(1);
                }

                lastSwipeAtMs = now;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });

        attachPlaybackTouchTarget(playerSurface);
        attachPlaybackTouchTarget(playerSurfaceView);
        if (playerChannelOverlay != null) {
            GestureDetectorCompat overlayGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(
                    MotionEvent e1,
                    MotionEvent e2,
                    float velocityX,
                    float velocityY
                ) {
                    // Overlay flings only act in the compact two-step overlay. There is no
                    // debounce here, unlike the surface fling.
                    if (!isChannelOverlayVisible() || !compactChannelOverlay) {
                        return false;
                    }
                    if (e1 == null || e2 == null) {
                        return false;
                    }

                    float deltaX = e2.getX() - e1.getX();
                    float deltaY = e2.getY() - e1.getY();
                    float absDx = Math.abs(deltaX);
                    float absDy = Math.abs(deltaY);
                    if (absDx < thresholdPx || Math.abs(velocityX) < velocityPx) {
                        return false;
                    }
                    if (absDx <= absDy) {
                        return false;
                    }

                    if (deltaX > 0) {
                        if (overlayBrowseStep != BrowseStep.CATEGORIES) {
                            setOverlayBrowseStep(BrowseStep.CATEGORIES);
                            refreshBrowserOverlayChromeOnly();
                        }
                    } else {
                        if (overlayBrowseStep == BrowseStep.CHANNELS) {
                            toggleFavoriteForBrowserSelectedChannel();
                        } else {
                            setOverlayBrowseStep(BrowseStep.CHANNELS);
                            refreshBrowserOverlayChromeOnly();
                        }
                    }
                    return true;
                }
            });

            playerChannelOverlay.setOnTouchListener((v, event) -> {
                overlayGestureDetector.onTouchEvent(event);
                // The detector only observes. Returning false leaves scrolling and clicks in the
                // overlay lists to their own views.
                return false;
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mobileTouchUi && event != null) {
            if (adOverlayController != null && adOverlayController.isVisible()) {
                return super.dispatchTouchEvent(event);
            }
            if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
                return super.dispatchTouchEvent(event);
            }

            float thresholdPx = swipeMinDistancePx;
            // The swipe logic only observes. Every event still reaches super below, so buttons and
            // lists keep working after a swipe has been acted on.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeTracking = true;
                    swipeDownX = event.getX();
                    swipeDownY = event.getY();
                    swipeDownAtMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                // CANCEL ends tracking like UP. A gesture that a child cancels still counts as a
                // swipe if it travelled far enough.
                case MotionEvent.ACTION_CANCEL:
                    if (!swipeTracking) {
                        break;
                    }
                    swipeTracking = false;
                    float deltaX = event.getX() - swipeDownX;
                    float deltaY = event.getY() - swipeDownY;
                    float absDx = Math.abs(deltaX);
                    float absDy = Math.abs(deltaY);
                    // Only horizontal swipes are handled here. The comparison uses raw pixels
                    // (swipeMinDistancePx, 72 by default), while the surface fling uses
                    // density-scaled values.
                    if (absDx > thresholdPx && absDx > absDy) {
                        long now = System.currentTimeMillis();
                        // This 450 ms window is shared with the surface onFling. This handler runs
                        // before super dispatches the UP, so when both see the same horizontal
                        // swipe, the stamp set below makes onFling skip it.
                        if (now - lastSwipeAtMs >= 450L) {
                            if (deltaX > 0) {
                                if (isChannelOverlayVisible()) {
                                    if (compactChannelOverlay) {
                                        setOverlayBrowseStep(BrowseStep.CATEGORIES);
                                        refreshBrowserOverlayChromeOnly();
                                    }
                                } else {
                                    showChannelOverlay(true);
                                }
                            } else {
                                if (isChannelOverlayVisible()
                                        && compactChannelOverlay
                                        && overlayBrowseStep == BrowseStep.CATEGORIES) {
                                    setOverlayBrowseStep(BrowseStep.CHANNELS);
                                    refreshBrowserOverlayChromeOnly();
                                } else if (isChannelOverlayVisible()
                                        && compactChannelOverlay
                                        && overlayBrowseStep == BrowseStep.CHANNELS) {
                                    toggleFavoriteForBrowserSelectedChannel();
                                } else {
                                    toggleFavoriteForCurrentChannel();
                                }
                            }
                            lastSwipeAtMs = now;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void toggleFavoriteForCurrentChannel() {
        // currentChannelIndex is -1 when no channel is selected. It and any out-of-range index
        // resolve to null, and the toggle then does nothing.
        ChannelRowModel current = currentChannelIndex >= 0 && currentChannelIndex < countryChannels.size()
                ? countryChannels.get(currentChannelIndex)
                : null;
        toggleFavoriteForChannel(current);
    }

    private void toggleFavoriteForBrowserSelectedChannel() {
        ChannelRowModel selected = browserChannelIndex >= 0 && browserChannelIndex < browserChannels.size()
                ? browserChannels.get(browserChannelIndex)
                : null;
        toggleFavoriteForChannel(selected);
    }

    private void toggleFavoriteForChannel(@Nullable ChannelRowModel channel) {
        // Placeholder rows have no favorite state and are ignored.
        if (favoritesManager == null || channel == null || channel.isPlaceholder()) {
            return;
        }
        String key = channel.getIdentityKey();
        boolean added = !favoritesManager.isFavorite(key);
        if (screenViewModel != null) {
            if (added) {
                screenViewModel.addFavorite(key);
            } else {
                screenViewModel.removeFavorite(key);
            }
        } else {
            favoritesManager.toggleFavorite(key);
        }
        // With a view model, the toast uses the state computed before the change. Without one, it
        // reads the manager again after toggling.
        Toast.makeText(
            this,
            (screenViewModel != null ? added : favoritesManager.isFavorite(key))
                ? resolveRemoteText("toast.favoriteAdded", "★ Added to favorites")
                : resolveRemoteText("toast.favoriteRemoved", "☆ Removed from favorites"),
            Toast.LENGTH_SHORT
        ).show();
    }

    private void initializePlayer() {
        int profile = getStreamStartupProfile(streamUrl);
        // Bit 1 of the startup profile forces the software decoder; weak devices drop it.
        if (weakStreamingDevice && (profile & 1) != 0) {
            // The flag is dropped both from the local copy and through
            // clearStreamStartupProfileFlag for this stream URL.
            profile &= ~1;
            clearStreamStartupProfileFlag(streamUrl, 1);
        }
        softwareDecoderForced = (profile & 1) != 0;
        initializePlayer(softwareDecoderForced);
    }

}
