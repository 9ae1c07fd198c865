package com.ralnotia.app;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlaybackSessionController playbackSessionController = new PlaybackSessionController();
    private final Set<String> sessionHttpFallbackHosts = Collections.synchronizedSet(new HashSet<String>());
    private final Runnable prewarmAdjacentChannelsRunnable = this::prewarmAdjacentChannels;
    private boolean firstFrameRenderedForCurrentItem = false;
    private int lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
    private int youtubeResolveGeneration = 0;
    private boolean softwareDecoderForced = false;
    private boolean weakStreamingDevice = false;
    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private Runnable startupHttpRecoveryRunnable = null;
    private int postFrameErrorRecoveryCount = 0;
    private long initialBitrateEstimate = 400000L;
    private int slowMaxVideoBitrate = 800_000;
    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultTrackSelector trackSelector;
    private OkHttpDataSource.Factory playbackDataSourceFactory;
    private OkHttpDataSource.Factory youtubePlaybackDataSourceFactory;
    private SharedPreferences playerPrefs;
    private String channelName;
    private ExoPlayer exoPlayer;
    private GestureDetectorCompat gestureDetector;
    private SafeTextureView playerSurface;
    private SurfaceView playerSurfaceView;
    private String streamUrl;

    private boolean maybeRecoverPostFrameError(PlaybackException error) {
        if (firstFrameRenderedForCurrentItem && !TextUtils.isEmpty(streamUrl)) {
            if (!isRecoverablePostFrameError(error)) return false;
            postFrameErrorRecoveryCount++;
            Log.w("RalnoTia.PlayerActivity", "Post-frame error recovery " + postFrameErrorRecoveryCount + " for " + channelName + " code=" + error.errorCode + " resolution=" + currentVideoSize.width + "x" + currentVideoSize.height);
            if (!softwareDecoderForced && canUseSoftwareFallback()) {
                softwareDecoderForced = true;
                saveStreamStartupProfile(streamUrl, 1);
                postFrameErrorRecoveryCount = 0;
                scheduleLoading("\u0544\u056b\u0561\u0576\u0578\u0582\u0574 \u0567\u055d " + channelName + "...", 800L);
                initializePlayer(true);
                return true;
            }
            if (trackSelector != null && weakStreamingDevice) {
                long estimate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : initialBitrateEstimate;
                trackSelector.setParameters(buildTrackSelectorParameters(
                        trackSelector.buildUponParameters(), slowMaxVideoBitrate, true, estimate));
                lastAppliedNetworkProfileBucket = -1;
            }
            scheduleLoading("\u0544\u056b\u0561\u0576\u0578\u0582\u0574 \u0567\u055d " + channelName + "...", 800L);
            handler.postDelayed(() -> {
                if (!isDestroyed() && !isFinishing() && exoPlayer != null) {
                    String url = streamUrl;
                    if (TextUtils.equals(url, streamUrl)) {
                        playCurrentChannel();
                    }
                }
            }, 800L);
            return true;
        }
        return false;
    }

    /**
     * Whether the current playback resolution is low enough for lightweight
     * software decoding.
     */
    private boolean canUseSoftwareFallback() {
        int width = currentVideoSize != null ? currentVideoSize.width : 0;
        if (width > 720) {
            Log.d("RalnoTia.PlayerActivity", "Software fallback skipped: resolution too high (" + width + "p), hardware decoder required");
            return false;
        }
        return true;
    }

    private boolean isRecoverablePostFrameError(PlaybackException error) {
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                return true;
            default:
                return false;
        }
    }

    private boolean isTransientStartupPlaybackError(PlaybackException error) {
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return true;
            default:
                return false;
        }
    }

    private boolean maybeFallbackToYoutubeWebView(PlaybackException error) {
        if (!shouldFallbackToYoutubeWebView(error)) {
            return false;
        }

        final String embedUrl = YoutubeWebViewController.normalizeEmbedUrl(getYoutubeEmbedUrl());
        final String videoId = com.ralnotia.app.YoutubeWebViewController.extractVideoId(embedUrl);
        if (TextUtils.isEmpty(embedUrl) || TextUtils.isEmpty(videoId)) {
            return false;
        }

        Log.w("RalnoTia.PlayerActivity", "Retrying YouTube channel with WebView fallback for " + channelName + " rawMessage=" + (error.getMessage() != null ? error.getMessage() : ""));

        // Drop the cached resolution and remember the WebView preference for this video
        clearCachedYoutubePlaybackResolution(videoId);
        saveYoutubeWebViewPreference(videoId);
        youtubeResolveGeneration++;
        showYoutubePlayer(embedUrl);
        return true;
    }

    private boolean shouldFallbackToYoutubeWebView(PlaybackException error) {
        if (!isYoutubeChannel() || isYoutubeWebViewVisible()) {
            return false;
        }
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                return matchesYoutubeWebViewFallbackCause(error);
            default:
                return false;
        }
    }

    private boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
        return matchesHttpFallbackCause(error);
    }

    private boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
        if (!isYoutubeChannel() || isYoutubeWebViewVisible()) {
            return false;
        }
        return matchesYoutubeWebViewFallbackCause(error);
    }

    private boolean matchesHttpFallbackCause(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof javax.net.ssl.SSLException
                    || current instanceof java.security.cert.CertificateException
                    || current instanceof java.security.cert.CertPathValidatorException) {
                return true;
            }
            String message = current.getMessage();
            if (!TextUtils.isEmpty(message)) {
                String normalized = message.toLowerCase(java.util.Locale.US);
                if (normalized.contains("trust anchor")
                        || normalized.contains("hostname")
                        || normalized.contains("peer unverified")
                        || normalized.contains("certificate verify failed")
                        || normalized.contains("unable to get local issuer certificate")
                        || normalized.contains("certpathvalidator")
                        || normalized.contains("sslhandshake")
                        || normalized.contains("sslpeerunverified")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesYoutubeWebViewFallbackCause(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                int responseCode = ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
                if (responseCode == 401 || responseCode == 403 || responseCode == 410 || responseCode == 429) {
                    return true;
                }
            }

            String message = current.getMessage();
            if (!TextUtils.isEmpty(message)) {
                String normalized = message.toLowerCase(java.util.Locale.US);
                if (normalized.contains("response code: 401")
                        || normalized.contains("response code: 403")
                        || normalized.contains("response code: 410")
                        || normalized.contains("response code: 429")) {
                    return true;
                }
            }
        }
        return false;
    }

    private MediaCodecSelector buildMediaCodecSelector(boolean preferSoftwareDecoder) {
        final boolean preferSoftware = preferSoftwareDecoder;
        final boolean weakDevice = weakStreamingDevice;
        return (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            java.util.List<MediaCodecInfo> decoderInfos =
                    new java.util.ArrayList<>(MediaCodecUtil.getDecoderInfos(
                            mimeType,
                            requiresSecureDecoder,
                            requiresTunnelingDecoder));

            // On weak devices, drop MP2 decoders so another audio decoder is used.
            if (weakDevice && "audio/mpeg-L2".equals(mimeType)) {
                java.util.List<MediaCodecInfo> filtered = new java.util.ArrayList<>(decoderInfos.size());
                for (MediaCodecInfo info : decoderInfos) {
                    if (info == null) {
                        continue;
                    }
                    String name = info.name != null ? info.name.toLowerCase(java.util.Locale.US) : "";
                    if (name.contains("mp2")) {
                        Log.w("RalnoTia.PlayerActivity", "Skipping problematic MP2 decoder on this device: " + info.name);
                        continue;
                    }
                    filtered.add(info);
                }
                decoderInfos = filtered;
            }

            if (!preferSoftware || decoderInfos.size() < 2) {
                return decoderInfos;
            }

            java.util.List<MediaCodecInfo> preferredSoftware = new java.util.ArrayList<>();
            java.util.List<MediaCodecInfo> softwareDecoders = new java.util.ArrayList<>();
            java.util.List<MediaCodecInfo> hardwareDecoders = new java.util.ArrayList<>();
            final boolean avc = "video/avc".equals(mimeType);
            for (MediaCodecInfo info : decoderInfos) {
                if (info == null) {
                    continue;
                }
                if (avc && "OMX.google.h264.decoder".equalsIgnoreCase(info.name)) {
                    preferredSoftware.add(info);
                } else if (info.softwareOnly) {
                    softwareDecoders.add(info);
                } else {
                    hardwareDecoders.add(info);
                }
            }
            if (preferredSoftware.isEmpty() && softwareDecoders.isEmpty()) {
                return decoderInfos;
            }
            java.util.List<MediaCodecInfo> reordered = new java.util.ArrayList<>(decoderInfos.size());
            reordered.addAll(preferredSoftware);
            reordered.addAll(softwareDecoders);
            reordered.addAll(hardwareDecoders);
            return reordered;
        };
    }

    private boolean containsAudioSampleMime(Tracks tracks, String requestedMimeType) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group == null) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                androidx.media3.common.Format format = group.getTrackFormat(i);
                if (format == null || TextUtils.isEmpty(format.sampleMimeType)) {
                    continue;
                }
                if (TextUtils.equals(requestedMimeType, format.sampleMimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int findRendererIndex(int rendererType) {
        if (exoPlayer == null) {
            return -1;
        }
        for (int rendererIndex = 0; rendererIndex < exoPlayer.getRendererCount(); rendererIndex++) {
            if (exoPlayer.getRendererType(rendererIndex) == rendererType) {
                return rendererIndex;
            }
        }
        return -1;
    }

    private int getStreamStartupProfile(String streamUrl) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl)) {
            return 0;
        }
        return playerPrefs.getInt("player.stream_profile." + streamUrl, 0);
    }

    private void saveStreamStartupProfile(String streamUrl, int startupProfile) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        String key = "player.stream_profile." + streamUrl;
        int current = playerPrefs.getInt(key, 0);
        int updated = current | startupProfile;
        if (updated == current) {
            return;
        }
        playerPrefs.edit().putInt(key, updated).apply();
    }

    private void clearStreamStartupProfileFlag(String streamUrl, int startupFlag) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl) || startupFlag == 0) {
            return;
        }
        String key = "player.stream_profile." + streamUrl;
        int current = playerPrefs.getInt(key, 0);
        if ((current & startupFlag) == 0) {
            return;
        }
        int updated = current & ~startupFlag;
        SharedPreferences.Editor editor = playerPrefs.edit();
        if (updated == 0) {
            editor.remove(key);
        } else {
            editor.putInt(key, updated);
        }
        editor.apply();
    }

    private void saveHostStartupProfile(String streamUrl, int startupProfile) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        String host = getProfileHostKey(streamUrl);
        if (TextUtils.isEmpty(host)) {
            return;
        }
        String key = "player.host_profile." + host;
        int current = playerPrefs.getInt(key, 0);
        int updated = current | startupProfile;
        if (updated == current) {
            return;
        }
        playerPrefs.edit().putInt(key, updated).apply();
    }

    private void sanitizeLegacyStartupProfiles() {
        MainThreadGuard.assertNotMainThread("PlayerActivity.sanitizeLegacyStartupProfiles");
        if (playerPrefs == null) {
            return;
        }
        Map<String, ?> allPrefs = playerPrefs.getAll();
        if (allPrefs == null || allPrefs.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (TextUtils.isEmpty(key) || !(value instanceof Integer)) {
                continue;
            }
            if (!key.startsWith("player.host_profile.")
                    && !key.startsWith("player.stream_profile.")) {
                continue;
            }

            int current = (Integer) value;
            int sanitized = key.startsWith("player.host_profile.")
                    ? 0
                    : (current & 1);
            if (sanitized == current) {
                continue;
            }

            if (editor == null) {
                editor = playerPrefs.edit();
            }
            if (sanitized == 0) {
                editor.remove(key);
            } else {
                editor.putInt(key, sanitized);
            }
        }

        if (editor != null) {
            editor.apply();
        }
    }

    private String getProfileHostKey(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return "";
        }
        try {
            Uri uri = Uri.parse(streamUrl);
            String host = uri.getHost();
            if (host == null) {
                return "";
            }
            return host.trim().toLowerCase(java.util.Locale.US);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Routes touches on a playback view to the gesture detector. */
    private void attachPlaybackTouchTarget(View target) {
        if (target == null) {
            return;
        }
        target.setClickable(true);
        target.setFocusable(true);
        target.setFocusableInTouchMode(true);
        target.setOnTouchListener((v, event) -> {
            if (gestureDetector == null) {
                return false;
            }
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    private void attachPlayerVideoOutput() {
        if (exoPlayer == null) {
            return;
        }

        try {
            if (playerSurface != null) {
                exoPlayer.clearVideoTextureView(playerSurface);
            }
        } catch (Exception ignored) {
        }
        try {
            if (playerSurfaceView != null) {
                exoPlayer.clearVideoSurfaceView(playerSurfaceView);
            }
        } catch (Exception ignored) {
        }

        if (playerSurface != null) {
            exoPlayer.setVideoTextureView(playerSurface);
        }
        showPlayerVideoOutput();
    }

    private void showPlayerVideoOutput() {
        if (playerSurface != null) {
            playerSurface.setVisibility(View.VISIBLE);
        }
        if (playerSurfaceView != null) {
            playerSurfaceView.setVisibility(View.GONE);
        }
        if (playerSurface != null) {
            playerSurface.post(() -> applyVideoScale(currentVideoSize));
        }
    }

    private void hidePlayerVideoOutput() {
        if (playerSurface != null) {
            playerSurface.setVisibility(View.GONE);
        }
        if (playerSurfaceView != null) {
            playerSurfaceView.setVisibility(View.GONE);
        }
    }

    private void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }
        cancelFirstFrameWatchdog();
        cancelRebufferLoading();
        cancelRebufferRecovery();
        cancelPlaybackStallCheck();
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
            startupHttpRecoveryRunnable = null;
        }
        playbackSessionController.release(exoPlayer, playerSurface, playerSurfaceView);
        exoPlayer = null;
    }

    private MediaSource buildMediaSource(String url, MediaItem mediaItem) {
        return playbackSessionController.buildMediaSource(
                url,
                mediaItem,
                playbackDataSourceFactory,
                youtubePlaybackDataSourceFactory,
                new PlaybackSessionController.RetryStrategy() {
                    @Override
                    public boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForYoutubeWebViewFallback(error);
                    }

                    @Override
                    public boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForHttpFallback(error);
                    }
                }
        );
    }

    private boolean shouldApplySessionHttpFallback(String streamUrl) {
        String profileHostKey = getProfileHostKey(streamUrl);
        if (TextUtils.isEmpty(profileHostKey)) {
            return false;
        }
        return sessionHttpFallbackHosts.contains(profileHostKey);
    }

    /**
     * Returns the URL with an {@code https} scheme replaced by {@code http};
     * other URLs come back unchanged.
     */
    private String toHttpUrl(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return streamUrl;
        }
        try {
            Uri uri = Uri.parse(streamUrl);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme)) {
                return streamUrl;
            }
            return uri.buildUpon().scheme("http").build().toString();
        } catch (Exception ignored) {
            return streamUrl;
        }
    }

    private void rememberSessionHttpFallbackHost(String streamUrl) {
        String host = getProfileHostKey(streamUrl);
        if (TextUtils.isEmpty(host)) {
            return;
        }
        sessionHttpFallbackHosts.add(host);
    }

    private boolean maybeFallbackToHttpForTls(PlaybackException error) {
        if (isYoutubeChannel() || TextUtils.isEmpty(streamUrl) || firstFrameRenderedForCurrentItem) {
            return false;
        }
        String currentUrl = streamUrl;
        if (!currentUrl.startsWith("https://")) {
            return false;
        }
        if (!matchesHttpFallbackCause(error)) {
            return false;
        }
        String httpUrl = toHttpUrl(currentUrl);
        if (TextUtils.isEmpty(httpUrl) || TextUtils.equals(httpUrl, currentUrl)) {
            return false;
        }
        final String originalUrl = currentUrl;
        // Remembered for this session only; nothing is persisted.
        rememberSessionHttpFallbackHost(originalUrl);
        // Update the active URL so the retry uses the new scheme.
        streamUrl = httpUrl;
        Log.w("RalnoTia.PlayerActivity", "Retrying stream via HTTP fallback for " + channelName
                + " original=" + originalUrl + " fallback=" + streamUrl);
        hideError();
        scheduleLoading("\u0544\u056b\u0561\u0576\u0578\u0582\u0574 \u0567\u055d " + channelName + "...", 800L);
        playCurrentChannel();
        return true;
    }

}
