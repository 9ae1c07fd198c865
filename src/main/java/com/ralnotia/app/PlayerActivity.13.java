package com.ralnotia.app;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlayerActivity extends AppCompatActivity {
    private static final Pattern MANIFEST_NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    private AppConfigRepository appConfigRepository;
    private GridFocusController browserGridFocusController;
    private ExoPlayer exoPlayer;
    private String listCode;
    private VerticalGridView playerChannelListView;
    private TextView channelToast;
    private float channelToastAnimOffsetPx;
    private View playerChannelOverlay;
    private EditText playerChannelSearchInput;
    private TextView playerChannelSearchStatus;
    private OkHttpClient sharedHttpClient;
    /**
     * Both lists start empty, never null, so size() calls need no null check.
     */
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private PlayerScreenViewModel screenViewModel;
    private boolean overlaySearchImeVisible = false;
    private boolean overlaySearchNavigationActive = false;
    /**
     * -1 means no channel is current. Indices point into countryChannels.
     */
    private int currentChannelIndex = -1;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<String, Long> manifestWarmTimes = new ConcurrentHashMap<>();
    private int pendingChannelIndex = -1;
    private boolean constrainedMemoryDevice = false;
    private boolean weakStreamingDevice = false;
    private boolean ultraLowCacheMode = false;

    private final Runnable hideToastRunnable = this::hideChannelToast;
    private final Runnable commitPendingChannelSwitchRunnable = this::commitPendingChannelSwitch;
    private final Runnable prewarmAdjacentChannelsRunnable = this::prewarmAdjacentChannels;
    private boolean tvUi = true;
    private boolean mobileTouchUi = false;
    private long activeBufferingStartedAtMs = 0L;

    private static final class YoutubePlaybackResolution {
        final YoutubePlaybackAdapter.Mode mode;
        final String playbackUrl;
        final String audioPlaybackUrl;
        final long expiresAtMs;
        final String detail;

        YoutubePlaybackResolution(
                YoutubePlaybackAdapter.Mode mode,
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
    private String getSelectedBrowserChannelKey() {
        // Returns null when the list is null or the index is out of range.
        return browserChannels != null && browserChannelIndex >= 0 && browserChannelIndex < browserChannels.size()
                ? browserChannels.get(browserChannelIndex).getIdentityKey()
                : null;
    }

    /**
     * Returns the first match, skipping null rows. A null list or empty id gives -1.
     */
    private int indexOfChannelById(List<ChannelRowModel> channels, String channelId) {
        if (channels == null || TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int index = 0; index < channels.size(); index++) {
            ChannelRowModel channel = channels.get(index);
            if (channel != null && TextUtils.equals(channelId, channel.getChannelId())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same rules as indexOfChannelById, matched on identity key.
     */
    private int indexOfChannelByKey(List<ChannelRowModel> channels, String channelKey) {
        if (channels == null || TextUtils.isEmpty(channelKey)) {
            return -1;
        }
        for (int index = 0; index < channels.size(); index++) {
            ChannelRowModel channel = channels.get(index);
            if (channel != null && TextUtils.equals(channelKey, channel.getIdentityKey())) {
                return index;
            }
        }
        return -1;
    }

    private int indexOfChannel(List<ChannelRowModel> channels, ChannelRowModel target) {
        return target == null ? -1 : indexOfChannelByKey(channels, target.getIdentityKey());
    }

    private void commitChannelSearch() {
        refreshBrowserOverlay();
    }

    private List<ChannelRowModel> getActiveBrowserSearchSource() {
        return browserChannels;
    }

    private boolean isGlobalBrowserSearchActive() {
        String activeQuery = ChannelSearchHelper.normalizeQuery(
                screenViewModel != null ? screenViewModel.getAppliedQuery() : "");
        // Search counts as active only when the normalized applied query is non-empty. With no
        // view model it is inactive.
        return !TextUtils.isEmpty(activeQuery);
    }

    private void syncSearchInputText() {
        if (playerChannelSearchInput == null) {
            return;
        }
        String inputText = playerChannelSearchInput.getText() != null
                ? playerChannelSearchInput.getText().toString()
                : "";
        String draftText = screenViewModel != null ? screenViewModel.getDraftQuery() : "";
        // setText is skipped when the text already matches, leaving the caret where the user put
        // it.
        if (!TextUtils.equals(inputText, draftText)) {
            playerChannelSearchInput.setText(draftText);
            playerChannelSearchInput.setSelection(playerChannelSearchInput.getText().length());
        }
    }

    private void applySearchScope(String scope, boolean refreshNow) {
        if (screenViewModel == null) {
            return;
        }
        // Reselecting the current country makes the view model rebuild the list now. Otherwise
        // only the browse state is synced.
        if (refreshNow) {
            screenViewModel.onCountrySelected(browserCountryIndex);
            return;
        }
        syncPlayerBrowseState();
    }

    private void updateChannelSearchStatus(ChannelSearchHelper.State state) {
        if (playerChannelSearchStatus == null || state == null) {
            return;
        }
        int messageRes = 0;
        if (state == ChannelSearchHelper.State.NEED_MORE_CHARS) {
            messageRes = R.string.channel_search_need_more;
        } else if (state == ChannelSearchHelper.State.NO_RESULTS) {
            messageRes = R.string.channel_search_no_results;
        }
        // A state with no message (0) hides the status line and clears its text.
        if (messageRes == 0) {
            playerChannelSearchStatus.setText("");
            playerChannelSearchStatus.setVisibility(View.GONE);
        } else {
            playerChannelSearchStatus.setText(messageRes);
            playerChannelSearchStatus.setVisibility(View.VISIBLE);
        }
    }



    private void showSearchKeyboard() {
        if (playerChannelSearchInput == null) {
            return;
        }
        ImeHelper.show(playerChannelSearchInput);
        overlaySearchImeVisible = true;
        updatePlayerJankStateLabel();
    }

    private boolean isOverlaySearchImeVisible() {
        return ImeHelper.isVisible(playerChannelSearchInput, overlaySearchImeVisible);
    }

    private void dismissSearchKeyboardKeepFocus() {
        if (playerChannelSearchInput == null) {
            return;
        }
        ImeHelper.hide(playerChannelSearchInput);
        overlaySearchImeVisible = false;
        updatePlayerJankStateLabel();
    }

    private void clearSearchFocusAndHideKeyboard() {
        if (playerChannelSearchInput == null) {
            return;
        }
        if (browserGridFocusController != null) {
            browserGridFocusController.cancelPending();
        }
        dismissSearchKeyboardKeepFocus();
        playerChannelSearchInput.clearFocus();
    }

    private boolean isSearchInputFocused() {
        return playerChannelSearchInput != null && playerChannelSearchInput.hasFocus();
    }

    private void exitOverlaySearchToCountries() {
        overlaySearchNavigationActive = false;
        dismissSearchKeyboardKeepFocus();
        clearSearchFocusAndHideKeyboard();
        if (mobileTouchUi) {
            setOverlayBrowseStep(BrowseStep.CATEGORIES);
        } else {
            // findCountryIndex may return -1. It is clamped to the first country.
            browserCountryIndex = Math.max(findCountryIndex(listCode), 0);
            browserCountriesFocused = true;
        }
        refreshBrowserOverlayChromeOnly();
        if (!mobileTouchUi && isChannelOverlayVisible()) {
            // Posting defers focus until after the chrome refresh has been laid out.
            playerChannelOverlay.post(this::syncBrowserFocus);
        }
    }

    private void exitOverlaySearchToChannels() {
        overlaySearchNavigationActive = false;
        dismissSearchKeyboardKeepFocus();
        // With no channels to land on, focus stays in the search field and search navigation is
        // re-armed.
        if (browserChannels.isEmpty()) {
            overlaySearchNavigationActive = true;
            focusSearchInput();
            return;
        }
        setOverlayBrowseStep(BrowseStep.CHANNELS);
        if (mobileTouchUi) {
            if (playerChannelSearchInput != null) {
                playerChannelSearchInput.clearFocus();
            }
            refreshBrowserOverlayChromeOnly();
            return;
        }
        playerChannelListView.post(() -> {
            if (playerChannelSearchInput != null) {
                playerChannelSearchInput.clearFocus();
            }
            // Runs after the search field drops focus, so the grid can take it.
            browserGridFocusController.focus(playerChannelListView, browserChannelIndex);
        });
    }

    private void returnToCompactCategories() {
        // Outside compact mode there is no categories step, so the overlay closes instead.
        if (!compactChannelOverlay) {
            hideChannelOverlay();
            return;
        }
        overlaySearchNavigationActive = false;
        dismissSearchKeyboardKeepFocus();
        clearSearchFocusAndHideKeyboard();
        setOverlayBrowseStep(BrowseStep.CATEGORIES);
        refreshBrowserOverlayChromeOnly();
    }

    private void cancelPendingChannelSwitch() {
        pendingChannelIndex = -1;
        handler.removeCallbacks(commitPendingChannelSwitchRunnable);
    }

    private void commitPendingChannelSwitch() {
        // The bounds check uses the current list, which may have shrunk since the switch was
        // queued. The pending index is cleared on both paths, so a second commit does nothing.
        if (pendingChannelIndex >= 0 && pendingChannelIndex < countryChannels.size()) {
            pendingChannelIndex = -1;
            playCurrentChannel();
            return;
        }
        pendingChannelIndex = -1;
    }

    private void prewarmAdjacentChannels() {
        if (exoPlayer == null) {
            return;
        }
        // Prewarming waits until the current stream is READY and no buffering span is open
        // (activeBufferingStartedAtMs > 0 marks one).
        if (exoPlayer.getPlaybackState() != Player.STATE_READY || activeBufferingStartedAtMs > 0L) {
            return;
        }
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        AppConfig.Player appPlayer = config != null ? config.player : null;
        // The config gate is checked again here because this runs after a delay, and the flags or
        // config may have changed since it was scheduled.
        if (!shouldScheduleAdjacentPrewarm(
                weakStreamingDevice,
                constrainedMemoryDevice,
                ultraLowCacheMode,
                appPlayer)) {
            return;
        }
        // Fewer than 2 channels means there is no distinct neighbour. An index of -1 means nothing
        // is playing.
        if (countryChannels.size() < 2 || currentChannelIndex < 0) {
            return;
        }

        // Neighbours wrap around the list: with 5 channels, index 0 gives next 1 and prev 4, and
        // index 4 gives next 0. Adding the size before the modulo keeps prev from going negative.
        final int nextIndex = (currentChannelIndex + 1) % countryChannels.size();
        final int prevIndex = (currentChannelIndex - 1 + countryChannels.size()) % countryChannels.size();
        prewarmChannel(countryChannels.get(nextIndex));
        // With exactly 2 channels, next and prev are the same index, so the second warmup is
        // skipped. Conservative mode warms only the next channel.
        if (!shouldUseConservativePrewarm() && prevIndex != nextIndex) {
            prewarmChannel(countryChannels.get(prevIndex));
        }
    }

    private void prewarmChannel(ChannelRowModel channel) {
        if (channel == null
                || weakStreamingDevice
                || constrainedMemoryDevice
                || ultraLowCacheMode) {
            return;
        }
        String key = buildPrewarmKey(channel);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The lambda cannot assign a local boolean, so a one-slot array carries the decision out
        // of compute().
        boolean[] shouldStart = new boolean[]{false};
        // Skip keys that were warmed less than 3 seconds ago.
        manifestWarmTimes.compute(key, (ignored, lastWarmAt) -> {
            // Returning the old timestamp keeps the original 3-second window, so repeated calls do
            // not extend it. compute() runs atomically per key, so only one caller inside a window
            // sets shouldStart.
            if (lastWarmAt != null && now - lastWarmAt < 3000L) {
                return lastWarmAt;
            }
            shouldStart[0] = true;
            return now;
        });
        if (!shouldStart[0]) {
            return;
        }

        String youtubeUrl = getChannelYoutubeUrl(channel);
        if (!TextUtils.isEmpty(youtubeUrl)) {
            // YouTube channels are resolved on their own executor and never fall through to the
            // HTTP manifest warmup.
            getYoutubeResolverExecutor().execute(() -> prewarmYoutubeChannel(channel, youtubeUrl));
            return;
        }

        // The client is read into a local so the background task uses the value present at
        // scheduling time.
        OkHttpClient client = sharedHttpClient;
        String stream = channel.getStream();
        if (TextUtils.isEmpty(stream) || client == null) {
            return;
        }

        getWarmupExecutor().execute(() -> {
            try {
                // Starts at depth 0. warmManifest follows at most one nested playlist, so one
                // warmup makes at most two requests.
                warmManifest(client, stream, 0);
            } catch (Exception e) {
                Log.d("RalnoTia.PlayerActivity",
                        "Manifest warmup skipped for " + channel.getDisplayName() + ": " + e.getMessage());
            }
        });
    }

    private void prewarmYoutubeChannel(ChannelRowModel channel, String youtubeUrl) {
        try {
            String canonicalUrl = YoutubeWebViewController.normalizeEmbedUrl(youtubeUrl);
            String videoId = YoutubeWebViewController.extractVideoId(canonicalUrl);
            if (TextUtils.isEmpty(videoId)) {
                return;
            }
            YoutubePlaybackResolution cached = getCachedYoutubePlaybackResolution(videoId);
            // A cached resolution with a playback URL makes the network resolve unnecessary.
            if (cached != null && !TextUtils.isEmpty(cached.playbackUrl)) {
                return;
            }
            int maxHeight = resolveYoutubeDirectMaxHeightHint();
            YoutubePlaybackAdapter.PlaybackPlan playbackPlan = getYoutubePlaybackAdapter().resolve(videoId, maxHeight);
            // Only plans with a video URL are cached. Their detail is prefixed "prewarm-" to tell
            // them apart from playback-time resolutions.
            if (playbackPlan != null && !TextUtils.isEmpty(playbackPlan.videoUrl)) {
                saveYoutubePlaybackResolution(
                        videoId,
                        new YoutubePlaybackResolution(
                                playbackPlan.mode,
                                playbackPlan.videoUrl,
                                playbackPlan.audioUrl,
                                playbackPlan.expiresAtMs,
                                "prewarm-" + playbackPlan.detail));
                Log.d("RalnoTia.PlayerActivity",
                        "Prewarmed YouTube direct path for " + channel.getDisplayName() + " / " + playbackPlan.detail);
            }
        } catch (Exception e) {
            Log.d("RalnoTia.PlayerActivity",
                    "YouTube prewarm skipped for " + channel.getDisplayName() + ": " + e.getMessage());
        }
    }

    private String buildPrewarmKey(ChannelRowModel channel) {
        // Key precedence is channel id, then YouTube URL, then stream URL, then identity key. Rows
        // sharing an id share one cooldown.
        if (!TextUtils.isEmpty(channel.getChannelId())) {
            return "id:" + channel.getChannelId();
        }
        String youtubeUrl = getChannelYoutubeUrl(channel);
        if (!TextUtils.isEmpty(youtubeUrl)) {
            return "yt:" + youtubeUrl;
        }
        if (!TextUtils.isEmpty(channel.getStream())) {
            return "stream:" + channel.getStream();
        }
        return channel.getIdentityKey();
    }

    private String getChannelYoutubeUrl(ChannelRowModel channel) {
        // The embed URL wins over the stream when both are YouTube URLs.
        if (!TextUtils.isEmpty(channel.getYoutubeEmbed())
                && YoutubeWebViewController.isYoutubeUrl(channel.getYoutubeEmbed())) {
            return channel.getYoutubeEmbed();
        }
        if (!TextUtils.isEmpty(channel.getStream())
                && YoutubeWebViewController.isYoutubeUrl(channel.getStream())) {
            return channel.getStream();
        }
        return null;
    }

    private boolean shouldUseConservativePrewarm() {
        // Any one of these conditions limits prewarming to the next channel. API 22 and below is
        // Android 5.1 and older.
        return weakStreamingDevice
                || !tvUi
                || isLowRamDevice()
                || Build.VERSION.SDK_INT <= 22;
    }

    private void scheduleAdjacentPrewarm(long delayMs) {
        // Any queued run is dropped first, so at most one prewarm is pending.
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        AppConfig.Player appPlayer = config != null ? config.player : null;
        if (!shouldScheduleAdjacentPrewarm(
                weakStreamingDevice,
                constrainedMemoryDevice,
                ultraLowCacheMode,
                appPlayer)) {
            return;
        }
        // A zero or negative delay still posts, so the prewarm runs on a later main-loop turn and
        // never inline.
        if (delayMs <= 0L) {
            handler.post(prewarmAdjacentChannelsRunnable);
            return;
        }
        handler.postDelayed(prewarmAdjacentChannelsRunnable, delayMs);
    }

    static boolean shouldScheduleAdjacentPrewarm(
            boolean weakStreamingDevice,
            boolean constrainedMemoryDevice,
            boolean ultraLowCacheMode,
            AppConfig.Player appPlayer) {
        if (weakStreamingDevice || constrainedMemoryDevice || ultraLowCacheMode) {
            return false;
        }
        // A missing config or a null flag leaves prewarming on. Only an explicit TRUE disables it.
        return appPlayer == null || !Boolean.TRUE.equals(appPlayer.disableAdjacentPrewarm);
    }

    private boolean isLowRamDevice() {
        if (constrainedMemoryDevice) {
            return true;
        }
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            return activityManager != null && activityManager.isLowRamDevice();
        } catch (Exception ignored) {
            // If the service lookup fails, the device is treated as not low on RAM.
            return false;
        }
    }

    private void warmManifest(OkHttpClient client, String url, int depth) throws Exception {
        // execute() below blocks on the network, so this must run on a worker thread.
        MainThreadGuard.assertNotMainThread("PlayerActivity.warmManifest");
        // Depth 0 and 1 are fetched. Anything deeper stops here, which bounds the recursion.
        if (client == null || depth > 1 || TextUtils.isEmpty(url)) {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36")
                .header("Accept", "application/vnd.apple.mpegurl")
                .get()
                .build();

        // try-with-resources closes the response on every return path, including the early ones.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            String body;
            try {
                // The whole body is read into memory. A read failure ends the warmup quietly.
                body = response.body().string();
            } catch (Exception ignored) {
                return;
            }

            String nestedUrl = findNestedManifestUrl(url, body);
            if (!TextUtils.isEmpty(nestedUrl)) {
                warmManifest(client, nestedUrl, depth + 1);
            }
        }
    }

    // Returns the first variant or .m3u8 entry of a playlist, resolved against the base URL.
    private String findNestedManifestUrl(String baseUrl, String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        // Splitting on \r?\n accepts both LF and CRLF playlists.
        String[] lines = MANIFEST_NEWLINE_PATTERN.split(body);
        boolean variantNext = false;
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                // #EXT-X-STREAM-INF marks the next URI line as a variant. Only the first such
                // entry is returned, so the flag never needs resetting.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantNext = true;
                }
                continue;
            }
            // Any line containing "m3u8" counts as a nested manifest, even without the variant
            // tag.
            boolean looksManifest = line.contains(".m3u8") || line.contains("m3u8");
            if (!variantNext && !looksManifest) {
                continue;
            }
            try {
                return new URL(new URL(baseUrl), line).toString();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }
    private void showChannelToast(String channelName) {
        int total = countryChannels.size();
        // With no current channel (-1) the counter shows 1. For example, channel 3 of 12 named
        // "News" shows "03/12 • News".
        int current = Math.max(currentChannelIndex + 1, 1);
        channelToast.setText(String.format(Locale.US, "%02d/%02d • %s", current, total, channelName));
        // Cancelling a running fade-out stops its end action, so it cannot hide the toast being
        // shown now.
        channelToast.animate().cancel();
        channelToast.setVisibility(View.VISIBLE);
        channelToast.setAlpha(0f);
        channelToast.setTranslationY(channelToastAnimOffsetPx);
        channelToast.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Replacing the queued hide gives each new toast the full 2400 ms.
        handler.removeCallbacks(hideToastRunnable);
        handler.postDelayed(hideToastRunnable, 2400L);
    }

    private void hideChannelToast() {
        // Hidden or missing toasts are left alone, so repeated hide calls do not restart the fade.
        if (channelToast == null || channelToast.getVisibility() != View.VISIBLE) {
            return;
        }
        channelToast.animate().cancel();
        channelToast.animate()
                .alpha(0f)
                .translationY(-channelToastAnimOffsetPx)
                .setDuration(160L)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    if (channelToast == null) {
                        return;
                    }
                    channelToast.setAlpha(0f);
                    // Offsets are reset after hiding. showChannelToast sets its own start state
                    // anyway.
                    channelToast.setTranslationY(0f);
                    channelToast.setVisibility(View.GONE);
                })
                .start();
    }

}
