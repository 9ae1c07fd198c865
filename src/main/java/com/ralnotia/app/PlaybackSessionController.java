/*
 * Turns a stream URL into Media3 playback and releases the player afterwards. The container type
 * is guessed from the URL, and the URL is wrapped in a MediaItem that can carry a live
 * configuration. The media source is then installed on an ExoPlayer, which is prepared and set to
 * play. startPreparedPlayback and startPreparedMergedPlayback each call buildPlaybackMediaItem and
 * then buildMediaSource; the merged variant does this once for video and once for audio and joins
 * the two through a MergingMediaSource. Every source gets a load error policy whose skip-retry
 * decisions come from a RetryStrategy the caller supplies.
 */
package com.ralnotia.app;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.util.Locale;

/**
 * Owns the low-level Media3 session and media source construction details.
 */
public final class PlaybackSessionController {

    private static final String TAG = "RalnoTia";

    /**
     * A new policy is built for each source and holds no state except the given strategy.
     */
    private LoadErrorHandlingPolicy createLoadErrorHandlingPolicy(
            final RetryStrategy retryStrategy
    ) {
        return new DefaultLoadErrorHandlingPolicy() {
            @Override
            public long getRetryDelayMsFor(@NonNull LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
                // Returning C.TIME_UNSET tells Media3 not to retry, so the load error becomes
                // final at once. The YouTube WebView check runs first, then the HTTP check.
                if (retryStrategy.shouldBypassLoadRetriesForYoutubeWebViewFallback(loadErrorInfo.exception)) {
                    return C.TIME_UNSET;
                }
                if (retryStrategy.shouldBypassLoadRetriesForHttpFallback(loadErrorInfo.exception)) {
                    return C.TIME_UNSET;
                }
                // Backoff is linear: 500 ms times the error count (at least 1), capped at 8 s. For
                // example, the third error waits 1500 ms, and every error from the 16th on waits
                // 8000 ms.
                long retryIndex = Math.max(loadErrorInfo.errorCount, 1);
                return Math.min(retryIndex * 500L, 8_000L);
            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                // Every data type gets at least eight retries before a loadable error becomes
                // final.
                return 8;
            }
        };
    }

    /**
     * Each non-null video view is detached before the player is released. Every step catches and
     * only logs its own exception, so a failure in one step does not skip the later ones.
     */
    public void release(
            @NonNull ExoPlayer exoPlayer,
            SafeTextureView safeTextureView,
            SurfaceView surfaceView
    ) {
        if (safeTextureView != null) {
            try {
                exoPlayer.clearVideoTextureView(safeTextureView);
            } catch (Exception error) {
                Log.w(TAG, "release: clearVideoTextureView failed", error);
            }
        }
        if (surfaceView != null) {
            try {
                exoPlayer.clearVideoSurfaceView(surfaceView);
            } catch (Exception error) {
                Log.w(TAG, "release: clearVideoSurfaceView failed", error);
            }
        }
        try {
            exoPlayer.release();
        } catch (Exception error) {
            Log.w(TAG, "release: exoPlayer.release() failed", error);
        }
    }

