/*
 * Shows one ad banner inside a host view by loading inline HTML or a URL into a WebView that is
 * created on first use, and reports the outcome once through a Listener. show prepares the WebView
 * (ensureWebView, configureWebView), starts a main-thread timeout, then begins the load. Page
 * finish, main-frame errors and the timeout all lead into reportLoad, which the loadReported flag
 * limits to one callback per show. hide pauses and blanks the WebView, while destroy also detaches
 * and destroys it, so the next show builds a new one.
 */
package com.ralnotia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class BannerAdController {
    private static final String TAG = "RalnoTia.BannerAds";

    interface Listener {
        void onLoaded(boolean success);
    }

    /**
     * Runs the load timeout on the main thread; show and hide remove every pending message, so
     * only the latest show's timeout can fire.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the banner does not keep the Activity alive; once it is cleared,
     * ensureWebView fails and link clicks open nothing.
     */
    private final WeakReference<Activity> activityRef;
    private final View root;
    private final TextView titleView;
    private final ViewGroup webViewHost;

    private WebView webView;
    private Runnable timeoutRunnable;
    /**
     * Key of the ad last shown, from buildFingerprint; destroy resets it so the next show always
     * reloads.
     */
    private String currentFingerprint = "";
    /**
     * Cleared at the start of each show and set by reportLoad, so a load gets at most one listener
     * callback.
     */
    private boolean loadReported = false;

    /**
     * A null root or host is accepted, but then every show fails at once; the root starts hidden
     * and unfocusable until an ad is shown.
     */
    BannerAdController(Activity activity,
                       @Nullable View root,
                       @Nullable TextView titleView,
                       @Nullable ViewGroup webViewHost) {
        this.activityRef = new WeakReference<>(activity);
        this.root = root;
        this.titleView = titleView;
        this.webViewHost = webViewHost;

        if (this.root != null) {
            this.root.setVisibility(View.GONE);
            this.root.setFocusable(false);
            this.root.setFocusableInTouchMode(false);
        }
    }

    /**
     * If the same ad is already visible in a live WebView, reports success without reloading.
     * Otherwise sets the title (ad title, else fallbackTitle, hidden when both are empty) and
     * loads html before url; with neither, it fails and hides.
     */
    void show(@NonNull AdManager.ResolvedAd ad,
              @Nullable String fallbackTitle,
              @Nullable Listener listener) {
        if (root == null || webViewHost == null) {
            if (listener != null) listener.onLoaded(false);
            return;
        }

        // Example: title "Sale" with no url and no html gives "Sale||0", because the empty
        // string's hash code is 0.
        String fingerprint = buildFingerprint(ad);
        if (TextUtils.equals(currentFingerprint, fingerprint)
                && root.getVisibility() == View.VISIBLE
                && webView != null) {
            if (listener != null) listener.onLoaded(true);
            return;
        }

        if (!ensureWebView()) {
            if (listener != null) listener.onLoaded(false);
            return;
        }

        currentFingerprint = fingerprint;
        loadReported = false;
        // Drops the previous show's timeout so it cannot hide this banner.
        handler.removeCallbacksAndMessages(null);
        root.setVisibility(View.VISIBLE);

        if (titleView != null) {
            String resolvedTitle = !TextUtils.isEmpty(ad.title) ? ad.title : fallbackTitle;
            titleView.setText(resolvedTitle);
            titleView.setVisibility(TextUtils.isEmpty(titleView.getText()) ? View.GONE : View.VISIBLE);
        }

        // Clients are installed again on each show so their callbacks reach this call's listener.
        configureWebView(listener);
        resumeWebView();
        webView.setBackgroundColor(Color.TRANSPARENT);

        timeoutRunnable = () -> {
            if (!loadReported) {
                Log.w(TAG, "Banner ad timeout");
                reportLoad(listener, false);
                hide();
            }
        };

        // A missing or non-positive timeoutMs falls back to 12 seconds; timeoutMs 0 starts a 12000
        // ms timer.
        long timeout = ad.timeoutMs > 0 ? ad.timeoutMs : 12_000L;
        handler.postDelayed(timeoutRunnable, timeout);

        if (!TextUtils.isEmpty(ad.html)) {
            String base = !TextUtils.isEmpty(ad.htmlBaseUrl) ? ad.htmlBaseUrl : "https://banner.example/";
            String html = ensurePolyfills(ad.html);
            webView.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
            return;
        }

        if (!TextUtils.isEmpty(ad.url)) {
            webView.loadUrl(ad.url);
            return;
        }

        // Neither html nor url: fail now instead of waiting for the timeout.
        reportLoad(listener, false);
        hide();
    }

    /**
     * Stops and pauses the WebView and loads a blank page so the ad's scripts and media stop, but
     * keeps the WebView for reuse; WebView exceptions are swallowed.
     */
    void hide() {
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.onPause();
                webView.pauseTimers();
                webView.loadUrl("about:blank");
            } catch (Exception ignored) {
            }
        }
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the WebView from its parent before destroying it and drops the reference.
     */
    void destroy() {
        hide();
        currentFingerprint = "";
        if (webView == null) {
            return;
        }

        try {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        } catch (Exception ignored) {
        }

        try {
            webView.destroy();
        } catch (Exception ignored) {
        }
        webView = null;
    }

    /**
     * Returns the existing WebView, or builds one from the live Activity that fills webViewHost
     * and takes no focus or scrolling; fails only when the Activity is gone.
     */
    private boolean ensureWebView() {
        if (webView != null) {
            return true;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return false;
        }

        WebView newWebView = new WebView(activity);
        newWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        newWebView.setFocusable(false);
        newWebView.setFocusableInTouchMode(false);
        newWebView.setBackgroundColor(Color.TRANSPARENT);
        newWebView.setVerticalScrollBarEnabled(false);
        newWebView.setHorizontalScrollBarEnabled(false);
        newWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The renderer priority call needs API 26; with the waiver on, the banner renderer's
        // priority can drop while it is hidden. Failures are logged and the WebView is used
        // anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                newWebView.setRendererPriorityPolicy(
                        WebView.RENDERER_PRIORITY_BOUND,
                        /* waivedWhenNotVisible= */ true
                );
            } catch (NoSuchMethodError ex) {
                Log.w(TAG, "WebView renderer priority API is unavailable on this device", ex);
            } catch (Throwable ex) {
                Log.w(TAG, "Failed to apply WebView renderer priority policy", ex);
            }
        }

        webViewHost.addView(newWebView);
        webView = newWebView;
        return true;
    }

    /**
     * Turns on JavaScript, DOM storage and third-party cookies, blocks mixed content and zoom, and
     * installs clients that send page results to reportLoad and clicks to an external viewer.
     */
    private void configureWebView(@Nullable Listener listener) {
        if (webView == null) return;
        try {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setNeedInitialFocus(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(false);
        } catch (Exception ignored) {
        }

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } catch (Exception ignored) {
        }

        try {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage != null) {
                        Log.d(TAG, "console: " + consoleMessage.message());
                    }
                    return super.onConsoleMessage(consoleMessage);
                }
            });
        } catch (Exception ignored) {
        }

        // Errors fail the load only on the main frame and only before a result, so a broken image
        // or script does not hide a working banner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                reportLoad(listener, true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.w(TAG, "banner web error: " + (request != null ? request.getUrl() : ""));
                if (!loadReported && isMainFrameRequest(request)) {
                    reportLoad(listener, false);
                    hide();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.w(TAG, "banner http error: " + (request != null ? request.getUrl() : ""));
                if (!loadReported && isMainFrameRequest(request)) {
                    reportLoad(listener, false);
                    hide();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A server redirect of the ad page is followed in the banner; it is not a click.
                if (request != null && request.isRedirect()) return false;
                return openExternal(request != null ? request.getUrl() : null);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternal(url != null ? Uri.parse(url) : null);
            }

            // Returns true for every URI with a scheme, so the banner never navigates itself: http
            // and https go to an ACTION_VIEW intent from a live Activity, other schemes are
            // dropped. Only a null URI or scheme returns false, letting the WebView load it.
            private boolean openExternal(@Nullable Uri uri) {
                if (uri == null) return false;
                String scheme = uri.getScheme();
                if (scheme == null) return false;

                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    try {
                        Activity activity = activityRef.get();
                        if (activity != null && !activity.isFinishing()) {
                            if (activity.isDestroyed()) {
                                return true;
                            }
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                return true;
            }

            // A null request counts as main-frame, so an unknown source fails the load.
            private boolean isMainFrameRequest(@Nullable WebResourceRequest request) {
                return request == null || request.isForMainFrame();
            }
        });
    }

    /**
     * Only the first result per show gets through, and it cancels the timeout. After hide loads
     * about:blank, that page's onPageFinished finds the flag set and stays silent.
     */
    private void reportLoad(@Nullable Listener listener, boolean success) {
        if (loadReported) {
            return;
        }
        loadReported = true;
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (listener != null) {
            listener.onLoaded(success);
        }
    }

    /**
     * Undoes hide's onPause and pauseTimers; each call has its own guard so one failure does not
     * skip the other.
     */
    private void resumeWebView() {
        if (webView == null) return;
        try {
            webView.onResume();
        } catch (Exception ignored) {
        }
        try {
            webView.resumeTimers();
        } catch (Exception ignored) {
        }
    }

    /**
     * HTML enters only as its hash, so two bodies with colliding hashes plus the same title and
     * url count as the same ad.
     */
    private String buildFingerprint(@NonNull AdManager.ResolvedAd ad) {
        String html = ad.html != null ? ad.html : "";
        String url = ad.url != null ? ad.url : "";
        String title = ad.title != null ? ad.title : "";
        return title + "|" + url + "|" + html.hashCode();
    }

    /**
     * Injects a script that defines Object.hasOwn when missing, as the first content of head. The
     * regex needs whitespace or '>' after "<head", so "<header>" is not matched. Example:
     * "<html><head lang=en><body>x" becomes "<html><head lang=en>" + script + "<body>x"; HTML with
     * no head gets "<head>" + script + "</head>" in front.
     */
    private static String ensurePolyfills(String html) {
        if (html == null) return null;
        String lower = html.toLowerCase(Locale.US);
        java.util.regex.Matcher headTag = java.util.regex.Pattern.compile("<head[\\s>]").matcher(lower);
        int headIdx = headTag.find() ? headTag.start() : -1;
        String polyfill = "<script>(function(){try{if(!Object.hasOwn){Object.hasOwn=function(o,p){return Object.prototype.hasOwnProperty.call(o,p);};}}catch(e){}})();</script>";
        if (headIdx >= 0) {
            int headEnd = lower.indexOf(">", headIdx);
            if (headEnd >= 0) {
                return html.substring(0, headEnd + 1) + polyfill + html.substring(headEnd + 1);
            }
            // A head tag with no closing '>' puts the script before the whole document.
            return polyfill + html;
        }
        return "<head>" + polyfill + "</head>" + html;
    }
}
