/*
 * Plays YouTube videos in a lazily created WebView placed inside a host FrameLayout, driving the
 * YouTube IFrame API through a locally built HTML shell. show() turns a link into a video id,
 * creates the WebView on first use and loads the shell once; onPageFinished and the page's
 * JavaScript bridge callbacks later push the pending id into the shell via evaLoadVideoById. The
 * flags shellLoading, shellLoaded and playerReady, plus pendingVideoId and currentVideoId, are
 * shared between show(), the WebView client and the bridge, and they decide whether a request is
 * sent now or held. YouTube script requests are fetched on the WebView's request thread through
 * the host's OkHttp client and prefixed with a codec polyfill. release() tears the WebView down
 * and resets every mutable instance field, so a later show() starts from a fresh WebView.
 */
package com.ralnotia.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class YoutubeWebViewController {
    /**
     * Callbacks the owner supplies. getYoutubeHttpClient is called from the WebView's request
     * interception thread, while the bridge events reach onYoutubePlayerReady and
     * onYoutubePlayerStateChanged only after being posted to the UI thread.
     */
    public interface Host {
        Activity getActivity();

        OkHttpClient getYoutubeHttpClient();

        void scheduleLoading(String message, long delayMs);

        void showError(String message);

        void hideError();

        void hidePlayerVideoOutput();

        void showPlayerVideoOutput();

        void bringPlayerOverlaysToFront();

        void onYoutubePlayerReady();

        void onYoutubePlayerStateChanged(int state);
    }

    private static final String TAG = "RalnoTia.YoutubeWebView";
    private final Host host;
    private final FrameLayout hostView;
    /**
     * Delay handed to every scheduleLoading call; the constructor clamps negatives to zero.
     */
    private final long loadingDelayMs;

    /**
     * Created on the first show() by ensureWebView and nulled by release(); methods that touch it
     * check for null first.
     */
    private WebView webView;
    /**
     * True once the shell page finishes loading. shellLoading covers the gap between
     * loadDataWithBaseURL and that point, so repeated show() calls do not reload the shell.
     */
    private boolean shellLoaded = false;
    /**
     * Set only by the bridge's onPlayerReady, meaning the IFrame player exists; show() loads
     * straight into the shell only when this is true.
     */
    private boolean playerReady = false;
    private boolean shellLoading = false;
    /**
     * Most recently requested id, held until the shell or player can take it. A newer show()
     * overwrites it, so only the last request of a burst is played.
     */
    private String pendingVideoId;
    /**
     * Id last sent to the page; onPlayerReady compares it with pendingVideoId to avoid loading the
     * same video twice.
     */
    private String currentVideoId;
    /**
     * Captured from the WebView's settings so intercepted script fetches carry the same User-Agent
     * as the page.
     */
    private String userAgent;

    /**
     * Base URL for loadDataWithBaseURL. It gives the shell an https origin matching
     * YOUTUBE_EMBED_ORIGIN in the player's origin parameter, and onPageFinished recognises the
     * shell by this prefix.
     */
    private static final String YOUTUBE_EMBED_BASE_URL = "https://com.ralnotia.app/youtube/";
    private static final String YOUTUBE_EMBED_ORIGIN = "https://com.ralnotia.app";
    /**
     * Also removed from the WebView during release().
     */
    private static final String YOUTUBE_BRIDGE_NAME = "RalnoTiaAndroid";
    // Hides VP9/WebM support from the page so YouTube falls back to other codecs.
    private static final String YOUTUBE_WEBVIEW_POLYFILLS =
            "(function(){"
                    + "if(!window.queueMicrotask){window.queueMicrotask=function(cb){Promise.resolve().then(cb);};}"
                    + "function evaBlocksCodec(type){if(!type){return false;}"
                    + "var value=(type+'').toLowerCase();"
                    + "return value.indexOf('vp9')>=0|| "
                    + "value.indexOf('vp09')>=0|| "
                    + "value.indexOf('video/webm')>=0|| "
                    + "value.indexOf('audio/webm')>=0;}"
                    + "if(window.MediaSource&&MediaSource.isTypeSupported){"
                    + "var evaOriginalMediaSourceCheck=MediaSource.isTypeSupported.bind(MediaSource);"
                    + "MediaSource.isTypeSupported=function(type){"
                    + "if(evaBlocksCodec(type)){return false;}"
                    + "return evaOriginalMediaSourceCheck(type);};}"
                    + "if(window.SourceBuffer&&SourceBuffer.isTypeSupported){"
                    + "var evaOriginalSourceBufferCheck=SourceBuffer.isTypeSupported.bind(SourceBuffer);"
                    + "SourceBuffer.isTypeSupported=function(type){"
                    + "if(evaBlocksCodec(type)){return false;}"
                    + "return evaOriginalSourceBufferCheck(type);};}"
                    + "if(window.HTMLMediaElement&&HTMLMediaElement.prototype&&HTMLMediaElement.prototype.canPlayType){"
                    + "var evaOriginalCanPlayType=HTMLMediaElement.prototype.canPlayType;"
                    + "HTMLMediaElement.prototype.canPlayType=function(type){"
                    + "if(evaBlocksCodec(type)){return '';}"
                    + "return evaOriginalCanPlayType.call(this,type);};"
                    + "}"
                    + "})();"
                    + "\n";

    /**
     * Shell HTML shared by all instances, built once on demand by getEmbedHtml.
     */
    private static volatile String cachedEmbedHtml;

    public YoutubeWebViewController(Host host, FrameLayout hostView, long loadingDelayMs) {
        this.host = host;
        this.hostView = hostView;
        // For example, a loadingDelayMs of -500 becomes 0.
        this.loadingDelayMs = Math.max(0L, loadingDelayMs);
    }

    /**
     * Returns false and shows an error when the link is empty, yields no video id, or no WebView
     * can be created. Otherwise it returns true after one of three paths: it bootstraps the shell,
     * loads straight into a ready player, or, while the shell is loading or the player is not yet
     * ready, only records pendingVideoId for onPageFinished or onPlayerReady to pick up.
     */
    public boolean show(String streamUrl, String channelLabel) {
        if (TextUtils.isEmpty(streamUrl)) {
            host.showError("YouTube \u0561\u056c\u056b\u0584\u056b \u0570\u0572\u0578\u0582\u0574\u0568 \u0570\u0561\u057d\u0561\u0576\u0565\u056c\u056b \u0579\u0567\u0589");
            return false;
        }
        // Normalising first and then extracting gives the same id for any recognised form: a
        // youtu.be link for abc becomes the embed URL for abc, from which extractVideoId again
        // returns abc.
        String normalizedEmbedUrl = normalizeEmbedUrl(streamUrl);
        String videoId = extractVideoId(normalizedEmbedUrl);
        if (TextUtils.isEmpty(videoId)) {
            host.showError("YouTube \u0561\u056c\u056b\u0584\u056b \u0570\u0572\u0578\u0582\u0574\u0568 \u0570\u0561\u057d\u0561\u0576\u0565\u056c\u056b \u0579\u0567\u0589");
            return false;
        }
        // Hides the regular player output so it does not show through or compete with the WebView.
        host.hidePlayerVideoOutput();

        if (!ensureWebView() || webView == null) {
            host.showError("YouTube player-\u0568 \u0570\u0561\u057d\u0561\u0576\u0565\u056c\u056b \u0579\u0567\u0589");
            return false;
        }

        if (hostView != null) {
            hostView.setVisibility(View.VISIBLE);
            hostView.bringToFront();
        }
        webView.setVisibility(View.VISIBLE);
        // pauseTimers in hide() and onPause() stops JavaScript timers for every WebView in the
        // process, so they must be resumed before the player can run again.
        resumePlaybackTimers();
        webView.bringToFront();
        host.bringPlayerOverlaysToFront();
        Log.d(TAG, "Opening YouTube channel " + channelLabel + " / " + normalizedEmbedUrl);
        // Recorded before branching so that a shell still loading, or a player not yet ready,
        // finds the id when its callback fires.
        pendingVideoId = videoId;
        host.scheduleLoading("\u0544\u056b\u0561\u0576\u0578\u0582\u0574 \u0567\u055d " + channelLabel + "...", loadingDelayMs);
        if (!shellLoaded && !shellLoading) {
            Log.d(TAG, "YouTube shell bootstrap for " + videoId);
            // A fresh shell means the player must report ready again. Clearing currentVideoId lets
            // onPlayerReady load the pending id even if it equals the last one played.
            shellLoading = true;
            playerReady = false;
            currentVideoId = null;
            webView.loadDataWithBaseURL(YOUTUBE_EMBED_BASE_URL, getEmbedHtml(), "text/html", "UTF-8", null);
        } else if (playerReady) {
            Log.d(TAG, "YouTube shell reuse for " + videoId);
            loadVideoIntoShell(videoId, true);
        }
        // Clears an error left by an earlier failed call.
        host.hideError();
        return true;
    }

    /**
     * Judged by the host container, not the WebView; returns false when there is no container.
     */
    public boolean isVisible() {
        return hostView != null && hostView.getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps the WebView and its loaded shell for reuse by the next show(). The pause script is
     * sent only once the shell, which defines evaPauseVideo, has loaded.
     */
    public void hide() {
        if (webView != null) {
            if (shellLoaded) {
                webView.evaluateJavascript("window.evaPauseVideo&&window.evaPauseVideo();", null);
            }
            pausePlaybackTimers();
            webView.setVisibility(View.GONE);
        }
        if (hostView != null) {
            hostView.setVisibility(View.GONE);
        }
        host.showPlayerVideoOutput();
        host.bringPlayerOverlaysToFront();
    }

    /**
     * Lifecycle forwarding; does nothing before the first show() has created the WebView.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
            resumePlaybackTimers();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
            pausePlaybackTimers();
        }
    }

    /**
     * Fields are cleared before teardown, so later callbacks find no WebView and
     * loadVideoIntoShell returns early. Each step runs in its own safeRelease call so one failure
     * does not skip the rest; the sequence ends by detaching the view from its parent and then
     * calling destroy().
     */
    public void release() {
        WebView currentWebView = webView;
        webView = null;
        shellLoaded = false;
        playerReady = false;
        shellLoading = false;
        currentVideoId = null;
        pendingVideoId = null;
        userAgent = null;
        if (hostView != null) {
            hostView.setVisibility(View.GONE);
        }
        if (currentWebView == null) {
            return;
        }
        safeRelease(currentWebView, "stopLoading", () -> currentWebView.stopLoading());
        safeRelease(currentWebView, "loadUrl(about:blank)", () -> currentWebView.loadUrl("about:blank"));
        safeRelease(currentWebView, "onPause", () -> currentWebView.onPause());
        safeRelease(currentWebView, "pauseTimers", () -> currentWebView.pauseTimers());
        safeRelease(currentWebView, "removeJavascriptInterface", () -> currentWebView.removeJavascriptInterface(YOUTUBE_BRIDGE_NAME));
        safeRelease(currentWebView, "setWebChromeClient", () -> currentWebView.setWebChromeClient(null));
        safeRelease(currentWebView, "setWebViewClient", () -> currentWebView.setWebViewClient(null));
        safeRelease(currentWebView, "removeAllViews", () -> currentWebView.removeAllViews());
        safeRelease(currentWebView, "removeFromParent", () -> {
            ViewParent parent = currentWebView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(currentWebView);
            }
        });
        safeRelease(currentWebView, "destroy", () -> currentWebView.destroy());
    }

    /**
     * Runs one teardown step and logs any Exception under the step's name; Errors still propagate.
     */
    private void safeRelease(WebView view, String operation, Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            Log.w(TAG, "release: " + operation + " failed", e);
        }
    }

    /**
     * A plain case-insensitive substring test, looser than extractVideoId: "YOUTU.BE/x" anywhere
     * in the string counts, whether or not an id can be parsed.
     */
    public static boolean isYoutubeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String normalized = url.toLowerCase(Locale.US);
        return normalized.contains("youtube.com/")
                || normalized.contains("youtube-nocookie.com/")
                || normalized.contains("youtu.be/");
    }

    /**
     * Null or empty input is returned unchanged. With a parsable id the result is the canonical
     * embed URL, so a watch link with v=abc becomes the embed URL for abc. Otherwise the trimmed
     * input is returned with any lowercase youtube-nocookie.com host rewritten.
     */
    public static String normalizeEmbedUrl(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return streamUrl;
        }
        String videoId = extractVideoId(streamUrl);
        if (!TextUtils.isEmpty(videoId)) {
            return "https://www.youtube.com/embed/" + videoId;
        }
        return streamUrl.trim().replace("youtube-nocookie.com", "youtube.com");
    }

    /**
     * Returns null unless the link uses http, https or no scheme, has a host, and matches a known
     * shape. A string with no "//" authority, such as youtu.be/abc without a scheme, parses with
     * no host and so gives null.
     */
    public static String extractVideoId(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(streamUrl.trim());
            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            String normalizedHost = host.toLowerCase(Locale.US);
            List<String> segments = uri.getPathSegments();
            // youtu.be links carry the id as the first path segment. With no segments, the
            // youtube.com check below also fails and null is returned.
            if (normalizedHost.contains("youtu.be")) {
                if (!segments.isEmpty()) {
                    return segments.get(0);
                }
            }
            if (normalizedHost.contains("youtube.com") || normalizedHost.contains("youtube-nocookie.com")) {
                if (!segments.isEmpty()) {
                    String first = segments.get(0);
                    // embed/abc, shorts/abc and live/abc all yield abc. A single-segment path such
                    // as embed alone falls through to the v query parameter.
                    if ("embed".equals(first) || "shorts".equals(first) || "live".equals(first)) {
                        // "embed/live_stream?channel=…" names a channel, not a video.
                        if (segments.size() > 1 && !"live_stream".equals(segments.get(1))) {
                            return segments.get(1);
                        }
                    }
                }
                // Watch links, such as watch?v=abc on any youtube.com subdomain, give abc.
                String watchVideoId = uri.getQueryParameter("v");
                if (!TextUtils.isEmpty(watchVideoId)) {
                    return watchVideoId;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "extractVideoId: failed to parse url", e);
        }
        return null;
    }

    /**
     * Builds and attaches the WebView once; returns false only when there is no container or
     * Activity. The webView field is assigned at the very end, after all settings and clients are
     * in place.
     */
    private boolean ensureWebView() {
        if (webView != null) {
            return true;
        }
        if (hostView == null) {
            return false;
        }
        Activity activity = host.getActivity();
        if (activity == null) {
            return false;
        }
        // Starts hidden and takes no focus, clicks or scrolling, so it only displays video; show()
        // makes it visible.
        WebView view = new WebView(activity);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
        view.setLongClickable(false);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A bound renderer priority, waived while not visible, lowers the renderer's priority when
        // hidden. Any failure is logged and ignored, since playback does not depend on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            } catch (NoSuchMethodError e) {
                Log.w(TAG, "WebView renderer priority API is unavailable on this device", e);
            } catch (Throwable throwable) {
                Log.w(TAG, "Failed to apply WebView renderer priority policy", throwable);
            }
        }
        WebSettings settings = view.getSettings();
        // The IFrame API needs JavaScript and DOM storage. Autoplay without a user gesture is
        // needed because the view never takes touches and playVideo is called from script.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setNeedInitialFocus(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Read after the settings are applied and kept for interceptYoutubeScript's fetches.
        userAgent = settings.getUserAgentString();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The player runs in a third-party iframe, so its cookies need third-party acceptance for
        // this view.
        cookieManager.setAcceptThirdPartyCookies(view, true);

        view.addJavascriptInterface(new YoutubeBridge(), YOUTUBE_BRIDGE_NAME);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    Log.d(TAG, "YouTube WebView console: " + consoleMessage.message() + " @" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptYoutubeScript(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request == null || request.getUrl() == null ? null : request.getUrl().toString();
                return interceptYoutubeScript(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.w(TAG, "YouTube WebView error: " + failingUrl + " code=" + errorCode + " description=" + (description == null ? "" : description));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url != null && url.startsWith(YOUTUBE_EMBED_BASE_URL)) {
                    Log.d(TAG, "YouTube shell loaded: " + url);
                    shellLoaded = true;
                    shellLoading = false;
                    if (!TextUtils.isEmpty(pendingVideoId)) {
                        loadVideoIntoShell(pendingVideoId, true);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        hostView.addView(view);
        webView = view;
        return true;
    }

    /**
     * Works on a local copy of the field; failures are only logged, since pausing is best effort.
     */
    private void pausePlaybackTimers() {
        WebView currentWebView = webView;
        if (currentWebView == null) {
            return;
        }
        try {
            currentWebView.pauseTimers();
        } catch (Exception e) {
            Log.w(TAG, "pauseTimers failed", e);
        }
    }

    /**
     * Counterpart of pausePlaybackTimers, with the same null check and logging.
     */
    private void resumePlaybackTimers() {
        WebView currentWebView = webView;
        if (currentWebView == null) {
            return;
        }
        try {
            currentWebView.resumeTimers();
        } catch (Exception e) {
            Log.w(TAG, "resumeTimers failed", e);
        }
    }

    /**
     * Records the id as both pending and current before sending it. JSONObject.quote turns it into
     * a JavaScript string literal, so id abc with autoplay true becomes
     * window.evaLoadVideoById("abc",true);. Does nothing without a WebView or an id.
     */
    private void loadVideoIntoShell(String videoId, boolean autoplay) {
        if (webView == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        pendingVideoId = videoId;
        currentVideoId = videoId;
        Log.d(TAG, "YouTube loadVideoById " + videoId + " autoplay=" + autoplay);
        String script = "window.evaLoadVideoById(" + JSONObject.quote(videoId) + "," + (autoplay ? "true" : "false") + ");";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Returns null, letting the WebView fetch normally, for non-matching URLs and on any failure.
     * Matching scripts are fetched synchronously with the WebView's User-Agent (falling back to
     * the http.agent system property) and a YouTube Referer. They are served with the polyfill
     * prepended, so its codec checks are in place before the script's own code runs, including
     * inside the player iframe, which the shell's inline copy does not reach.
     */
    private WebResourceResponse interceptYoutubeScript(String url) {
        if (!shouldPatchYoutubeScript(url)) {
            return null;
        }
        MainThreadGuard.assertNotMainThread("YoutubeWebViewController.interceptYoutubeScript");
        try {
            String agent = !TextUtils.isEmpty(userAgent) ? userAgent : System.getProperty("http.agent");
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("Referer", "https://www.youtube.com/");
            if (!TextUtils.isEmpty(agent)) {
                requestBuilder.header("User-Agent", agent);
            }
            // try-with-resources closes the response. A failed status or missing body falls back
            // to the unpatched network load.
            try (Response response = host.getYoutubeHttpClient().newCall(requestBuilder.build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String body;
                try {
                    body = response.body().string();
                } catch (Exception e) {
                    Log.w(TAG, "interceptYoutubeScript: failed to read body for " + url, e);
                    return null;
                }
                // The polyfill ends with a newline, keeping it apart from the first line of the
                // script body.
                String patchedBody = YOUTUBE_WEBVIEW_POLYFILLS + body;
                return new WebResourceResponse(
                        "application/javascript",
                        "UTF-8",
                        new ByteArrayInputStream(patchedBody.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to patch YouTube script " + url, e);
            return null;
        }
    }

    /**
     * Only scripts served under the /s/ path of youtube.com or youtube-nocookie.com are patched.
     * For example, a youtube.com/s/player/x/base.js URL matches by its .js ending, while the
     * iframe_api loader lacks /s/ and is left alone.
     */
    private boolean shouldPatchYoutubeScript(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!containsIgnoreCase(url, "youtube.com/s/")
                && !containsIgnoreCase(url, "youtube-nocookie.com/s/")) {
            return false;
        }
        return containsIgnoreCase(url, "/js/")
                || endsWithIgnoreCase(url, ".js")
                || containsIgnoreCase(url, ".js?");
    }

    /**
     * Tries every start offset with a case-insensitive regionMatches. A needle longer than the
     * value makes limit negative, so the loop is skipped and false is returned; an empty needle
     * matches at offset 0.
     */
    private static boolean containsIgnoreCase(String value, String needle) {
        int limit = value.length() - needle.length();
        for (int i = 0; i <= limit; i++) {
            if (value.regionMatches(true, i, needle, 0, needle.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the last suffix.length() characters without regard to case; for example, "BASE.JS"
     * ends with ".js".
     */
    private static boolean endsWithIgnoreCase(String value, String suffix) {
        int suffixLength = suffix.length();
        if (value.length() < suffixLength) {
            return false;
        }
        return value.regionMatches(
                true,
                value.length() - suffixLength,
                suffix,
                0,
                suffixLength);
    }

    /**
     * Unsynchronised lazy initialisation: two threads may both build the string, but the results
     * are identical, and volatile publishes either one.
     */
    private static String getEmbedHtml() {
        String current = cachedEmbedHtml;
        if (current == null) {
            current = buildYoutubeEmbedHtml();
            cachedEmbedHtml = current;
        }
        return current;
    }

    /**
     * The player is created with an empty videoId once the API calls onYouTubeIframeAPIReady.
     * evaLoadVideoById always stores the id but loads it at once only if the player is ready;
     * onReady then replays the stored id, so ids sent early are not lost. evaNotifyState sends
     * event.data when it is numeric and -1 otherwise. Bridge calls are wrapped in try so a missing
     * bridge does not break the page.
     */
    private static String buildYoutubeEmbedHtml() {
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">"
                + "<meta name=\"referrer\" content=\"origin-when-crossorigin\">"
                + "<style>"
                + "html,body{margin:0;padding:0;width:100%;height:100%;background:#1A2A3C;overflow:hidden;}"
                + "#player{position:fixed;inset:0;width:100%;height:100%;background:#1A2A3C;}"
                + "</style>"
                + "<script>"
                + YOUTUBE_WEBVIEW_POLYFILLS
                + "</script>"
                + "<script>"
                + "var evaPendingVideoId=null;"
                + "var evaPlayerReady=false;"
                + "var player=null;"
                + "function evaNotifyReady(){try{window.RalnoTiaAndroid.onPlayerReady();}catch(e){}}"
                + "function evaNotifyState(state){try{window.RalnoTiaAndroid.onPlayerStateChanged(state);}catch(e){}}"
                + "function onYouTubeIframeAPIReady(){"
                + "player=new YT.Player('player',{width:'100%',height:'100%',videoId:'',playerVars:{autoplay:1,controls:0,rel:0,playsinline:1,enablejsapi:1,origin:'" + YOUTUBE_EMBED_ORIGIN + "',iv_load_policy:3,modestbranding:1},events:{onReady:function(){evaPlayerReady=true;evaNotifyReady();if(evaPendingVideoId){window.evaLoadVideoById(evaPendingVideoId,true);}},onStateChange:function(event){evaNotifyState(event&&typeof event.data==='number'?event.data:-1);}}});"
                + "}"
                + "window.evaLoadVideoById=function(videoId,autoplay){"
                + "evaPendingVideoId=videoId||null;"
                + "if(!videoId){return;}"
                + "if(player&&evaPlayerReady){player.loadVideoById({videoId:videoId,startSeconds:0,suggestedQuality:'small'});if(autoplay!==false){player.playVideo();}}"
                + "};"
                + "window.evaPauseVideo=function(){if(player&&evaPlayerReady){player.pauseVideo();}};"
                + "</script>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script>"
                + "</head><body><div id=\"player\"></div></body></html>";
    }

    /**
     * The page reaches this object as window.RalnoTiaAndroid. That literal in the shell HTML must
     * match YOUTUBE_BRIDGE_NAME, or the ready and state callbacks are silently lost.
     */
    private final class YoutubeBridge {
        /**
         * JavaScript-interface methods run on a WebView thread rather than the UI thread, so state
         * is touched only inside runOnUiThread; with no Activity the callback is dropped. The
         * pending id is loaded only if it differs from currentVideoId: after onPageFinished has
         * already sent abc, the ready callback does not send abc again.
         */
        @JavascriptInterface
        public void onPlayerReady() {
            Activity activity = host.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                Log.d(TAG, "YouTube player ready");
                playerReady = true;
                if (!TextUtils.isEmpty(pendingVideoId) && !TextUtils.equals(pendingVideoId, currentVideoId)) {
                    loadVideoIntoShell(pendingVideoId, true);
                }
                host.onYoutubePlayerReady();
            });
        }

        /**
         * The state is the IFrame API's numeric player state, or -1 from the shell when the event
         * carried none. It is forwarded unchanged on the UI thread.
         */
        @JavascriptInterface
        public void onPlayerStateChanged(int state) {
            Activity activity = host.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                Log.d(TAG, "YouTube player state=" + state);
                host.onYoutubePlayerStateChanged(state);
            });
        }
    }
}
