package com.ralnotia.app;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PlayerActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences playerPrefs;

    private ExoPlayer exoPlayer;
    private TextView playerCountryOverlayTitle;
    private TextView playerCountryOverlayHint;
    private TextView playerChannelOverlayTitle;
    private TextView playerChannelOverlayHint;
    private View playerCountryOverlayAccent;
    private CountryListAdapter browserCountryAdapter;
    private ChannelListAdapter browserChannelAdapter;
    private AdminPostBannerView adminPostBannerView;

    private AppConfigRepository appConfigRepository;

    private String channelName;
    private String streamUrl;
    private String youtubeEmbed;

    @Nullable
    private ImageView playerBrandLogoView;
    @Nullable
    private ImageView paywallLogoView;
    @Nullable
    private String lastPlayerLogoUrl = null;
    @Nullable
    private String lastPaywallLogoUrl = null;
    @Nullable
    private String pendingPlayerLogoUrl = null;

    private String appliedPlayerConfigFingerprint = "";
    private String latestPlayerConfigFingerprint = "";
    private String pendingPlayerConfigFingerprint = "";
    private boolean playerConfigHotSwapInProgress = false;
    @Nullable
    private Runnable playerConfigHotSwapRunnable = null;

    private boolean softwareDecoderForced = false;

    @Nullable
    private AppConfig lastAppliedUiConfigRef = null;
    private boolean playbackBootstrapCompleted = false;

    /**
     * One resolved YouTube stream. audioPlaybackUrl is needed only for MERGED_AV, and an
     * expiresAtMs of 0 is treated as never expiring when read from the cache.
     */
    private static final class YoutubePlaybackResolution {
        final YoutubePlaybackAdapter.Mode mode;
        final String playbackUrl;
        final String audioPlaybackUrl;
        final long expiresAtMs;
        final String detail;

        YoutubePlaybackResolution(YoutubePlaybackAdapter.Mode mode,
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

    /**
     * Returns null when preferences are not ready, the id is empty, or no usable unexpired entry
     * exists. Invalid entries are removed as a side effect.
     */
    private YoutubePlaybackResolution getCachedYoutubePlaybackResolution(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return null;
        }
        String playbackUrl = playerPrefs.getString("player.youtube_stream_url." + videoId, null);
        String audioPlaybackUrl = playerPrefs.getString("player.youtube_stream_audio_url." + videoId, null);
        String modeName = playerPrefs.getString("player.youtube_stream_mode." + videoId, null);
        long expiresAtMs = playerPrefs.getLong("player.youtube_stream_expiry." + videoId, 0L);
        if (TextUtils.isEmpty(playbackUrl)) {
            return null;
        }
        YoutubePlaybackAdapter.Mode mode = parseYoutubePlaybackMode(modeName);
        // A MERGED_AV entry is unusable without its audio URL, so the whole entry is dropped
        // rather than played as video only.
        if (mode == YoutubePlaybackAdapter.Mode.MERGED_AV && TextUtils.isEmpty(audioPlaybackUrl)) {
            clearCachedYoutubePlaybackResolution(videoId);
            return null;
        }
        // An expiry of 0 means no expiry. Otherwise an entry at or past its deadline is removed
        // and reported as a miss.
        if (expiresAtMs > 0L && System.currentTimeMillis() >= expiresAtMs) {
            clearCachedYoutubePlaybackResolution(videoId);
            return null;
        }
        return new YoutubePlaybackResolution(mode, playbackUrl, audioPlaybackUrl, expiresAtMs,
                "cached-" + mode.name().toLowerCase(Locale.US));
    }

    private void saveYoutubePlaybackResolution(@Nullable String videoId,
                                               @Nullable YoutubePlaybackResolution resolution) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId) || resolution == null
                || TextUtils.isEmpty(resolution.playbackUrl)) {
            return;
        }
        android.content.SharedPreferences.Editor editor = playerPrefs.edit()
                .putString("player.youtube_stream_url." + videoId, resolution.playbackUrl)
                .putString(
                        "player.youtube_stream_mode." + videoId,
                        (resolution.mode != null ? resolution.mode : YoutubePlaybackAdapter.Mode.SINGLE_URL).name()
                )
                .putLong("player.youtube_stream_expiry." + videoId, resolution.expiresAtMs)
                .remove("player.youtube_webview_pref_v2." + videoId);
        // The audio key is removed when absent, so a SINGLE_URL entry never picks up an audio URL
        // left by an earlier MERGED_AV entry.
        if (!TextUtils.isEmpty(resolution.audioPlaybackUrl)) {
            editor.putString("player.youtube_stream_audio_url." + videoId, resolution.audioPlaybackUrl);
        } else {
            editor.remove("player.youtube_stream_audio_url." + videoId);
        }
        editor.apply();
    }

    /**
     * An empty or unknown mode name, such as one from a renamed enum constant, reads as SINGLE_URL
     * instead of throwing.
     */
    private YoutubePlaybackAdapter.Mode parseYoutubePlaybackMode(@Nullable String modeName) {
        if (TextUtils.isEmpty(modeName)) {
            return YoutubePlaybackAdapter.Mode.SINGLE_URL;
        }
        try {
            return YoutubePlaybackAdapter.Mode.valueOf(modeName);
        } catch (IllegalArgumentException ignored) {
            return YoutubePlaybackAdapter.Mode.SINGLE_URL;
        }
    }

    private boolean shouldPreferYoutubeWebView(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return false;
        }
        // The stored value is an expiry timestamp, not a flag. A missing value or 0 means no
        // preference, and a past value is removed on read.
        long expiresAtMs = playerPrefs.getLong("player.youtube_webview_pref_v2." + videoId, 0L);
        if (expiresAtMs <= 0L) {
            return false;
        }
        if (System.currentTimeMillis() >= expiresAtMs) {
            clearYoutubeWebViewPreference(videoId);
            return false;
        }
        return true;
    }

    private void saveYoutubeWebViewPreference(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        // Prefer the WebView player for this video for the next six hours.
        playerPrefs.edit()
                .putLong("player.youtube_webview_pref_v2." + videoId,
                        System.currentTimeMillis() + 21600000L)
                .apply();
    }

    private void clearYoutubeWebViewPreference(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        playerPrefs.edit().remove("player.youtube_webview_pref_v2." + videoId).apply();
    }

    private void clearCachedYoutubePlaybackResolution(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        playerPrefs.edit()
                .remove("player.youtube_stream_url." + videoId)
                .remove("player.youtube_stream_audio_url." + videoId)
                .remove("player.youtube_stream_mode." + videoId)
                .remove("player.youtube_stream_expiry." + videoId)
                .apply();
    }

    private long extractYoutubeStreamExpiryMs(@Nullable String playbackUrl) {
        if (TextUtils.isEmpty(playbackUrl)) {
            return System.currentTimeMillis() + 900000L;
        }
        try {
            String expireValue = Uri.parse(playbackUrl).getQueryParameter("expire");
            if (!TextUtils.isEmpty(expireValue)) {
                long expSec = Long.parseLong(expireValue);
                // "expire" is read as epoch seconds and kept one minute early. For example, an
                // expire 600 s from now gives a deadline 540 s from now. A missing or unparsable
                // value, or one already inside that minute, falls back to 15 minutes from now.
                long expiresAtMs = (expSec * 1000L) - 60_000L;
                if (expiresAtMs > System.currentTimeMillis()) {
                    return expiresAtMs;
                }
            }
        } catch (Exception ignored) {
        }
        return System.currentTimeMillis() + 900000L;
    }

    private void showYoutubePlayer(@NonNull String playbackUrl) {
        // Stops and clears ExoPlayer before the WebView takes over, so the two never play
        // together.
        if (exoPlayer != null) {
            exoPlayer.pause();
            exoPlayer.clearMediaItems();
        }
        getYoutubeWebViewController().show(playbackUrl, channelName);
        // Cancels any pending relaxTrackQualityRunnable post while the WebView is showing.
        handler.removeCallbacks(relaxTrackQualityRunnable);
    }

    private String getYoutubeEmbedUrl() {
        // Prefers youtubeEmbed when it is a YouTube URL, then streamUrl. If neither is,
        // youtubeEmbed is returned unchanged, which may be non-YouTube or null.
        return YoutubeWebViewController.isYoutubeUrl(youtubeEmbed) ? youtubeEmbed
                : YoutubeWebViewController.isYoutubeUrl(streamUrl) ? streamUrl : youtubeEmbed;
    }

    private OkHttpClient buildYoutubePlaybackHttpClient(int connectSec, int readSec) {
        // Send desktop-browser headers; YouTube hosts also get a matching Referer and Origin.
        return HttpClientFactory
                .newStreamingBuilder(connectSec, readSec)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder req = request.newBuilder()
                            .header("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36")
                            .header("Accept", "*/*")
                            .header("Accept-Language", "en-US,en;q=0.9");
                    String host = request.url().host();
                    if (!TextUtils.isEmpty(host)) {
                        String lower = host.toLowerCase(Locale.US);
                        // Substring match, so subdomains such as per-server googlevideo.com hosts
                        // also get the YouTube Referer and Origin.
                        if (lower.contains("youtube.com")
                                || lower.contains("youtube-nocookie.com")
                                || lower.contains("googlevideo.com")) {
                            req.header("Referer", "https://www.youtube.com/")
                                    .header("Origin", "https://www.youtube.com");
                        }
                    }
                    return chain.proceed(req.build());
                })
                .build();
    }

    private volatile OkHttpClient youtubeHttpClient;

    private final Object youtubeHttpClientLock = new Object();

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the client
     * exists. Timeouts are read only on first creation, so later config changes do not affect this
     * cached client.
     */
    private OkHttpClient getYoutubeHttpClient() {
        OkHttpClient c = youtubeHttpClient;
        if (c != null) return c;
        synchronized (youtubeHttpClientLock) {
            if (youtubeHttpClient == null) {
                // Use configured player timeouts, falling back to defaults.
                AppConfig cfg = (appConfigRepository != null) ? appConfigRepository.getConfig() : null;
                AppConfig.Player pp = (cfg != null) ? cfg.player : null;
                int connectSec = (pp != null && pp.connectTimeoutSec != null) ? pp.connectTimeoutSec : 8;
                int readSec = (pp != null && pp.readTimeoutSec != null) ? pp.readTimeoutSec : 20;
                // callTimeout = connect + read + small buffer
                long callTimeoutSec = (long) connectSec + (long) readSec + 5L;

                youtubeHttpClient = HttpClientFactory
                        .newStreamingBuilder(connectSec, readSec)
                        .callTimeout(callTimeoutSec, TimeUnit.SECONDS)
                        .build();
            }
            return youtubeHttpClient;
        }
    }

    private void applyRemoteConfigToUiIfNeeded(@Nullable AppConfig config) {
        if (config == null) {
            return;
        }
        // Runs before the reference check below, so player settings are compared by value even
        // when the same config object is passed again.
        maybeSchedulePlayerConfigHotSwap(config);
        if (lastAppliedUiConfigRef == config) {
            return;
        }
        lastAppliedUiConfigRef = config;
        applyRemoteConfigToUi(config);
    }

    private void maybeSchedulePlayerConfigHotSwap(@Nullable AppConfig config) {
        String next = buildPlayerConfigFingerprint(config != null ? config.player : null);
        if (TextUtils.equals(latestPlayerConfigFingerprint, next)) {
            return;
        }
        latestPlayerConfigFingerprint = next;

        // A config seen before playback bootstrap is recorded in latestPlayerConfigFingerprint but
        // not scheduled. A later call with the same fingerprint returns at the check above.
        if (!playbackBootstrapCompleted) {
            return;
        }
        if (TextUtils.equals(appliedPlayerConfigFingerprint, next)) {
            return;
        }

        pendingPlayerConfigFingerprint = next;
        // Remove and re-post act as a debounce: several config updates within 500 ms collapse into
        // one swap. This works only because resolvePlayerConfigHotSwapRunnable returns the same
        // instance every time, so removeCallbacks matches the earlier post.
        handler.removeCallbacks(resolvePlayerConfigHotSwapRunnable());
        handler.postDelayed(resolvePlayerConfigHotSwapRunnable(), 500L);
        Log.i("RalnoTia.PlayerActivity", "Player config update detected; scheduling hot-swap applied="
                + appliedPlayerConfigFingerprint + " target=" + pendingPlayerConfigFingerprint);
    }

    @NonNull
    private Runnable resolvePlayerConfigHotSwapRunnable() {
        if (playerConfigHotSwapRunnable == null) {
            playerConfigHotSwapRunnable = () -> {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                // A rebuild is already running, so try again in 500 ms instead of starting a
                // second initializePlayer.
                if (playerConfigHotSwapInProgress) {
                    handler.postDelayed(resolvePlayerConfigHotSwapRunnable(), 500L);
                    return;
                }
                if (TextUtils.isEmpty(pendingPlayerConfigFingerprint)
                        || TextUtils.equals(appliedPlayerConfigFingerprint, pendingPlayerConfigFingerprint)) {
                    return;
                }

                playerConfigHotSwapInProgress = true;
                String target = pendingPlayerConfigFingerprint;
                try {
                    Log.i("RalnoTia.PlayerActivity", "Applying player config hot-swap current="
                            + appliedPlayerConfigFingerprint + " target=" + target);
                    initializePlayer(softwareDecoderForced);
                } catch (Exception e) {
                    Log.w("RalnoTia.PlayerActivity", "Player config hot-swap failed", e);
                } finally {
                    playerConfigHotSwapInProgress = false;
                }

                // Keeps retrying every 500 ms while the applied fingerprint still differs from the
                // target. This covers a newer config that arrived during the swap, and a swap that
                // threw before the applied fingerprint was updated.
                if (!TextUtils.equals(appliedPlayerConfigFingerprint, pendingPlayerConfigFingerprint)) {
                    handler.postDelayed(resolvePlayerConfigHotSwapRunnable(), 500L);
                }
            };
        }
        return playerConfigHotSwapRunnable;
    }

    @NonNull
    private String buildPlayerConfigFingerprint(@Nullable AppConfig.Player player) {
        if (player == null) {
            return "player:null";
        }
        StringBuilder sb = new StringBuilder(256);
        // Field order is part of the format. Reordering, adding or removing a part changes every
        // fingerprint and triggers one hot-swap on the next config. Example: minBufferMs 2000 with
        // maxBufferMs unset begins "player:v1|2000|null|...".
        sb.append("player:v1");
        appendPlayerFingerprintPart(sb, player.minBufferMs);
        appendPlayerFingerprintPart(sb, player.maxBufferMs);
        appendPlayerFingerprintPart(sb, player.bufferForPlaybackMs);
        appendPlayerFingerprintPart(sb, player.bufferForPlaybackAfterRebufferMs);
        appendPlayerFingerprintPart(sb, player.backBufferDurationMs);
        appendPlayerFingerprintPart(sb, player.initialBitrateEstimate);
        appendPlayerFingerprintPart(sb, player.initialMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.networkSlowThresholdBps);
        appendPlayerFingerprintPart(sb, player.networkFastThresholdBps);
        appendPlayerFingerprintPart(sb, player.slowMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.mediumMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.fastMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.httpCacheBytes);
        appendPlayerFingerprintPart(sb, player.disableHttpCache);
        appendPlayerFingerprintPart(sb, player.ultraLowCacheMode);
        appendPlayerFingerprintPart(sb, player.disableAdjacentPrewarm);
        appendPlayerFingerprintPart(sb, player.connectTimeoutSec);
        appendPlayerFingerprintPart(sb, player.readTimeoutSec);
        appendPlayerFingerprintPart(sb, player.weakLiveTargetBufferBytes);
        appendPlayerFingerprintPart(sb, player.weakNonLiveTargetBufferBytes);
        appendPlayerFingerprintPart(sb, player.weakRebufferOverlayDelayMs);
        appendPlayerFingerprintPart(sb, player.weakAdjacentPrewarmDelayMs);
        appendPlayerFingerprintPart(sb, player.weakFirstFrameWatchdogTimeoutMs);
        appendPlayerFingerprintPart(sb, player.disableSoftwareFallbackWithoutDecoderError);
        appendPlayerFingerprintPart(sb, player.runtimeRefreshEnabled);
        appendPlayerFingerprintPart(sb, player.runtimeRefreshIntervalMs);
        return sb.toString();
    }

    private void appendPlayerFingerprintPart(@NonNull StringBuilder sb, @Nullable Object value) {
        sb.append('|');
        // A null field is written as "null", so an unset field and one set to its default give
        // different fingerprints.
        sb.append(value == null ? "null" : value);
    }


    private void loadPlayerBrandLogo(@Nullable String logoUrl) {
        if (playerBrandLogoView == null || TextUtils.isEmpty(logoUrl)) return;
        ImageLoadSpec spec = ImageLoadSpec.fromView(
                playerBrandLogoView,
                getResources().getDimensionPixelSize(R.dimen.player_header_logo_width),
                getResources().getDimensionPixelSize(R.dimen.player_header_logo_height),
                "player-brand-logo",
                true,
                false
        );
        RemoteImageLoader.loadInto(
                playerBrandLogoView,
                logoUrl,
                "YOUR_GITHUB_TOKEN",
                spec,
                null
        );
    }

    private void applyRemoteConfigToUi(@Nullable AppConfig config) {
        if (config == null) {
            return;
        }
        if (config.branding != null && playerBrandLogoView != null) {
            // A blank or whitespace-only playerLogoUrl falls back to headerLogoUrl.
            String desiredPlayerLogoUrl = (config.branding.playerLogoUrl != null
                    && !config.branding.playerLogoUrl.trim().isEmpty())
                    ? config.branding.playerLogoUrl
                    : config.branding.headerLogoUrl;
            // lastPlayerLogoUrl is set before loading, so a repeated config does not reload the
            // same logo. While non-critical startup work is locked, the URL waits in
            // pendingPlayerLogoUrl.
            if (!TextUtils.isEmpty(desiredPlayerLogoUrl) && !TextUtils.equals(lastPlayerLogoUrl, desiredPlayerLogoUrl)) {
                lastPlayerLogoUrl = desiredPlayerLogoUrl;
                if (isNonCriticalStartupLocked()) {
                    pendingPlayerLogoUrl = desiredPlayerLogoUrl;
                } else {
                    loadPlayerBrandLogo(desiredPlayerLogoUrl);
                }
            }
        }

        applyFeatureFlags(config);

        applyRemoteUiElements(config);

        if (browserCountryAdapter != null) {
            browserCountryAdapter.setUiConfig(config);
        }
        if (browserChannelAdapter != null) {
            browserChannelAdapter.setUiConfig(config);
        }

        if (adminPostBannerView != null) {
            adminPostBannerView.applyRemoteConfig(
                    config,
                    "banner.adminPost",
                    "banner.adminPost.text",
                    "banner.adminPost.button"
            );
        }

        Map<String, String> strings = config.strings;
        // Only keys present in the map override text; labels whose key is missing keep their
        // current text.
        if (strings != null && !strings.isEmpty()) {
            if (playerCountryOverlayTitle != null) {
                String s = getStringOverride(strings, "playerCountriesTitle", null);
                if (s != null) playerCountryOverlayTitle.setText(s);
            }
            if (playerCountryOverlayHint != null) {
                String s = getStringOverride(strings, "playerCountriesHint", null);
                if (s != null) playerCountryOverlayHint.setText(s);
            }
            if (playerChannelOverlayTitle != null) {
                String s = getStringOverride(strings, "playerChannelsTitle", null);
                if (s != null) playerChannelOverlayTitle.setText(s);
            }
            if (playerChannelOverlayHint != null) {
                String s = getStringOverride(strings, "playerChannelsHint", null);
                if (s != null) playerChannelOverlayHint.setText(s);
            }
        }

        if (config.theme != null) {
            Integer start = parseThemeColor(config.theme.surfaceStart);
            Integer end = parseThemeColor(config.theme.surfaceEnd);
            // The background changes only when both colours parse. Flat mode uses the start colour
            // alone.
            if (start != null && end != null) {
                View root = findViewById(android.R.id.content);
                if (shouldUseFlatWeakDrawables()) {
                    if (root != null) {
                        root.setBackgroundColor(start);
                    }
                } else {
                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{start, end}
                    );
                    if (root != null) {
                        root.setBackground(gradientDrawable);
                    }
                }
            }

            Integer textPrimary = parseThemeColor(config.theme.textPrimary);
            Integer textSecondary = parseThemeColor(config.theme.textSecondary);
            Integer accent = parseThemeColor(config.theme.accent);
            if (playerCountryOverlayTitle != null && textPrimary != null) {
                playerCountryOverlayTitle.setTextColor(textPrimary);
            }
            if (playerCountryOverlayHint != null && textSecondary != null) {
                playerCountryOverlayHint.setTextColor(textSecondary);
            }
            if (playerChannelOverlayTitle != null && textPrimary != null) {
                playerChannelOverlayTitle.setTextColor(textPrimary);
            }
            if (playerChannelOverlayHint != null && textSecondary != null) {
                playerChannelOverlayHint.setTextColor(textSecondary);
            }
            if (playerCountryOverlayAccent != null && accent != null) {
                playerCountryOverlayAccent.setBackgroundColor(accent);
            }
        }
    }

    private void applyPaywallBranding(@Nullable AppConfig config) {
        if (paywallLogoView == null) {
            return;
        }
        // Resets to the bundled drawable before any remote load. The URL order is paywall.logoUrl,
        // then branding.playerLogoUrl, then headerLogoUrl.
        paywallLogoView.setImageResource(R.drawable.on_screen);
        String desired = null;
        if (config != null && config.paywall != null && !TextUtils.isEmpty(config.paywall.logoUrl)) {
            desired = config.paywall.logoUrl;
        } else if (config != null && config.branding != null) {
            desired = !TextUtils.isEmpty(config.branding.playerLogoUrl)
                    ? config.branding.playerLogoUrl
                    : config.branding.headerLogoUrl;
        }
        if (!TextUtils.isEmpty(desired) && !TextUtils.equals(lastPaywallLogoUrl, desired)) {
            lastPaywallLogoUrl = desired;
            ImageLoadSpec spec = ImageLoadSpec.fromView(
                    paywallLogoView,
                    getResources().getDimensionPixelSize(R.dimen.player_header_logo_width),
                    getResources().getDimensionPixelSize(R.dimen.player_header_logo_height),
                    "paywall-logo",
                    true,
                    false
            );
            RemoteImageLoader.loadInto(
                    paywallLogoView,
                    desired,
                    "YOUR_GITHUB_TOKEN",
                    spec,
                    null
            );
        }
    }

    @Nullable
    private Integer parseThemeColor(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Any parse failure yields null, so an invalid colour leaves the current colour in
            // place instead of throwing.
            return AppConfigSanitizer.parseColorToArgb(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

}
