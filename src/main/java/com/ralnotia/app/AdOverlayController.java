/*
 * Shows an ad in an overlay that hosts a lazily created WebView, and hides it again on a back or
 * escape key, countdown expiry, a main-page load failure or an ad with no content. show() styles
 * the title and timer from the remote config, loads either inline HTML (with a small script
 * injected into its head) or a URL, then starts a per-second countdown and a separate deadline
 * callback on a main-thread handler. After show(), every hide goes through close(), which cancels
 * all handler callbacks, blanks and pauses the WebView, hides the root and passes the reason to
 * the listener. destroy() tears down the WebView, and a later show() builds a new one.
 */
package com.ralnotia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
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

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AdOverlayController {
    private static final String TAG = "RalnoTia.Ads";
    /**
     * Held weakly; every use re-reads it and treats a cleared reference as having no activity.
     */
    private final WeakReference<Activity> activityRef;
    private final View root;
    private final TextView titleView;
    private final TextView timerView;
    private final ViewGroup webViewHost;
    /**
     * Created by the first show() through ensureWebView(), and set back to null by destroy().
     */
    private WebView webView;

    /**
     * Bound to the main looper, so the countdown and deadline run on the UI thread, and
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable;
    private Runnable timeoutRunnable;
    /**
     * Wall-clock deadline in milliseconds, or 0 while nothing is counting down.
     */
    private long closesAtMs = 0L;

    public interface Listener {
        void onClosed(String reason);
    }

    /**
     * Set by each show() and cleared in close() before it is called, so each show gets at most one
     * onClosed.
     */
    private Listener listener;

    public AdOverlayController(Activity activity, View root, TextView titleView, TextView timerView, ViewGroup webViewHost) {
        this.activityRef = new WeakReference<>(activity);
        this.root = root;
        this.titleView = titleView;
        this.timerView = timerView;
        this.webViewHost = webViewHost;
        if (root != null) {
            root.setVisibility(View.GONE);
            root.setAlpha(1.0f);
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            // Only key-down is handled, so one press closes once. This listener only hears keys
            // while the root has focus, which is why show() requests it.
            root.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    close("back");
                    return true;
                }
                return false;
            });
        }
    }

    public boolean isVisible() {
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    public void show(AdManager.ResolvedAd ad, Listener listener) {
        if (root == null) return;
        // Without an activity or a host there is no WebView; the overlay stays hidden, and the
        // listener is neither stored nor called.
        if (!ensureWebView()) return;
        this.listener = listener;

        Activity activity = activityRef.get();
        AppConfig config = activity != null ? AppConfigRepository.getInstance(activity).getConfig() : null;
        RemoteUiHelper.apply(root, RemoteUiHelper.getElement(config, "ad.playerEntry"));
        RemoteUiHelper.apply(titleView, RemoteUiHelper.getElement(config, "ad_title"));
        RemoteUiHelper.apply(timerView, RemoteUiHelper.getElement(config, "ad_timer"));

        // The ad's own title wins; otherwise the config text for "ad_title" is used, with a
        // built-in default.
        if (titleView != null) titleView.setText(ad.title != null ? ad.title : RemoteUiHelper.resolveText(config, "ad_title", "Реклама"));
        if (timerView != null) timerView.setText("");

        configureWebView();
        // Undoes the onPause() and pauseTimers() from an earlier close(). pauseTimers() and
        // resumeTimers() act on every WebView in the app, not only this one.
        resumeWebView();
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Inline HTML takes priority when the ad carries both HTML and a URL.
        if (ad.html != null && !ad.html.trim().isEmpty()) {
            String baseUrl = ad.htmlBaseUrl != null ? ad.htmlBaseUrl : "https://ads.example/";
            String html = ensurePolyfills(ad.html);
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        } else if (ad.url != null && !ad.url.trim().isEmpty()) {
            webView.loadUrl(ad.url);
        } else {
            // Shown first, so close() does not skip a hidden overlay and the listener hears it.
            root.setVisibility(View.VISIBLE);
            close("invalid");
            return;
        }

        root.setVisibility(View.VISIBLE);
        // Focus is needed so the root's key listener receives back presses.
        root.bringToFront();
        root.requestFocus();

        // Timer + timeout to auto-hide ad overlay
        handler.removeCallbacksAndMessages(null);
        // Callbacks from an earlier show were removed just above, so a re-show restarts the
        // countdown instead of running two.
        long timeout = ad.timeoutMs > 0 ? ad.timeoutMs : 15000L; // fallback 15s
        Log.d(TAG, "show: timeoutMs=" + timeout + " hasHtml=" + (ad.html != null && !ad.html.trim().isEmpty()) + " hasUrl=" + (ad.url != null && !ad.url.trim().isEmpty()));
        closesAtMs = System.currentTimeMillis() + timeout;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) return;
                long now = System.currentTimeMillis();
                long remaining = Math.max(0L, closesAtMs - now);
                // Rounds up to whole seconds. For example, 14001 ms gives (14001+999)/1000 = 15,
                // and 1 ms still shows 1, so "0" appears only as the ad closes.
                long remainingSeconds = (remaining + 999L) / 1000L;
                if (timerView != null) timerView.setText(Long.toString(remainingSeconds));
                if (remaining <= 0L) {
                    close("timeout");
                    return;
                }
                handler.postDelayed(this, 1000L);
            }
        };
        handler.post(tickRunnable);
        // Fires at the exact deadline even if the one-second ticks drift. Whichever callback
        // closes first cancels the other through close().
        timeoutRunnable = () -> close("timeout");
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void close(String reason) {
        if (root == null) return;
        // Returns early when already hidden, so repeated triggers such as a tick, the deadline and
        // a web error report only one reason.
        if (!isVisible()) return;
        Log.d(TAG, "close: reason=" + reason);
        // cancel callbacks
        handler.removeCallbacksAndMessages(null);
        closesAtMs = 0L;
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.onPause();
                webView.pauseTimers();
                // Replaces the ad page so its scripts and media stop running in the hidden view.
                webView.loadUrl("about:blank");
            }
        } catch (Exception cleanupError) {
            Log.w(TAG, "Ad overlay close cleanup failed", cleanupError);
        }
        root.setVisibility(View.GONE);
        // The root is already hidden and the field is cleared before the callback, so a listener
        // that calls show() from onClosed keeps its new listener.
        Listener l = listener;
        listener = null;
        if (l != null) l.onClosed(reason);
    }

    /**
     * Unlike close(), this leaves the root's visibility and the listener untouched.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        closesAtMs = 0L;
        if (webView == null) return;
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        } catch (Exception stopError) {
            Log.d(TAG, "Failed to stop ad overlay WebView", stopError);
        }
        try {
            // The WebView is taken out of the view tree before destroy(), as the platform expects.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        } catch (Exception detachError) {
            Log.d(TAG, "Failed to detach ad overlay WebView", detachError);
        }
        try {
            webView.destroy();
        } catch (Exception destroyError) {
            Log.w(TAG, "Failed to destroy ad overlay WebView", destroyError);
        }
        webView = null;
    }

    /**
     * Runs on every show, so the clients and settings are reinstalled each time.
     */
    private void configureWebView() {
        if (webView == null) return;
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setNeedInitialFocus(false);
            // An https page cannot load http subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Lets ad video or audio start without a tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        } catch (Exception settingsError) {
            Log.w(TAG, "Failed to configure ad overlay WebView settings", settingsError);
        }
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(webView, true);
        } catch (Exception cookieError) {
            Log.d(TAG, "Failed to configure ad overlay cookies", cookieError);
        }
        try {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage != null) {
                        Log.d(TAG, "console: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                    }
                    return super.onConsoleMessage(consoleMessage);
                }
            });
        } catch (Exception ignored) {}
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "pageFinished: " + url);
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                try {
                    Log.w(TAG, "webError: " + (request != null ? request.getUrl() : "") + " code=" + (error != null ? error.getErrorCode() : -1) + " desc=" + (error != null ? error.getDescription() : ""));
                } catch (Exception ignored) {}
                // Only a failure of the main page ends the ad; a failed icon, tracker or image
                // does not.
                if (request == null || request.isForMainFrame()) {
                    // Only a failure of the page itself, or one with no request, ends the ad;
                    // close() also stops the load.
                    AdOverlayController.this.close("web-error");
                }
                super.onReceivedError(view, request, error);
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                try {
                    Log.w(TAG, "httpError: " + (request != null ? request.getUrl() : "") + " status=" + (errorResponse != null ? errorResponse.getStatusCode() : -1));
                } catch (Exception ignored) {}
                // HTTP error statuses follow the same rule: only the main page's failure closes
                // the overlay.
                if (request == null || request.isForMainFrame()) {
                    AdOverlayController.this.close("http-error");
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A server redirect of the ad page is followed in the overlay; it is not a click.
                if (request != null && request.isRedirect()) return false;
                return handleExternal(request != null ? request.getUrl() : null);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleExternal(url != null ? Uri.parse(url) : null);
            }
            // Returning true keeps the overlay from navigating. An http(s) link is handed to
            // another app through ACTION_VIEW. Any other scheme, such as tel:, is dropped without
            // opening anything. A URI with no scheme is left to the WebView.
            private boolean handleExternal(Uri uri) {
                if (uri == null) return false;
                String scheme = uri.getScheme();
                if (scheme == null) return false;
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return true;
                try {
                    Activity activity = AdOverlayController.this.activityRef.get();
                    // The link is still consumed when the activity is going away; it just is not
                    // opened.
                    if (activity == null || activity.isFinishing()) return true;
                    if (activity.isDestroyed()) return true;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception openError) {
                    // For example, this happens when no app can open the link. The load stays
                    // blocked either way.
                    Log.w(TAG, "Failed to open external ad URL " + uri, openError);
                }
                return true;
            }
        });
    }

    /**
     * Inserts a script that defines Object.hasOwn when the engine lacks it, placing it as the
     * first child of head so it runs before the ad's own head scripts. For example, "<HEAD
     * lang=x>" matches in the lowercased copy, and the script goes right after its '>'. The
     * pattern needs whitespace or '>' after "head", so "<header>" does not match.
     */
    private static String ensurePolyfills(String html) {
        if (html == null) return null;
        String lower = html.toLowerCase(Locale.US);
        String polyfill = "<script>(function(){try{if(!Object.hasOwn){Object.hasOwn=function(o,p){return Object.prototype.hasOwnProperty.call(o,p);};}}catch(e){}})();</script>";
        java.util.regex.Matcher headTag = java.util.regex.Pattern.compile("<head[\\s>]").matcher(lower);
        int headIdx = headTag.find() ? headTag.start() : -1;
        if (headIdx >= 0) {
            int insertPos = lower.indexOf(">", headIdx);
            if (insertPos >= 0) {
                return html.substring(0, insertPos + 1) + polyfill + html.substring(insertPos + 1);
            }
            // A head tag with no closing '>' gets the script in front of the whole document.
            return polyfill + html;
        }
        // If no head tag, prepend a minimal head with polyfill
        return "<head>" + polyfill + "</head>" + html;
    }

    /**
     * Builds the WebView once and reuses it. Returns false when the activity is gone or there is
     * no host.
     */
    private boolean ensureWebView() {
        if (webView != null) return true;
        Activity activity = activityRef.get();
        if (activity == null || webViewHost == null) return false;

        WebView created = new WebView(activity);
        created.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        created.setBackgroundColor(Color.TRANSPARENT);
        created.setVerticalScrollBarEnabled(false);
        created.setHorizontalScrollBarEnabled(false);
        created.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Asks for bound renderer priority, waived while the view is not visible.
                created.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            } catch (NoSuchMethodError missingApi) {
                Log.w(TAG, "WebView renderer priority API is unavailable on this device", missingApi);
            } catch (Throwable throwable) {
                Log.w(TAG, "Failed to apply WebView renderer priority policy", throwable);
            }
        }

        // Added to the host before it is stored, so a stored WebView is always attached until
        // destroy().
        webViewHost.addView(created);
        webView = created;
        return true;
    }

    private void resumeWebView() {
        if (webView == null) return;
        // Failures are ignored so a resume error cannot stop the ad from showing.
        try {
            webView.onResume();
        } catch (Exception ignored) {
        }
        try {
            webView.resumeTimers();
        } catch (Exception ignored) {
        }
    }
}
