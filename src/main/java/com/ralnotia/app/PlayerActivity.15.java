package com.ralnotia.app;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerActivity extends AppCompatActivity {

    private static final Pattern PAYWALL_TOKEN_PATTERN =
            Pattern.compile("\\{(installationId|priceText|supportContact|supportPhone|telegramLink)\\}");

    private View paywallOverlay;
    private TextView paywallTitle;
    private TextView paywallSubtitle;
    private TextView paywallIdentifierLabel;
    private TextView paywallIdentifier;
    private TextView paywallContactLabel;
    private TextView paywallContact;
    private TextView paywallState;
    private Button paywallTelegramButton;
    private Button paywallCopyButton;
    private Button paywallPostButton;
    private ImageView paywallQr;

    private View errorOverlay;
    private View playerChannelOverlay;
    private SubscriptionManager subscriptionManager;
    private ChannelRepository channelRepository;
    private AppConfigRepository appConfigRepository;
    private FavoritesManager favoritesManager;
    private AnalyticsManager analyticsManager;
    private AdOverlayController adOverlayController;
    private AdminPostBannerView adminPostBannerView;

    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private boolean legacyRemoteInputDevice = false;
    private final RemoteKeyDebouncer remoteKeyDebouncer = new RemoteKeyDebouncer(140L);
    private boolean overlayOkLongPressHandled = false;
    private boolean suppressOverlayOkOnKeyUp = false;

    private ExoPlayer exoPlayer;

    private SubscriptionManager.AccessStatus accessStatus;

    private void showPaywall() {
        // The texts are filled while the overlay is still hidden, so updatePaywallUi skips its own
        // QR load. The explicit call after the overlay becomes visible then loads the QR once. The
        // focus chain below relies on the button visibilities set in that first call.
        updatePaywallUi();
        paywallOverlay.setVisibility(View.VISIBLE);
        applyPaywallBranding(appConfigRepository != null ? appConfigRepository.getConfig() : null);
        updatePaywallRemoteAssets();
        hideLoading();
        pauseAndClearPlaybackForAccessGate();
        // Focus goes to the first visible button in the order post, Telegram, copy. If none is
        // visible, the overlay itself takes focus so remote keys still reach the activity.
        if (paywallPostButton != null && paywallPostButton.getVisibility() == View.VISIBLE) {
            paywallPostButton.requestFocus();
        } else if (paywallTelegramButton != null && paywallTelegramButton.getVisibility() == View.VISIBLE) {
            paywallTelegramButton.requestFocus();
        } else if (paywallCopyButton != null && paywallCopyButton.getVisibility() == View.VISIBLE) {
            paywallCopyButton.requestFocus();
        } else {
            paywallOverlay.requestFocus();
        }
        subscriptionManager.notifyPaymentIntent();
    }

    private void hidePaywall() {
        paywallOverlay.setVisibility(View.GONE);
    }

    private void updatePaywallUi() {
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        AppConfig.Paywall paywallConfig = getPaywallConfig();
        AppConfig appConfig = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        boolean stoppedByAdmin = isStoppedByAdmin();

        paywallTitle.setText(resolvePaywallText(
                stoppedByAdmin ? paywallConfig.titleStopped : paywallConfig.title, null, cfg));
        paywallSubtitle.setText(resolvePaywallText(
                stoppedByAdmin ? paywallConfig.subtitleStopped : paywallConfig.subtitle, null, cfg));
        if (paywallIdentifierLabel != null) {
            paywallIdentifierLabel.setText(resolvePaywallText(
                    paywallConfig.identifierLabel,
                    null,
                    cfg
            ));
        }
        paywallIdentifier.setText(resolvePaywallText(paywallConfig.identifierText, null, cfg));
        if (paywallContactLabel != null) {
            paywallContactLabel.setText(resolvePaywallText(
                    paywallConfig.contactLabel, null, cfg
            ));
        }
        paywallContact.setText(resolvePaywallText(
                stoppedByAdmin ? paywallConfig.contactTextStopped : paywallConfig.contactText,
                null,
                cfg
        ));
        // A bot that is not configured always shows the missing-bot text. Otherwise "active" wins
        // over the admin stop, and pending is the remaining case. accessStatus must be non-null
        // whenever cfg.botConfigured is true.
        paywallState.setText(
                cfg.botConfigured
                        ? ("active".equals(accessStatus.status)
                        ? resolvePaywallText(paywallConfig.stateActiveText, null, cfg)
                        : stoppedByAdmin
                        ? resolvePaywallText(paywallConfig.stateStoppedText, null, cfg)
                        : resolvePaywallText(paywallConfig.statePendingText, null, cfg))
                        : resolvePaywallText(paywallConfig.stateBotMissingText, null, cfg)
        );

        paywallTelegramButton.setText(resolvePaywallText(paywallConfig.telegramButtonText, null, cfg));
        paywallCopyButton.setText(resolvePaywallText(paywallConfig.copyButtonText, null, cfg));
        SubscriptionManager.DeviceState deviceState = subscriptionManager.getLocalDeviceState();
        String postUrl = deviceState != null ? safeString(deviceState.postUrl).trim() : "";
        String postButtonText = deviceState != null ? safeString(deviceState.postButtonLabel).trim() : "";
        // An absent app config or feature block shows the post button whenever a URL exists. Once
        // features are present, the flag must be explicitly TRUE, so a null flag hides it.
        boolean showPostButton = paywallPostButton != null
                && !TextUtils.isEmpty(postUrl)
                && (appConfig == null
                || appConfig.features == null
                || Boolean.TRUE.equals(appConfig.features.showPaywallPostButton));
        if (paywallPostButton != null) {
            paywallPostButton.setVisibility(showPostButton ? View.VISIBLE : View.GONE);
            paywallPostButton.setText(TextUtils.isEmpty(postButtonText)
                    ? resolveRemoteText("paywall_post_button", postUrl)
                    : postButtonText);
            paywallPostButton.setEnabled(showPostButton);
            paywallPostButton.setFocusable(showPostButton);
            // An impression is reported on every refresh that shows the button, not once per
            // paywall display.
            if (showPostButton && subscriptionManager != null) {
                subscriptionManager.reportPostImpression("android_paywall");
            }
        }

        // Without app config or features, the Telegram, copy, QR and identifier views keep
        // whatever visibility they already had.
        if (paywallTelegramButton != null && appConfig != null && appConfig.features != null) {
            boolean enabled = Boolean.TRUE.equals(appConfig.features.showPaywallTelegramButton);
            paywallTelegramButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            paywallTelegramButton.setEnabled(enabled);
        }

        if (paywallCopyButton != null && appConfig != null && appConfig.features != null) {
            boolean enabled = Boolean.TRUE.equals(appConfig.features.showPaywallCopyButton);
            paywallCopyButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            paywallCopyButton.setEnabled(enabled);
        }

        if (paywallQr != null && appConfig != null && appConfig.features != null) {
            paywallQr.setVisibility(Boolean.TRUE.equals(appConfig.features.showPaywallQr) ? View.VISIBLE : View.GONE);
        }

        if (paywallIdentifier != null && appConfig != null && appConfig.features != null) {
            boolean showIdentifier = Boolean.TRUE.equals(appConfig.features.showInstallationId);
            paywallIdentifier.setVisibility(showIdentifier ? View.VISIBLE : View.GONE);
            if (paywallIdentifierLabel != null) {
                paywallIdentifierLabel.setVisibility(showIdentifier ? View.VISIBLE : View.GONE);
            }
        }

        // The QR is reloaded only while the overlay is on screen; showPaywall loads it itself
        // after making the overlay visible.
        if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
            updatePaywallRemoteAssets();
        }
        applyPlayerMobileChromeLayout();
    }

    private void updatePaywallRemoteAssets() {
        if (paywallQr == null) return;
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        QrCodeLoader.loadInto(
                paywallQr,
                cfg.qrImageUrl,
                cfg.telegramLink,
                getResources().getDimensionPixelSize(R.dimen.paywall_qr_size)
        );
    }

    /**
     * Rounds up to whole seconds and clamps negatives to zero, then prints minutes:seconds without
     * wrapping to hours. Examples: 61001 ms gives 62 s, "01:02"; 59999 ms gives "01:00"; 3600000
     * ms gives "60:00"; -5 ms gives "00:00".
     */
    private static String formatRemainingTime(long millis) {
        long totalSeconds = Math.max((long) Math.ceil(millis / 1000d), 0L);
        long mm = totalSeconds / 60;
        long ss = totalSeconds % 60;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", mm, ss);
    }

    private void openTelegramBot() {
        // The payment intent is reported before the link is opened, so it counts even when no app
        // can open the link.
        subscriptionManager.notifyPaymentIntent();
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        AppConfig.Paywall paywallConfig = getPaywallConfig();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cfg.telegramLink));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
            String message = resolvePaywallText(paywallConfig.telegramOpenErrorText, null, cfg);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openAdminPostUrl() {
        SubscriptionManager.DeviceState deviceState = subscriptionManager.getLocalDeviceState();
        String postUrl = deviceState != null ? safeString(deviceState.postUrl).trim() : "";
        if (TextUtils.isEmpty(postUrl)) return;
        try {
            // The click is reported before startActivity, so it is counted even if the launch then
            // fails. Failures are otherwise silent.
            if (subscriptionManager != null) {
                subscriptionManager.reportPostClick("android_paywall");
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
        }
    }

    private void copyInstallationId() {
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        AppConfig.Paywall paywallConfig = getPaywallConfig();
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("installationId", cfg.installationId);
                cm.setPrimaryClip(clip);
                // After a successful copy, an empty toast text means no toast at all.
                String message = resolvePaywallText(paywallConfig.copyToastText, null, cfg);
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached only when the clipboard service is absent or copying threw. The toast then
        // carries the ID so the user can still read it off the screen.
        Toast.makeText(
                this,
                resolveRemoteText("toast.copyInstallationId", cfg.installationId),
                Toast.LENGTH_SHORT
        ).show();
    }

    private AppConfig.Paywall getPaywallConfig() {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        // Never returns null; a fresh Paywall stands in when no config is loaded.
        return config != null && config.paywall != null ? config.paywall : new AppConfig.Paywall();
    }

    /**
     * Fills the five tokens in PAYWALL_TOKEN_PATTERN from cfg, each null field becoming "". An
     * empty template falls back to fallback, and an empty result or a null cfg returns the value
     * untouched. Example: "ID {installationId}" with ID "x9" gives "ID x9"; "{other}" stays as
     * typed.
     */
    private String resolvePaywallText(
            String template,
            String fallback,
            SubscriptionManager.Config cfg
    ) {
        String value = TextUtils.isEmpty(template) ? fallback : template;
        if (TextUtils.isEmpty(value) || cfg == null) {
            return value;
        }
        Matcher matcher = PAYWALL_TOKEN_PATTERN.matcher(value);
        if (!matcher.find()) {
            return value;
        }

        StringBuffer out = new StringBuffer(value.length() + 32);
        do {
            String token = matcher.group(1);
            // The pattern admits only the five names below, so this empty default is never what
            // gets inserted.
            String replacement = "";
            if ("installationId".equals(token)) {
                replacement = safeString(cfg.installationId);
            } else if ("priceText".equals(token)) {
                replacement = safeString(cfg.priceText);
            } else if ("supportContact".equals(token)) {
                replacement = safeString(cfg.supportContact);
            } else if ("supportPhone".equals(token)) {
                replacement = safeString(cfg.supportPhone);
            } else if ("telegramLink".equals(token)) {
                replacement = safeString(cfg.telegramLink);
            }
            // quoteReplacement is needed because appendReplacement treats "$" and "\" in the
            // replacement as group references and escapes. Without it an ID such as "ab$1" would
            // throw or be mangled instead of being inserted verbatim.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(out);
        return out.toString();
    }

    private String safeString(String value) {
        return value != null ? value : "";
    }

    private void syncBackendFavoritesSnapshot() {
        if (isNonCriticalStartupLocked()) return;
        if (subscriptionManager == null || favoritesManager == null || channelRepository == null) return;
        List<String> favoriteKeys = favoritesManager.getFavoriteKeys();
        List<SubscriptionManager.FavoriteEntry> favorites = new ArrayList<>();
        // Empty keys are skipped. For unknown channels, or ones with an empty id or name, the key
        // itself stands in. An empty list is still sent.
        for (String channelKey : favoriteKeys) {
            if (TextUtils.isEmpty(channelKey)) continue;
            ChannelRepository.Channel channel = channelRepository.getChannelByKey(channelKey);
            String channelId = channel != null && !TextUtils.isEmpty(channel.id) ? channel.id : channelKey;
            String channelName = channel != null && !TextUtils.isEmpty(channel.name) ? channel.name : channelKey;
            favorites.add(new SubscriptionManager.FavoriteEntry(channelId, channelName));
        }
        subscriptionManager.syncFavoritesSnapshot(favorites);
    }

    private void syncBackendAnalyticsSnapshot() {
        if (isNonCriticalStartupLocked()) return;
        if (subscriptionManager == null || analyticsManager == null) return;
        analyticsManager.snapshotForBackend(snapshot -> {
            // The snapshot arrives asynchronously and may land after the activity has started
            // finishing, so it is dropped then.
            if (snapshot == null || isDestroyed() || isFinishing()) return;
            subscriptionManager.syncAnalyticsSnapshot(snapshot);
        });
    }

    private void finishPlayerActivity() {
        hideYoutubePlayer();
        cancelPendingChannelSwitch();
        hideChannelOverlay();
        // Playback is stopped and cleared before finish() so audio does not continue through
        // teardown.
        if (exoPlayer != null) {
            exoPlayer.pause();
            exoPlayer.clearMediaItems();
        }
        finish();
        // Called right after finish() with zero animations, so the player closes without an exit
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Debounced events are consumed before anything else, key-ups included, and only for
        // legacy remotes. The window is the 140 ms given above.
        if (legacyRemoteInputDevice && remoteKeyDebouncer.shouldSuppress(event)) {
            return true;
        }
        // While the banner action holds focus, every key goes to the normal view path, so the
        // banner receives OK and Back itself.
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-downs are routed below; key-ups take the default path.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        // The ad overlay takes precedence over the paywall and channel overlay; Back, Escape and
        // Menu close the ad and go no further.
        if (adOverlayController != null && adOverlayController.isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_MENU) {
                adOverlayController.close("back");
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // On the paywall, Back and Escape leave the player entirely; Menu and other keys go to the
        // focused paywall button.
        if (paywallOverlay.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                finishPlayerActivity();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        if (isChannelOverlayVisible()) {
            if (isSearchInputFocused()) {
                // While the on-screen keyboard is up, Back only closes the keyboard and leaves
                // focus on the search field.
                if (isOverlaySearchImeVisible()) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU
                            || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        dismissSearchKeyboardKeepFocus();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_ESCAPE:
                        if (!compactChannelOverlay) {
                            exitOverlaySearchToCountries();
                        } else {
                            returnToCompactCategories();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        focusChannelsFromSearch();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        showSearchKeyboard();
                        return true;
                    default:
                        return super.dispatchKeyEvent(event);
                }
            }

            if (compactChannelOverlay) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (overlayBrowseStep == BrowseStep.CHANNELS) {
                            returnToCompactCategories();
                        } else {
                            hideChannelOverlay();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            setOverlayBrowseStep(BrowseStep.CHANNELS);
                            refreshBrowserOverlayChromeOnly();
                        } else {
                            showFavoriteDialogForBrowserChannel();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            moveBrowserCountry(-1);
                        } else {
                            // Only a fresh press on the first channel jumps to search. A held key
                            // repeating at the top stays in the list instead of bouncing into the
                            // field.
                            if (browserChannelIndex <= 0 && event.getRepeatCount() <= 0) {
                                focusSearchInput();
                                return true;
                            }
                            moveBrowserChannelByStep(-1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            moveBrowserCountry(1);
                        } else {
                            moveBrowserChannelByStep(1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            setOverlayBrowseStep(BrowseStep.CHANNELS);
                            refreshBrowserOverlayChromeOnly();
                            // OK has just moved into the channel list. The matching key-up still
                            // reaches the views, so this flag marks that press as already used.
                            suppressOverlayOkOnKeyUp = true;
                            return true;
                        }
                        return super.dispatchKeyEvent(event);
                    default:
                        return super.dispatchKeyEvent(event);
                }
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    hideChannelOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!browserCountriesFocused) {
                        browserCountriesFocused = true;
                        refreshBrowserOverlayChromeOnly();
                        // Focus is synced on a later loop pass, after the chrome refresh has been
                        // applied to the views.
                        playerChannelOverlay.post(this::syncBrowserFocus);
                        return true;
                    }
                    hideChannelOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (browserCountriesFocused) {
                        browserCountriesFocused = false;
                        refreshBrowserOverlayChromeOnly();
                        playerChannelOverlay.post(this::syncBrowserFocus);
                        return true;
                    }
                    showFavoriteDialogForBrowserChannel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (browserCountriesFocused) {
                        moveBrowserCountry(-1);
                    } else {
                        if (browserChannelIndex <= 0 && event.getRepeatCount() <= 0) {
                            focusSearchInput();
                            return true;
                        }
                        moveBrowserChannelByStep(-1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (browserCountriesFocused) {
                        moveBrowserCountry(1);
                    } else {
                        moveBrowserChannelByStep(1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (browserCountriesFocused) {
                        browserCountriesFocused = false;
                        refreshBrowserOverlayChromeOnly();
                        playerChannelOverlay.post(this::syncBrowserFocus);
                        suppressOverlayOkOnKeyUp = true;
                        return true;
                    }
                    // OK on a channel continues to onKeyDown, where it is tracked for a long
                    // press.
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_MENU:
                    hideChannelOverlay();
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK on the error screen retries the current channel instead of opening the
                // browser.
                if (errorOverlay.getVisibility() == View.VISIBLE) {
                    hideError();
                    playCurrentChannel();
                } else {
                    showChannelOverlay(true);
                }
                return true;
            // DPAD up and CHANNEL_UP both step by -1; DPAD down and CHANNEL_DOWN both step by +1.
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isChannelOverlayVisible()) {
                    showChannelOverlay(true);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ESCAPE:
                finishPlayerActivity();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchChannel(-1);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.onKeyDown(keyCode, event);
        }
        // The condition must stay identical to the one in onKeyLongPress. Without startTracking
        // the long-press callback never fires for this key.
        if (isChannelOverlayVisible()
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && ((compactChannelOverlay && overlayBrowseStep == BrowseStep.CHANNELS)
                || (!compactChannelOverlay && !browserCountriesFocused))) {
            // Reset on every new press so a previous long press does not mark this one as handled.
            overlayOkLongPressHandled = false;
            if (event != null) {
                event.startTracking();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.onKeyLongPress(keyCode, event);
        }
        if (isChannelOverlayVisible()
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && ((compactChannelOverlay && overlayBrowseStep == BrowseStep.CHANNELS)
                || (!compactChannelOverlay && !browserCountriesFocused))) {
            // Records that this press was consumed as a long press, which opens the favorite
            // dialog for the selected channel.
            overlayOkLongPressHandled = true;
            showFavoriteDialogForBrowserChannel();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