    @NonNull
    public MediaSource buildMediaSource(
            String url,
            @NonNull MediaItem mediaItem,
            @NonNull OkHttpDataSource.Factory httpDataSourceFactory,
            OkHttpDataSource.Factory youtubeDataSourceFactory,
            @NonNull RetryStrategy retryStrategy
    ) {
        String normalizedUrl = normalizeStreamUrlForSourceGuessing(url);
        String effectiveUrl = url == null ? "" : url.trim().toLowerCase(Locale.US);
        LoadErrorHandlingPolicy loadErrorHandlingPolicy = createLoadErrorHandlingPolicy(retryStrategy);
        // URLs on a resolved YouTube host load through the separate factory when one is given; if
        // it is null, the normal HTTP factory serves them too.
        if (isYoutubeResolvedPlaybackUrl(url) && youtubeDataSourceFactory != null) {
            httpDataSourceFactory = youtubeDataSourceFactory;
        }

        if (looksLikeTransportStreamSource(normalizedUrl)) {
            ProgressiveMediaSource.Factory progressiveMediaSourceFactory =
                    new ProgressiveMediaSource.Factory(httpDataSourceFactory);
            return progressiveMediaSourceFactory
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .createMediaSource(mediaItem);
        }

        if (looksLikeDashSource(normalizedUrl, effectiveUrl)) {
            DashMediaSource.Factory dashMediaSourceFactory =
                    new DashMediaSource.Factory(httpDataSourceFactory);
            return dashMediaSourceFactory
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .createMediaSource(mediaItem);
        }

        // HLS uses chunkless preparation, which lets Media3 prepare from the playlist without
        // downloading a first segment when the playlist declares enough format information.
        if (looksLikeHlsSource(normalizedUrl)) {
            HlsMediaSource.Factory hlsMediaSourceFactory =
                    new HlsMediaSource.Factory(httpDataSourceFactory);
            DefaultHlsExtractorFactory hlsExtractorFactory =
                    new DefaultHlsExtractorFactory(
                            9,
                            true
                    );
            return hlsMediaSourceFactory
                    .setExtractorFactory(hlsExtractorFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .createMediaSource(mediaItem);
        }

        // Any URL that matches no pattern goes to DefaultMediaSourceFactory, which infers the type
        // from the MediaItem, still under the same retry policy.
        DefaultMediaSourceFactory defaultMediaSourceFactory =
                new DefaultMediaSourceFactory(httpDataSourceFactory);
        return defaultMediaSourceFactory
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                .createMediaSource(mediaItem);
    }

    @NonNull
    public MediaItem buildPlaybackMediaItem(
            @NonNull Uri uri,
            String cacheKey,
            String sourceGuessUrl,
            LivePlaybackConfig livePlaybackConfig
    ) {
        // The custom cache key lets cached data be found by the caller's key instead of the URI.
        // In merged playback the key is normalizedUrl plus ":video" or ":audio", so the two tracks
        // keep separate entries.
        MediaItem.Builder builder =
                new MediaItem.Builder()
                        .setUri(uri)
                        .setCustomCacheKey(cacheKey);

        String normalizedUrl = normalizeStreamUrlForSourceGuessing(sourceGuessUrl);
        // The live offset and speed range are set only when a config is given and the guess URL
        // looks like HLS. Other sources get no live configuration from this method.
        if (livePlaybackConfig != null && looksLikeHlsSource(normalizedUrl)) {
            builder.setLiveConfiguration(
                    new MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(livePlaybackConfig.targetOffsetMs)
                            .setMinPlaybackSpeed(livePlaybackConfig.minPlaybackSpeed)
                            .setMaxPlaybackSpeed(livePlaybackConfig.maxPlaybackSpeed)
                            .build()
            );
        }

        return builder.build();
    }

    /**
     * beforeMediaInstall runs before anything is built. The item and source both come from
     * videoUrl, and preparedPlayUrl becomes the cache key.
     */
    public void startPreparedPlayback(
            @NonNull ExoPlayer exoPlayer,
            String videoUrl,
            String preparedPlayUrl,
            String normalizedUrl,
            Runnable beforeMediaInstall,
            LivePlaybackConfig livePlaybackConfig,
            @NonNull OkHttpDataSource.Factory httpDataSourceFactory,
            OkHttpDataSource.Factory youtubeDataSourceFactory,
            @NonNull RetryStrategy retryStrategy
    ) {
        if (beforeMediaInstall != null) {
            beforeMediaInstall.run();
        }

        MediaItem mediaItem =
                buildPlaybackMediaItem(
                        Uri.parse(videoUrl),
                        preparedPlayUrl,
                        videoUrl,
                        livePlaybackConfig
                );
        MediaSource mediaSource = buildMediaSource(
                videoUrl,
                mediaItem,
                httpDataSourceFactory,
                youtubeDataSourceFactory,
                retryStrategy
        );

        // playWhenReady is set before prepare so playback starts as soon as the player is ready.
        // Passing true to setMediaSource replaces any previous source and resets the position.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setMediaSource(mediaSource, true);
        exoPlayer.prepare();
    }

    public void startPreparedMergedPlayback(
            @NonNull ExoPlayer exoPlayer,
            String videoPlayUrl,
            String audioPlayUrl,
            String normalizedUrl,
            Runnable beforeMediaInstall,
            LivePlaybackConfig livePlaybackConfig,
            @NonNull OkHttpDataSource.Factory httpDataSourceFactory,
            OkHttpDataSource.Factory youtubeDataSourceFactory,
            @NonNull RetryStrategy retryStrategy
    ) {
        // The callback runs before either source is built, just as in startPreparedPlayback.
        if (beforeMediaInstall != null) {
            beforeMediaInstall.run();
        }

        MediaItem videoMediaItem =
                buildPlaybackMediaItem(
                        Uri.parse(videoPlayUrl),
                        normalizedUrl + ":video",
                        videoPlayUrl,
                        livePlaybackConfig
                );
        MediaItem audioMediaItem =
                buildPlaybackMediaItem(
                        Uri.parse(audioPlayUrl),
                        normalizedUrl + ":audio",
                        audioPlayUrl,
                        livePlaybackConfig
                );

        MediaSource videoMediaSource = buildMediaSource(
                videoPlayUrl,
                videoMediaItem,
                httpDataSourceFactory,
                youtubeDataSourceFactory,
                retryStrategy
        );
        MediaSource audioMediaSource = buildMediaSource(
                audioPlayUrl,
                audioMediaItem,
                httpDataSourceFactory,
                youtubeDataSourceFactory,
                retryStrategy
        );

        // The two sources are combined into one playback, so the player gets both the video and
        // the audio tracks from a single media source.
        MergingMediaSource mergingMediaSource =
                new MergingMediaSource(videoMediaSource, audioMediaSource);

        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setMediaSource(mergingMediaSource, true);
        exoPlayer.prepare();
    }

    @NonNull
    public static String normalizeStreamUrlForSourceGuessing(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return "";
        }
        String normalized = streamUrl.trim().toLowerCase(Locale.US);
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }
        int fragmentIndex = normalized.indexOf('#');
        if (fragmentIndex >= 0) {
            normalized = normalized.substring(0, fragmentIndex);
        }
        return normalized;
    }

    /**
     * These are plain substring tests on an already normalized URL; for example,
     * ".../master/playlist" and ".../variant.json" both count as HLS.
     */
    public static boolean looksLikeHlsSource(@NonNull String normalizedUrl) {
        return normalizedUrl.endsWith(".m3u8")
                || normalizedUrl.contains("/hls/")
                || normalizedUrl.endsWith("/playlist")
                || normalizedUrl.contains("/playlist.")
                || normalizedUrl.endsWith("/variant")
                || normalizedUrl.contains("/variant.");
    }

    /**
     * When effectiveUrl is null or empty, only normalizedUrl is tested.
     */
    public static boolean looksLikeDashSource(@NonNull String normalizedUrl, String effectiveUrl) {
        return normalizedUrl.endsWith(".mpd")
                || normalizedUrl.contains("/manifest/dash/")
                || normalizedUrl.contains("/api/manifest/dash/")
                || (!TextUtils.isEmpty(effectiveUrl) && (
                        effectiveUrl.contains("mpd_version=")
                                || effectiveUrl.contains("/manifest/dash/")
                                || effectiveUrl.contains("/api/manifest/dash/")
                ));
    }

    public static boolean looksLikeTransportStreamSource(@NonNull String normalizedUrl) {
        return normalizedUrl.endsWith(".ts");
    }

    /**
     * Only the host is tested, by substring, so subdomains such as "rr1.googlevideo.com" also
     * match. Input that is empty, has no host or fails to parse returns false.
     */
    public static boolean isYoutubeResolvedPlaybackUrl(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return false;
        }
        try {
            android.net.Uri uri = android.net.Uri.parse(streamUrl);
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            String normalizedHost = host.toLowerCase(Locale.US);
            return normalizedHost.contains("googlevideo.com")
                    || normalizedHost.contains("youtube.com")
                    || normalizedHost.contains("youtube-nocookie.com");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each method judges one load exception; true from either one makes that error final without
     * retries.
     */
    public interface RetryStrategy {

        boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error);

        boolean shouldBypassLoadRetriesForHttpFallback(Throwable error);
    }

    /**
     * Holds values copied into the MediaItem live configuration: the target offset from the live
     * edge in milliseconds and the playback speed range.
     */
    public static final class LivePlaybackConfig {
        public final long targetOffsetMs;
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        public LivePlaybackConfig(
                long targetOffsetMs,
                float minPlaybackSpeed,
                float maxPlaybackSpeed
        ) {
            this.targetOffsetMs = targetOffsetMs;
            this.minPlaybackSpeed = minPlaybackSpeed;
            this.maxPlaybackSpeed = maxPlaybackSpeed;
        }
    }
}
