/*
 * Keeps one app-wide record of this device's access rights, admin post and backend identity in the
 * "ralnotia" preferences file, mirrored by an in-memory snapshot and a StateFlow that observers
 * collect. Most state changes go through persistSnapshot, which writes the 18 snapshot fields,
 * publishes them and refreshes the startup cache. Public entry points delegate to
 * SubscriptionManagerRuntime. The package-private *Blocking methods assert they are off the main
 * thread, register the device when no token is stored, post JSON to the backend, apply the
 * returned state and commands, and flush the queued post events and command acks. A first 401
 * reply clears the token, re-registers and retries once.
 */
package com.ralnotia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Normally reached through getInstance as one shared instance, though the constructor is public
 * too; each instance keeps only the application context, never the caller's.
 */
public class SubscriptionManager {

    private static final String TAG = "RalnoTia.SubscriptionManager";

    public static final String COMPANY_NAME = "Northwind";
    public static final String TELEGRAM_BOT_NAME = "SampleHelpdesk";
    public static final long FREE_TRIAL_MS = 0L;
    /**
     * Fallback phone that getConfig shows when the remote paywall config leaves supportPhone
     * blank.
     */
    public static final String SUPPORT_PHONE = "000 555000";
    /**
     * Fallback price text that getConfig uses when the remote paywall config gives none.
     */
    public static final String SUBSCRIPTION_PRICE_TEXT = "1000 դրամ / ամիս";

    // ── SharedPreferences keys ─────────────────────────────────────────────────
    private static final String DETECTED_COUNTRY_CODE_KEY = "ralnotia.locale.detectedCountryCode";
    /**
     * persistSnapshot writes the snapshot fields under these keys in one edit. The event queue,
     * ack queue, applied IDs, installation ID, seen delivery IDs and generation keys are written
     * by their own helpers instead.
     */
    private static final String DEVICE_STATUS_KEY         = "ralnotia.device.status";
    private static final String ACCESS_STATUS_KEY         = "ralnotia.access.status";
    private static final String ACCESS_REASON_KEY         = "ralnotia.access.reason";
    private static final String TRIAL_EXPIRES_AT_KEY      = "ralnotia.trial.expiresAt";
    private static final String LAUNCH_ALLOWED_KEY        = "ralnotia.launch.allowed";
    private static final String BLOCK_REASON_KEY          = "ralnotia.launch.blockReason";
    private static final String POST_TEXT_KEY             = "ralnotia.post.text";
    private static final String POST_UPDATED_AT_KEY       = "ralnotia.post.updatedAt";
    private static final String POST_URL_KEY              = "ralnotia.post.url";
    private static final String POST_BUTTON_LABEL_KEY     = "ralnotia.post.buttonLabel";
    private static final String POST_DELIVERY_ID_KEY      = "ralnotia.post.deliveryId";
    private static final String POST_SCOPE_KEY            = "ralnotia.post.scope";
    /**
     * JSON array of post impression and click events whose send failed. flushPendingDeviceEvents
     * resends them and rewrites the array with only the ones that fail again.
     */
    private static final String POST_EVENT_QUEUE_KEY      = "ralnotia.post.eventQueue";
    /**
     * JSON array of {commandId, status, error} objects. The whole array goes out in one request
     * and is removed only when that request succeeds.
     */
    private static final String COMMAND_ACK_QUEUE_KEY     = "ralnotia.command.ackQueue";
    /**
     * String set of command IDs already applied, capped at 256 by rememberAppliedCommandId, so a
     * command the backend sends again is acknowledged without being applied a second time.
     */
    private static final String APPLIED_COMMAND_IDS_KEY   = "ralnotia.command.appliedIds";
    private static final String DEVICE_TOKEN_KEY          = "ralnotia.backend.deviceToken";
    private static final String INSTALLATION_KEY          = "ralnotia.installation.id";
    private static final String INSTALLATION_NOTIFIED_KEY = "ralnotia.installation.notified";
    private static final String PAYMENT_REQUESTED_AT_KEY  = "ralnotia.payment.requestedAt";
    private static final String LAST_HEARTBEAT_AT_KEY     = "ralnotia.backend.lastHeartbeatAt";
    private static final String LAST_REGISTER_AT_KEY      = "ralnotia.backend.lastRegisterAt";
    /**
     * Delivery IDs whose impression has already been reported; reportPostImpressionBlocking checks
     * it so each delivery is reported once per install.
     */
    private static final String SEEN_POST_DELIVERY_IDS_KEY = "ralnotia.post.seenDeliveryIds";
    private static final String IDENTITY_GENERATION_KEY   = "ralnotia.identity.generation";
    /**
     * Changing this number makes ensureIdentityGeneration wipe the whole preferences file once, on
     * every device that holds any other value, including none.
     */
    private static final int    CURRENT_IDENTITY_GENERATION = 5;

    // ── Misc ───────────────────────────────────────────────────────────────────
    private static final long   HEARTBEAT_INTERVAL_MS = 5_000L;
    /**
     * Media type for every request body that postJson builds.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String DEFAULT_QR_URL =
            "https://api.qrserver.com/v1/create-qr-code/?size=360x360&data=https%3A%2F%2Ft.me%2FSampleHelpdesk";
    /**
     * Shared generator for the random installation ID segments.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SubscriptionManager instance;

    private final Context                                          context;
    private final SharedPreferences                                prefs;
    private final OkHttpClient                                     client     = HttpClientFactory.getApiClient();
    /**
     * Callbacks are posted through this handler, so results always reach callers on the main
     * thread.
     */
    private final Handler                                          mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The runtime gets this manager and receives every public entry point below; runtime() exposes
     * it to package code.
     */
    private final SubscriptionManagerRuntime                      runtime     = new SubscriptionManagerRuntime(SubscriptionManager.this);
    /**
     * Starts empty; the constructor replaces the value at once with the cached or empty snapshot.
     */
    private final MutableStateFlow<SubscriptionStateSnapshot>     snapshotFlow =
            StateFlowKt.MutableStateFlow(SubscriptionStateSnapshot.empty());

    /**
     * Latest snapshot, written only by publishSnapshot and read by getSnapshot without touching
     * preferences.
     */
    private volatile SubscriptionStateSnapshot currentSnapshot;

    /**
     * Publishes the startup cache, or an empty snapshot, at once so observers and getSnapshot have
     * a value. The generation check and the reload from preferences are dispatched through
     * AppDataScope. Until that work runs, readers see the cached or empty snapshot rather than
     * what is stored.
     */
    public SubscriptionManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs   = context.getSharedPreferences("ralnotia", Context.MODE_PRIVATE);
        SubscriptionStateSnapshot cachedSnapshot = AppStartupWarmup.getCachedSubscriptionSnapshot();
        publishSnapshot(cachedSnapshot != null ? cachedSnapshot : SubscriptionStateSnapshot.empty());
        AppDataScope.dispatch(() -> {
            // Must come before the reload: the generation check can clear the file, and the reload
            // should see the state after that.
            ensureIdentityGeneration(this.context);
            SubscriptionStateSnapshot snapshot = SubscriptionStateSnapshot.fromPreferences(prefs);
            AppStartupWarmup.setCachedSubscriptionSnapshot(snapshot);
            publishSnapshot(snapshot);
        });
    }

    /**
     * Only the first caller's context builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static SubscriptionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing but log, so the shared instance keeps serving later callers.
     */
    public void shutdown() {
        Log.d(TAG, "Ignoring shutdown on app-scoped SubscriptionManager");
    }

    // ── Installation ID ────────────────────────────────────────────────────────
    public static String getOrCreateInstallationId(Context context) {
        // Lookup order is the warm cache, then the stored preference, then a new ID. A null
        // context returns an empty string instead of an ID. The generation check runs before the
        // preference read, so a pending wipe cannot remove an ID just after it was returned.
        if (context == null) return "";
        String cached = AppStartupWarmup.getCachedInstallationId();
        if (!TextUtils.isEmpty(cached)) return cached;
        Context app   = context.getApplicationContext();
        ensureIdentityGeneration(app);
        SharedPreferences p  = app.getSharedPreferences("ralnotia", Context.MODE_PRIVATE);
        String stored = p.getString(INSTALLATION_KEY, null);
        if (!TextUtils.isEmpty(stored)) { AppStartupWarmup.setCachedInstallationId(stored); return stored; }
        // New IDs take the form EVA- plus three four-symbol groups, for example
        // EVA-K7QZ-3MPA-W9RT. Each symbol comes from randomSegment's 32-symbol alphabet, which
        // gives 32^12 = 2^60 possible IDs.
        String id = "EVA-" + randomSegment(4) + "-" + randomSegment(4) + "-" + randomSegment(4);
        // apply() writes asynchronously, so the cache set next is what later calls in this process
        // rely on first.
        p.edit().putString(INSTALLATION_KEY, id).apply();
        AppStartupWarmup.setCachedInstallationId(id);
        return id;
    }

    /**
     * Overwrites both the stored ID and the cache with the installation ID that the backend
     * returned, so every later payload carries the backend's ID.
     */
    private static void persistInstallationId(Context context, String id) {
        if (context == null || TextUtils.isEmpty(id)) return;
        Context app = context.getApplicationContext();
        app.getSharedPreferences("ralnotia", Context.MODE_PRIVATE)
                .edit().putString(INSTALLATION_KEY, id).apply();
        AppStartupWarmup.setCachedInstallationId(id);
    }

    /**
     * Returns "android-id:" plus the trimmed, lower-cased ANDROID_ID. An empty value, "unknown",
     * one fixed excluded value, or any exception gives "", so bootstrap sends an empty fingerprint
     * rather than failing.
     */
    private String getDeviceFingerprint() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                String normalized = androidId.trim().toLowerCase(Locale.US);
                if (!normalized.isEmpty() && !"9774d56d682e549c".equals(normalized) && !"unknown".equals(normalized)) {
                    return "android-id:" + normalized;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to read Android ID for device fingerprint", e);
        }
        return "";
    }

    /**
     * A stored generation that differs from CURRENT_IDENTITY_GENERATION, including a missing one
     * read as 0, clears the whole "ralnotia" file. That removes the installation ID, device token,
     * queues and applied command IDs, not just identity keys.
     */
    private static void ensureIdentityGeneration(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("ralnotia", Context.MODE_PRIVATE);
        // On a fresh install the key is missing and reads as 0, so the clear path runs; it removes
        // nothing and just records the generation.
        int current = prefs.getInt(IDENTITY_GENERATION_KEY, 0);
        if (current == CURRENT_IDENTITY_GENERATION) {
            Log.d(TAG, "Identity generation already current: " + current);
            return;
        }
        Log.w(TAG, "Resetting local identity state: " + current + " -> " + CURRENT_IDENTITY_GENERATION);
        // SharedPreferences.Editor applies clear() before the puts in the same edit, whatever
        // their order, so the new generation survives the wipe.
        prefs.edit()
                .clear()
                .putInt(IDENTITY_GENERATION_KEY, CURRENT_IDENTITY_GENERATION)
                .apply();
    }

    // ── Public accessors ───────────────────────────────────────────────────────
    public Config getConfig() {
        // Each field takes the trimmed remote paywall value, or a built-in default when that value
        // is blank. The {installationId} placeholder is replaced after the template is chosen, so
        // a remote link may use it too. For example, with no remote config and ID
        // EVA-K7QZ-3MPA-W9RT, the default link ends in ?start=EVA-K7QZ-3MPA-W9RT.
        String id = getInstallationId();
        AppConfig cfg = AppConfigRepository.getInstance(context).getConfig();
        AppConfig.Paywall paywall = cfg != null ? cfg.paywall : null;
        String support  = firstNonEmpty(trimToEmpty(paywall != null ? paywall.supportContact : null), "@" + TELEGRAM_BOT_NAME);
        String supportPhone = firstNonEmpty(trimToEmpty(paywall != null ? paywall.supportPhone : null), SUPPORT_PHONE);
        String priceText = firstNonEmpty(trimToEmpty(paywall != null ? paywall.priceText : null), SUBSCRIPTION_PRICE_TEXT);
        String tgLink   = firstNonEmpty(trimToEmpty(paywall != null ? paywall.telegramLink : null),
                "https://t.me/" + TELEGRAM_BOT_NAME + "?start={installationId}")
                .replace("{installationId}", id);
        // The chosen QR template can embed the installation ID and the finished Telegram link;
        // resolveQrImageUrl fills both placeholders.
        String qr       = resolveQrImageUrl(
                firstNonEmpty(trimToEmpty(paywall != null ? paywall.qrImageUrl : null), DEFAULT_QR_URL),
                tgLink, id);
        // botConfigured is true only when a backend base URL resolves. With no URL in the remote
        // config, that lookup goes through BackendBootstrapResolver.resolveBlocking.
        return new Config(!TextUtils.isEmpty(resolveBackendBaseUrl()), id, qr, support, supportPhone, priceText, tgLink);
    }

    /**
     * Returns value unchanged, not trimmed, when it has any non-blank character. For example, "  x
     * " stays "  x ", while null, "" or "   " returns fallback.
     */
    private static String firstNonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    public String getInstallationId() { return getOrCreateInstallationId(context); }

    /**
     * Reads the in-memory snapshot; only when none is set does it load preferences and publish the
     * result.
     */
    public SubscriptionStateSnapshot getSnapshot() {
        SubscriptionStateSnapshot snap = currentSnapshot;
        if (snap == null) { snap = SubscriptionStateSnapshot.fromPreferences(prefs); publishSnapshot(snap); }
        return snap;
    }

    public StateFlow<SubscriptionStateSnapshot> observe() { return snapshotFlow; }

    public long getTrialRemainingMs() {
        // Clamped at zero. An expiry 10,000 ms from now gives 10000; an expiry in the past, or 0,
        // gives 0.
        return Math.max(getSnapshot().trialExpiresAt - System.currentTimeMillis(), 0);
    }

    /**
     * Both read only the local snapshot and make no network call.
     */
    public AccessStatus getLocalAccessOverride()               { return toAccessStatus(getSnapshot()); }
    public DeviceState  getLocalDeviceState()                  { return toDeviceState(getSnapshot()); }

    /**
     * Changes only the access status and reason. allowed, deviceStatus and blockReason keep their
     * old values, so launch gating is not affected.
     */
    public void setLocalAccessOverride(String status, String reason) {
        persistSnapshot(withAccessOverride(getSnapshot(), status, reason));
    }
    /**
     * Replaces the text and time but keeps the post's URL, button label and delivery ID.
     */
    public void setLocalAdminPost(String text, long updatedAt) {
        persistSnapshot(withAdminPost(getSnapshot(), text, updatedAt));
    }
    public void clearLocalAdminPost(long updatedAt) {
        // The post's link, button label and delivery id go with its text.
        SubscriptionStateSnapshot s = getSnapshot();
        // postScope is kept here, whereas clearCachedPost and the post_clear command blank it as
        // well.
        persistSnapshot(new SubscriptionStateSnapshot(s.accessStatus, s.accessReason, "", updatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                "", "", "", s.postScope,
                s.detectedCountryCode, s.deviceToken, s.installationNotified,
                s.paymentRequestedAt, s.lastHeartbeatAt, s.lastRegisterAt));
    }

    // ── Public entry points (delegate to runtime) ──────────────────────────────
    public void notifyInstall() {
        // Skipped when no backend URL resolves or the install is already marked notified;
        // bootstrapAccessBlocking sets that flag after a successful bootstrap.
        if (TextUtils.isEmpty(resolveBackendBaseUrl())) return;
        SubscriptionStateSnapshot snap = getSnapshot();
        if (!snap.installationNotified) runtime.notifyInstall();
    }

    /**
     * sc receives the device state and fc the failure; how and on which thread they are invoked is
     * up to the runtime.
     */
    public void bootstrapAccess(Callback<DeviceState> sc, Callback<Exception> fc) {
        runtime.bootstrapAccess(sc, fc);
    }

    public void notifyPaymentIntent() {
        runtime.notifyPaymentIntent();
    }

    public void syncFavoritesSnapshot(List<FavoriteEntry> favorites) {
        // A null list becomes an empty one, so the runtime always receives a list.
        runtime.syncFavoritesSnapshot(favorites != null ? favorites : new ArrayList<>());
    }

    public void syncAnalyticsSnapshot(AnalyticsSummary summary) {
        runtime.syncAnalyticsSnapshot(summary);
    }

    public void reportPostImpression(String source) {
        // A null source is sent as an empty string; the same holds for clicks below.
        runtime.reportPostImpression(source != null ? source : "");
    }

    public void reportPostClick(String source) {
        runtime.reportPostClick(source != null ? source : "");
    }

    public void fetchRemoteAccessStatus(Callback<AccessStatus> cb) {
        runtime.fetchRemoteAccessStatus(cb);
    }

    public void fetchRemoteDeviceState(Callback<DeviceState> cb) {
        // Defaults to a foreground state with empty channel and playback fields.
        fetchRemoteDeviceState("foreground", "", "", "", cb);
    }

    public void fetchRemoteDeviceState(String state, String channelId, String channelName,
                                       String playbackState, Callback<DeviceState> cb) {
        // Each null argument is replaced by its default before the request object is built.
        runtime.fetchRemoteDeviceState(new DeviceStateRequest(
                state != null ? state : "foreground",
                channelId != null ? channelId : "",
                channelName != null ? channelName : "",
                playbackState != null ? playbackState : ""
        ), cb);
    }

    /**
     * Logs the start, the duration in ms and the allowed result. An IOException is logged and
     * rethrown unchanged. A null request behaves like a foreground request with empty fields.
     */
    DeviceState fetchRemoteDeviceStateBlocking(DeviceStateRequest request) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.fetchRemoteDeviceStateBlocking");
        long flowStartedAt = System.currentTimeMillis();
        String requestState = request != null ? request.getState() : "foreground";
        String requestChannelId = request != null ? request.getChannelId() : "";
        String requestChannelName = request != null ? request.getChannelName() : "";
        String requestPlaybackState = request != null ? request.getPlaybackState() : "";
        Log.i(TAG,
                "device_state_fetch_start state=" + requestState
                        + " playback=" + requestPlaybackState
                        + " channelId=" + requestChannelId);
        try {
            DeviceState state = syncAndFetchDeviceState(requestState, requestChannelId, requestChannelName, requestPlaybackState);
            Log.i(TAG,
                    "device_state_fetch_ok dtMs=" + (System.currentTimeMillis() - flowStartedAt)
                            + " allowed=" + state.allowed);
            return state;
        } catch (IOException e) {
            Log.w(TAG,
                    "device_state_fetch_failed dtMs=" + (System.currentTimeMillis() - flowStartedAt),
                    e);
            throw e;
        }
    }

    /**
     * Always runs a full bootstrap, not only when the token is missing, and marks the installation
     * notified only after that bootstrap succeeds.
     */
    DeviceState bootstrapAccessBlocking() throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.bootstrapAccessBlocking");
        long flowStartedAt = System.currentTimeMillis();
        Log.i(TAG, "access_bootstrap_start");
        try {
            bootstrapWithBackend(false);
            persistSnapshot(withInstallationNotified(getSnapshot(), true));
            // The state is re-read from the persisted snapshot instead of taken from
            // bootstrapWithBackend's return value, so the token and notified flag just saved are
            // included.
            DeviceState state = getLocalDeviceState();
            Log.i(TAG,
                    "access_bootstrap_ok dtMs=" + (System.currentTimeMillis() - flowStartedAt)
                            + " allowed=" + state.allowed);
            return state;
        } catch (IOException e) {
            Log.w(TAG,
                    "access_bootstrap_failed dtMs=" + (System.currentTimeMillis() - flowStartedAt),
                    e);
            throw e;
        }
    }

    /**
     * Registers first if no token is stored. paymentRequestedAt is recorded only after the post
     * succeeds, so a failed send keeps the previous time. A 401 from this post goes to the caller
     * and is not retried here.
     */
    void notifyPaymentIntentBlocking() throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.notifyPaymentIntentBlocking");
        ensureRegistered(false);
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken", getDeviceToken());
        postJson(resolveBackendBaseUrl() + "/api/v1/devices/payment-intent", payload);
        persistSnapshot(withPaymentRequestedAt(getSnapshot(), System.currentTimeMillis()));
    }

    void syncFavoritesSnapshotBlocking(List<FavoriteEntry> favorites) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.syncFavoritesSnapshotBlocking");
        // Registers only if no token is stored; postFavoritesSnapshot handles one 401 retry
        // itself.
        ensureRegistered(false);
        postFavoritesSnapshot(favorites, false);
    }

    /**
     * summary must not be null, because postAnalyticsSnapshot reads its fields directly.
     */
    void syncAnalyticsSnapshotBlocking(AnalyticsSummary summary) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.syncAnalyticsSnapshotBlocking");
        ensureRegistered(false);
        postAnalyticsSnapshot(summary, false);
    }

    void reportPostImpressionBlocking(String source) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.reportPostImpressionBlocking");
        ensureRegistered(false);
        DeviceState state = getLocalDeviceState();
        // Nothing is sent for a post without a delivery ID, for a post with neither text nor URL,
        // or for a delivery already reported.
        if (!isPostReportableInternal(state) || hasSeenPostDeliveryId(state.postDeliveryId)) {
            return;
        }
        // The ID is marked seen before sending. A failed send therefore moves the event to the
        // queue and does not lead to a second live report later.
        rememberSeenPostDeliveryId(state.postDeliveryId);
        try {
            postPostEvent("/api/v2/devices/post-impression", state, source, false);
        } catch (IOException ignored) {
            // A failed send, including a failed 401 retry, is kept for flushPendingDeviceEvents
            // instead of being lost.
            queuePostEvent("impression", state, source);
        }
    }

    void reportPostClickBlocking(String source) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.reportPostClickBlocking");
        ensureRegistered(false);
        DeviceState state = getLocalDeviceState();
        // A click also needs a URL; a post with text only is never reported as clicked.
        if (!isPostReportableInternal(state) || TextUtils.isEmpty(state.postUrl)) {
            return;
        }
        // The cached post is cleared before sending, so it disappears locally whether or not the
        // send succeeds. state was read before this call, so the payload still carries the post's
        // delivery ID, scope and URL.
        clearCachedPost(state.postDeliveryId);
        try {
            postPostEvent("/api/v2/devices/post-click", state, source, false);
        } catch (IOException ignored) {
            queuePostEvent("click", state, source);
        }
    }

    private DeviceState syncAndFetchDeviceState(String state, String channelId,
                                                String channelName, String playbackState) throws IOException {
        // Fails fast with a plain IOException when no backend is set, before any registration
        // attempt.
        if (TextUtils.isEmpty(resolveBackendBaseUrl())) throw new IOException("Backend is not configured");
        ensureRegistered(false);
        return heartbeatToBackend(state, channelId, channelName, playbackState, false);
    }

    private void ensureRegistered(boolean force) throws IOException {
        // force bootstraps even when a token exists, and it also makes that bootstrap count as a
        // retry, so a 401 inside it is not retried again.
        if (force || TextUtils.isEmpty(getDeviceToken())) bootstrapWithBackend(force);
    }

    // ── Backend calls ──────────────────────────────────────────────────────────
    private DeviceState bootstrapWithBackend(boolean isRetry) throws IOException {
        // Sends the installation ID, current token, fingerprint and device details, adopts the
        // installation ID and token returned, applies the returned state and commands, then
        // flushes both queues. On a first 401 it clears the token and calls itself once with
        // isRetry true. Any other error, or a second 401, is thrown after
        // normalizeBackendIOException rewrites messages about insecure protocols.
        String baseUrl = resolveBackendBaseUrl();
        String bootstrapUrl = baseUrl + "/api/v2/devices/bootstrap";
        if (TextUtils.isEmpty(baseUrl)) throw new IOException("Backend is not configured");
        Log.i(TAG, "access_bootstrap_target baseUrl=" + sanitizeUrlForLog(baseUrl)
                + " scheme=" + resolveUrlScheme(baseUrl));

        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        // Empty on a first run or after a 401 has cleared it; the backend then issues a new token.
        payload.addProperty("deviceToken",    getDeviceToken());
        payload.addProperty("deviceFingerprint", getDeviceFingerprint());
        payload.addProperty("platform",       "android");
        payload.addProperty("appVersion",     getAppVersionName());
        payload.addProperty("osVersion",      "Android " + Build.VERSION.RELEASE);
        payload.addProperty("deviceModel",    Build.MODEL != null ? Build.MODEL : "");
        payload.addProperty("manufacturer",   Build.MANUFACTURER != null ? Build.MANUFACTURER : "");

        try {
            JsonObject response = postJson(bootstrapUrl, payload);
            String responseInstallationId = getString(response, "installationId", "");
            String token       = getString(response, "deviceToken", "");
            if (!TextUtils.isEmpty(responseInstallationId)) {
                // getInstallationId reads the cache that this call updates, so the next payload
                // already uses the backend's ID.
                persistInstallationId(context, responseInstallationId);
            }
            long   registerAt  = System.currentTimeMillis();
            if (!TextUtils.isEmpty(token)) {
                // The token is published in memory before applyBackendDeviceState, which rebuilds
                // from getSnapshot and keeps its token. The snapshot it persists, and any command
                // acks flushed there, therefore carry the new token.
                publishSnapshot(withDeviceToken(getSnapshot(), token, registerAt));
            }
            DeviceState state  = applyBackendDeviceState(response);
            if (!TextUtils.isEmpty(token)) {
                persistSnapshot(withDeviceToken(getSnapshot(), token, registerAt));
                // applyBackendDeviceState returns the state from before its commands ran;
                // re-reading here picks up their changes. When the response has no token, that
                // earlier state is returned instead.
                state = getLocalDeviceState();
            }
            // Queued post events and command acks are sent only once a token is in place. These
            // calls are inside the try, so an IOException from a flush goes through the same
            // handling as a failed bootstrap post. A forced or retried bootstrap (one a flush's
            // 401 asked for) flushes as a retry, so a second 401 fails instead of looping.
            flushPendingDeviceEvents(isRetry);
            flushPendingCommandAcks(isRetry);
            return state;
        } catch (IOException error) {
            IOException normalized = normalizeBackendIOException(error, bootstrapUrl);
            // The check uses the original error, whose message still begins with the HTTP status
            // line.
            if (!isRetry && isUnauthorized(error)) {
                // An empty token and a registerAt of 0 make the retry register as a new device.
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                return bootstrapWithBackend(true);
            }
            throw normalized;
        }
    }

    /**
     * Posts the playback state with the stored token, records the heartbeat time, applies the
     * returned state and commands, flushes both queues and returns the state read before the
     * flushes. A first 401 clears the token, forces a new bootstrap and repeats the heartbeat
     * once. A failed ack flush makes the whole heartbeat throw, even though the new state is
     * already saved.
     */
    private DeviceState heartbeatToBackend(String state, String channelId,
                                           String channelName, String playbackState,
                                           boolean isRetry) throws IOException {
        String baseUrl = resolveBackendBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) throw new IOException("Backend is not configured");

        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken",    getDeviceToken());
        payload.addProperty("state",          state         != null ? state         : "");
        payload.addProperty("channelId",      channelId     != null ? channelId     : "");
        payload.addProperty("channelName",    channelName   != null ? channelName   : "");
        payload.addProperty("playbackState",  playbackState != null ? playbackState : "");

        try {
            JsonObject response = postJson(baseUrl + "/api/v1/devices/heartbeat", payload);
            long now = System.currentTimeMillis();
            // Published first because withBackendDeviceState keeps lastHeartbeatAt from the
            // current snapshot. The persist afterwards writes the time together with the new
            // backend state.
            publishSnapshot(withHeartbeatAt(getSnapshot(), now));
            applyBackendDeviceState(response);
            persistSnapshot(withHeartbeatAt(getSnapshot(), now));
            DeviceState deviceState = getLocalDeviceState();
            flushPendingDeviceEvents(false);
            flushPendingCommandAcks(false);
            return deviceState;
        } catch (IOException error) {
            if (!isRetry && isUnauthorized(error)) {
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                ensureRegistered(true);
                return heartbeatToBackend(state, channelId, channelName, playbackState, true);
            }
            throw error;
        }
    }

    /**
     * Persists the backend fields, applies any commands in the response on top of them, then
     * passes the detected country to AppLanguageManager. The returned DeviceState holds only the
     * backend fields, not the changes made by those commands.
     */
    private DeviceState applyBackendDeviceState(JsonObject response) {
        SubscriptionStateSnapshot updated = withBackendDeviceState(getSnapshot(), response);
        persistSnapshot(updated);
        applyDeviceCommandsFromResponse(response);
        AppLanguageManager.updateDetectedCountry(
                context,
                updated.detectedCountryCode,
                AppConfigRepository.getInstance(context).getConfig());
        return toDeviceState(updated);
    }

    private void applyDeviceCommandsFromResponse(JsonObject response) {
        // A missing, non-array or empty commands field leaves the state unchanged and sends no
        // acks.
        if (response == null || !response.has("commands")) return;
        JsonElement commandsEl = response.get("commands");
        if (commandsEl == null || !commandsEl.isJsonArray()) return;
        JsonArray commands = commandsEl.getAsJsonArray();
        if (commands.size() == 0) return;
        for (int index = 0; index < commands.size(); index++) {
            JsonElement commandEl = commands.get(index);
            // Entries that are not objects are skipped without an ack.
            if (commandEl == null || !commandEl.isJsonObject()) continue;
            JsonObject command = commandEl.getAsJsonObject();
            applyLocalDeviceCommand(
                    getString(command, "commandId", ""),
                    getString(command, "kind", ""),
                    resolveNestedObject(command, "payload"));
        }
        // Flushed as a retry: a 401 here does not re-register (whose state would apply these
        // commands again); the bootstrap or heartbeat that applied them flushes next and handles it.
        try { flushPendingCommandAcks(true); } catch (Exception e) {
            Log.w(TAG, "Failed to flush command acks", e);
        }
    }

    /**
     * Applies one command to the snapshot, then queues an "applied" ack. An ID already in the
     * applied set is acked again without touching state, so a resent command is confirmed but not
     * applied twice. An empty ID is ignored and gets no ack. Unknown kinds, and payment decisions
     * other than approved or rejected, persist the unchanged snapshot and are still acked as
     * applied.
     */
    private void applyLocalDeviceCommand(String commandId, String kind, JsonObject payload) {
        if (TextUtils.isEmpty(commandId)) return;
        if (hasAppliedCommandId(commandId)) {
            queueCommandAck(commandId, "applied", "");
            return;
        }

        SubscriptionStateSnapshot snap = getSnapshot();
        // Kind is matched after trimming and lower-casing, so " Access_Update " is handled as
        // access_update.
        String normalizedKind = kind != null ? kind.trim().toLowerCase(Locale.US) : "";
        // blocked overrides the status. {accessStatus:"active", blocked:true} gives
        // inactive/blocked, deviceStatus blocked, allowed false and blockReason blocked.
        // {accessStatus:"active"} gives allowed true and an empty blockReason.
        // {accessStatus:"expired", accessReason:""} gives deviceStatus inactive and blockReason
        // "inactive". The "active" match is case-sensitive, and a missing payload keeps the old
        // status with blocked false.
        if ("access_update".equals(normalizedKind)) {
            String accessStatus = getString(payload, "accessStatus", snap.accessStatus);
            String accessReason = getString(payload, "accessReason", snap.accessReason);
            boolean blocked = getBoolean(payload, "blocked", false);
            snap = new SubscriptionStateSnapshot(
                    blocked ? "inactive" : accessStatus,
                    blocked ? "blocked" : accessReason,
                    snap.postText, snap.postUpdatedAt,
                    blocked ? "blocked" : "active".equals(accessStatus) ? "active" : "inactive",
                    snap.trialExpiresAt,
                    !blocked && "active".equals(accessStatus),
                    !blocked && "active".equals(accessStatus) ? "" : blocked ? "blocked" : firstNonEmpty(accessReason, "inactive"),
                    snap.postUrl, snap.postButtonLabel, snap.postDeliveryId, snap.postScope,
                    snap.detectedCountryCode, snap.deviceToken, snap.installationNotified,
                    snap.paymentRequestedAt, snap.lastHeartbeatAt, snap.lastRegisterAt);
        } else if ("post_update".equals(normalizedKind)) {
            // Fields missing from the payload become empty, except updatedAt, which defaults to
            // now, and scope, which defaults to "device".
            snap = new SubscriptionStateSnapshot(
                    snap.accessStatus, snap.accessReason,
                    getString(payload, "text", ""),
                    getLong(payload, "updatedAt", System.currentTimeMillis()),
                    snap.deviceStatus, snap.trialExpiresAt, snap.allowed, snap.blockReason,
                    getString(payload, "url", ""),
                    getString(payload, "buttonLabel", ""),
                    getString(payload, "deliveryId", ""),
                    getString(payload, "scope", "device"),
                    snap.detectedCountryCode, snap.deviceToken, snap.installationNotified,
                    snap.paymentRequestedAt, snap.lastHeartbeatAt, snap.lastRegisterAt);
        } else if ("post_clear".equals(normalizedKind)) {
            // Blanks the post's text, link, label, delivery ID and scope, and resets its time to
            // 0.
            snap = new SubscriptionStateSnapshot(
                    snap.accessStatus, snap.accessReason, "", 0L,
                    snap.deviceStatus, snap.trialExpiresAt, snap.allowed, snap.blockReason,
                    "", "", "", "", snap.detectedCountryCode, snap.deviceToken,
                    snap.installationNotified, snap.paymentRequestedAt,
                    snap.lastHeartbeatAt, snap.lastRegisterAt);
        } else if ("payment_decision".equals(normalizedKind)) {
            // The status is lower-cased, so "APPROVED" matches. Approval sets allowed true
            // whatever the trial expiry is.
            String status = getString(payload, "status", "").toLowerCase(Locale.US);
            if ("approved".equals(status)) {
                snap = new SubscriptionStateSnapshot(
                        "active", "payment_approved", snap.postText, snap.postUpdatedAt,
                        "active", snap.trialExpiresAt, true, "",
                        snap.postUrl, snap.postButtonLabel, snap.postDeliveryId, snap.postScope,
                        snap.detectedCountryCode, snap.deviceToken, snap.installationNotified,
                        snap.paymentRequestedAt, snap.lastHeartbeatAt, snap.lastRegisterAt);
            } else if ("rejected".equals(status)) {
                snap = new SubscriptionStateSnapshot(
                        "inactive", "payment_rejected", snap.postText, snap.postUpdatedAt,
                        "inactive", snap.trialExpiresAt, false, "payment_rejected",
                        snap.postUrl, snap.postButtonLabel, snap.postDeliveryId, snap.postScope,
                        snap.detectedCountryCode, snap.deviceToken, snap.installationNotified,
                        snap.paymentRequestedAt, snap.lastHeartbeatAt, snap.lastRegisterAt);
            }
        }
        // The ID is recorded after the state is saved and before the ack is queued. The ack is
        // sent by the next command-ack flush, the one at the end of
        // applyDeviceCommandsFromResponse or the one in the calling bootstrap or heartbeat.
        persistSnapshot(snap);
        rememberAppliedCommandId(commandId);
        queueCommandAck(commandId, "applied", "");
    }

    /**
     * Entries with an empty channel ID are left out. FavoriteEntry turns a null ID into "", so
     * such entries are dropped too. A first 401 clears the token, forces a bootstrap and posts
     * once more.
     */
    private void postFavoritesSnapshot(List<FavoriteEntry> favorites, boolean isRetry) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken", getDeviceToken());
        JsonArray items = new JsonArray();
        if (favorites != null) {
            for (FavoriteEntry entry : favorites) {
                if (entry == null || TextUtils.isEmpty(entry.channelId)) continue;
                JsonObject obj = new JsonObject();
                obj.addProperty("channelId", entry.channelId);
                obj.addProperty("channelName", entry.channelName);
                items.add(obj);
            }
        }
        payload.add("favorites", items);
        try {
            postJson(resolveBackendBaseUrl() + "/api/v2/devices/favorites", payload);
        } catch (IOException error) {
            if (!isRetry && isUnauthorized(error)) {
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                ensureRegistered(true);
                postFavoritesSnapshot(favorites, true);
                return;
            }
            throw error;
        }
    }

    /**
     * AnalyticsSummary has already clamped the counts to zero or more; null channel entries are
     * skipped. A 401 is handled as in postFavoritesSnapshot.
     */
    private void postAnalyticsSnapshot(AnalyticsSummary summary, boolean isRetry) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken", getDeviceToken());
        JsonObject summaryPayload = new JsonObject();
        summaryPayload.addProperty("lastChannelId", summary.lastChannelId);
        summaryPayload.addProperty("lastChannelName", summary.lastChannelName);
        summaryPayload.addProperty("totalWatchMinutes", summary.totalWatchMinutes);
        summaryPayload.addProperty("totalActiveMinutes", summary.totalActiveMinutes);
        summaryPayload.addProperty("sessionCount", summary.sessionCount);
        JsonArray topChannels = new JsonArray();
        for (AnalyticsChannelEntry entry : summary.topChannels) {
            if (entry == null) continue;
            JsonObject obj = new JsonObject();
            obj.addProperty("channelId", entry.channelId);
            obj.addProperty("channelName", entry.channelName);
            obj.addProperty("minutes", entry.minutes);
            topChannels.add(obj);
        }
        summaryPayload.add("topChannels", topChannels);
        payload.add("summary", summaryPayload);
        try {
            postJson(resolveBackendBaseUrl() + "/api/v2/devices/analytics-snapshot", payload);
        } catch (IOException error) {
            if (!isRetry && isUnauthorized(error)) {
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                ensureRegistered(true);
                postAnalyticsSnapshot(summary, true);
                return;
            }
            throw error;
        }
    }

    /** Drops the cached post after the user has acted on it. */
    private void clearCachedPost(String deliveryId) {
        // A non-empty deliveryId that differs from the cached one means a different post is now
        // cached, and that post is kept. An empty deliveryId clears whatever is cached.
        SubscriptionStateSnapshot snap = getSnapshot();
        String cachedDeliveryId = snap.postDeliveryId;
        if (!TextUtils.isEmpty(deliveryId)
                && !TextUtils.equals(cachedDeliveryId, deliveryId)) {
            return;
        }
        persistSnapshot(new SubscriptionStateSnapshot(
                snap.accessStatus, snap.accessReason, "", 0L,
                snap.deviceStatus, snap.trialExpiresAt, snap.allowed, snap.blockReason,
                "", "", "", "", snap.detectedCountryCode, snap.deviceToken,
                snap.installationNotified, snap.paymentRequestedAt,
                snap.lastHeartbeatAt, snap.lastRegisterAt));
    }

    /**
     * Sends each queued event in order and keeps only the ones that throw. A queue that cannot be
     * parsed is dropped whole. Each event reports its own stored delivery ID, scope, URL and
     * source, not the current post. Any type other than "click" goes to the impression path.
     */
    private void flushPendingDeviceEvents(boolean isRetry) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.flushPendingDeviceEvents");
        String raw = prefs.getString(POST_EVENT_QUEUE_KEY, "");
        if (TextUtils.isEmpty(raw)) return;

        JsonArray queue;
        try { queue = JsonParser.parseString(raw).getAsJsonArray(); }
        catch (Exception e) {
            Log.w(TAG, "Failed to parse queued backend post events; clearing queue", e);
            prefs.edit().remove(POST_EVENT_QUEUE_KEY).apply();
            return;
        }

        JsonArray pending = new JsonArray();
        for (int i = 0; i < queue.size(); i++) {
            JsonElement el = queue.get(i);
            JsonObject event = el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
            if (event == null) continue;
            try {
                String type = getString(event, "type", "impression");
                String path = "click".equals(type) ? "/api/v2/devices/post-click"
                        : "/api/v2/devices/post-impression";
                // When isRetry is true, a 401 does not trigger re-registration; the event stays in
                // the queue.
                postPostEvent(path, event, isRetry);
            } catch (IOException ignored) {
                pending.add(event);
            }
        }
        if (pending.size() == 0) {
            prefs.edit().remove(POST_EVENT_QUEUE_KEY).apply();
        } else {
            prefs.edit().putString(POST_EVENT_QUEUE_KEY, pending.toString()).apply();
        }
    }

    /**
     * A missing or empty value reads as "[]". A malformed one yields an empty array, and the
     * stored string stays until the next write replaces it.
     */
    private JsonArray readCommandAckQueue() {
        try {
            return JsonParser.parseString(
                    firstNonEmpty(prefs.getString(COMMAND_ACK_QUEUE_KEY, ""), "[]")).getAsJsonArray();
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse command-ack queue; resetting", e);
            return new JsonArray();
        }
    }

    /**
     * Any status other than "failed" is stored as "applied". Queuing the same command twice adds
     * two entries, and both go out in the next flush.
     */
    private void queueCommandAck(String commandId, String status, String error) {
        if (TextUtils.isEmpty(commandId)) return;
        JsonArray queue = readCommandAckQueue();
        JsonObject ack = new JsonObject();
        ack.addProperty("commandId", commandId);
        ack.addProperty("status", "failed".equals(status) ? "failed" : "applied");
        ack.addProperty("error", error != null ? error : "");
        queue.add(ack);
        prefs.edit().putString(COMMAND_ACK_QUEUE_KEY, queue.toString()).apply();
    }

    private void rememberAppliedCommandId(String commandId) {
        if (TextUtils.isEmpty(commandId)) return;
        // getStringSet's result is copied before any change, because the set that
        // SharedPreferences returns must not be modified.
        Set<String> existing = prefs.getStringSet(APPLIED_COMMAND_IDS_KEY, null);
        LinkedHashSet<String> updated = existing != null ? new LinkedHashSet<>(existing) : new LinkedHashSet<>();
        updated.add(commandId);
        // Entries are removed in the copy's iteration order until 256 remain; adding a 257th ID
        // removes one entry.
        while (updated.size() > 256) {
            updated.remove(updated.iterator().next());
        }
        prefs.edit().putStringSet(APPLIED_COMMAND_IDS_KEY, updated).apply();
    }

    private boolean hasAppliedCommandId(String commandId) {
        if (TextUtils.isEmpty(commandId)) return false;
        Set<String> existing = prefs.getStringSet(APPLIED_COMMAND_IDS_KEY, null);
        return existing != null && existing.contains(commandId);
    }

    /**
     * Sends the whole queue in one request and deletes it only on success, so a failure keeps
     * every ack for the next flush. A first 401 clears the token, forces a bootstrap and sends
     * once more as a retry. That bootstrap also flushes acks, so the queue may already be empty
     * when the retry reads it.
     */
    private void flushPendingCommandAcks(boolean isRetry) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.flushPendingCommandAcks");
        JsonArray queue = readCommandAckQueue();
        if (queue.size() == 0) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken", getDeviceToken());
        payload.add("acks", queue);

        try {
            postJson(resolveBackendBaseUrl() + "/api/v1/devices/command-ack", payload);
            prefs.edit().remove(COMMAND_ACK_QUEUE_KEY).apply();
        } catch (IOException error) {
            if (!isRetry && isUnauthorized(error)) {
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                ensureRegistered(true);
                flushPendingCommandAcks(true);
                return;
            }
            throw error;
        }
    }

    /**
     * Needs a delivery ID plus text or a URL. A post with ID "d1" and only a URL qualifies; one
     * with text but no ID does not.
     */
    boolean isPostReportableInternal(DeviceState state) {
        return state != null
                && !TextUtils.isEmpty(state.postDeliveryId)
                && (!TextUtils.isEmpty(state.postText)
                || !TextUtils.isEmpty(state.postUrl));
    }

    /**
     * A stored queue that cannot be parsed is replaced by a fresh array, and the events it held
     * are lost.
     */
    private void queuePostEvent(String type, DeviceState state, String source) {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.queuePostEvent");
        JsonArray queue;
        try {
            String existing = prefs.getString(POST_EVENT_QUEUE_KEY, "");
            queue = JsonParser.parseString(firstNonEmpty(existing, "[]")).getAsJsonArray();
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse cached post-event queue; starting a fresh queue", e);
            queue = new JsonArray();
        }
        JsonObject event = new JsonObject();
        event.addProperty("type", type != null ? type : "impression");
        event.addProperty("deliveryId", state != null ? state.postDeliveryId : "");
        event.addProperty("scope", state != null ? state.postScope : "");
        event.addProperty("url", state != null ? state.postUrl : "");
        event.addProperty("source", source != null ? source : "");
        queue.add(event);
        prefs.edit().putString(POST_EVENT_QUEUE_KEY, queue.toString()).apply();
    }

    /**
     * Builds the payload from the live DeviceState. A first 401 clears the token, forces a
     * bootstrap and sends once more.
     */
    private void postPostEvent(String path, DeviceState state, String source, boolean isRetry) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken", getDeviceToken());
        payload.addProperty("deliveryId", state != null ? state.postDeliveryId : "");
        payload.addProperty("scope", state != null ? state.postScope : "");
        payload.addProperty("url", state != null ? state.postUrl : "");
        payload.addProperty("source", source != null ? source : "");
        try {
            postJson(resolveBackendBaseUrl() + path, payload);
        } catch (IOException error) {
            if (!isRetry && isUnauthorized(error)) {
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                ensureRegistered(true);
                postPostEvent(path, state, source, true);
                return;
            }
            throw error;
        }
    }

    /**
     * Same send and retry as above, but the fields come from a queued event's JSON, and missing
     * fields are sent as empty strings.
     */
    private void postPostEvent(String path, JsonObject queuedEvent, boolean isRetry) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", getInstallationId());
        payload.addProperty("deviceToken", getDeviceToken());
        payload.addProperty("deliveryId", getString(queuedEvent, "deliveryId", ""));
        payload.addProperty("scope", getString(queuedEvent, "scope", ""));
        payload.addProperty("url", getString(queuedEvent, "url", ""));
        payload.addProperty("source", getString(queuedEvent, "source", ""));
        try {
            postJson(resolveBackendBaseUrl() + path, payload);
        } catch (IOException error) {
            if (!isRetry && isUnauthorized(error)) {
                persistSnapshot(withDeviceToken(getSnapshot(), "", 0L));
                ensureRegistered(true);
                postPostEvent(path, queuedEvent, true);
                return;
            }
            throw error;
        }
    }

    private void rememberSeenPostDeliveryId(String deliveryId) {
        if (TextUtils.isEmpty(deliveryId)) return;
        // The stored set is copied before adding, as in rememberAppliedCommandId.
        Set<String> existing = prefs.getStringSet(SEEN_POST_DELIVERY_IDS_KEY, null);
        java.util.LinkedHashSet<String> updated = existing != null
                ? new java.util.LinkedHashSet<>(existing)
                : new java.util.LinkedHashSet<>();
        updated.add(deliveryId);
        prefs.edit().putStringSet(SEEN_POST_DELIVERY_IDS_KEY, updated).apply();
    }

    private boolean hasSeenPostDeliveryId(String deliveryId) {
        if (TextUtils.isEmpty(deliveryId)) return false;
        Set<String> existing = prefs.getStringSet(SEEN_POST_DELIVERY_IDS_KEY, null);
        return existing != null && existing.contains(deliveryId);
    }

    /**
     * Marks the device inactive and not allowed and resets the trial expiry to 0, while keeping
     * the cached post and the token. The change is persisted, so it stays in place until a later
     * backend reply replaces it.
     */
    DeviceState buildBackendUnavailableStateBlocking() {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.buildBackendUnavailableStateBlocking");
        SubscriptionStateSnapshot state = withBackendUnavailableState(getSnapshot());
        persistSnapshot(state);
        return toDeviceState(state);
    }

    /**
     * A non-2xx reply becomes an IOException whose message starts with "HTTP <code>: " and then
     * the body; isUnauthorized relies on that prefix. A 2xx body that is empty or not a JSON
     * object makes Gson throw an unchecked exception, which none of the IOException handlers here
     * catch.
     */
    private JsonObject postJson(String url, JsonObject payload) throws IOException {
        MainThreadGuard.assertNotMainThread("SubscriptionManager.postJson");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(payload.toString(), JSON))
                .header("Content-Type", "application/json")
                .build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + body);
            }
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /**
     * Matches on the message text, so "HTTP 401: {...}" counts, and so does any message that
     * contains that substring.
     */
    private boolean isUnauthorized(IOException error) {
        String message = error != null ? error.getMessage() : "";
        return message != null && message.contains("HTTP 401");
    }

    /**
     * Returns the error unchanged unless its lower-cased message names the cleartext
     * network-security-policy block, or contains "redirect" and "https". "https" already contains
     * "http", so a redirect message that mentions https is enough. A wrapped error keeps the
     * original as its cause.
     */
    private IOException normalizeBackendIOException(IOException error, String requestUrl) {
        if (error == null) return new IOException("Backend request failed");
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        String normalizedMessage = message.toLowerCase(Locale.US);
        boolean cleartextBlocked = normalizedMessage.contains("cleartext communication")
                && normalizedMessage.contains("not permitted by network security policy");
        boolean redirectDowngradeBlocked = normalizedMessage.contains("redirect")
                && normalizedMessage.contains("https")
                && normalizedMessage.contains("http");
        if (!cleartextBlocked && !redirectDowngradeBlocked) return error;
        return new IOException(
                "Backend request blocked due to insecure protocol"
                        + " (HTTPS->HTTP downgrade or cleartext)."
                        + " requestUrl=" + sanitizeUrlForLog(requestUrl)
                        + "; original=" + message,
                error);
    }

    /**
     * Used only for the bootstrap log line; a blank or unparseable URL gives "".
     */
    private String resolveUrlScheme(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) return "";
        try {
            Uri uri = Uri.parse(rawUrl);
            String scheme = uri != null ? uri.getScheme() : "";
            return scheme != null ? scheme : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private String sanitizeUrlForLog(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) return "";
        try {
            Uri uri = Uri.parse(rawUrl);
            if (uri == null) return rawUrl;
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) return rawUrl;
            return port > 0 ? scheme + "://" + host + ":" + port : scheme + "://" + host;
        } catch (Exception ignored) {
            return rawUrl;
        }
    }

    /**
     * Read from the in-memory snapshot, so a token that has only been published counts at once.
     */
    private String getDeviceToken()                              { return getSnapshot().deviceToken; }

    // ── State mapping ──────────────────────────────────────────────────────────
    private AccessStatus toAccessStatus(SubscriptionStateSnapshot snap) {
        // A null snapshot falls back to the current one.
        SubscriptionStateSnapshot s = snap != null ? snap : getSnapshot();
        return new AccessStatus(s.accessStatus, s.accessReason);
    }

    private DeviceState toDeviceState(SubscriptionStateSnapshot snap) {
        SubscriptionStateSnapshot s = snap != null ? snap : getSnapshot();
        // Copies the access and post fields but none of the bookkeeping: token, notified flag,
        // payment time, heartbeat and register times.
        return new DeviceState(toAccessStatus(s), s.postText, s.postUpdatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode);
    }

    /**
     * Updates memory and the flow only, without writing to disk. A null snapshot is replaced by a
     * fresh read from preferences.
     */
    private void publishSnapshot(SubscriptionStateSnapshot snapshot) {
        currentSnapshot = snapshot != null ? snapshot
                : SubscriptionStateSnapshot.fromPreferences(prefs);
        snapshotFlow.setValue(currentSnapshot);
    }

    /**
     * Writes all 18 fields in one asynchronous apply, then publishes and caches the snapshot, so
     * observers can see the new value before the disk write ends.
     */
    private void persistSnapshot(SubscriptionStateSnapshot snapshot) {
        SubscriptionStateSnapshot item = snapshot != null ? snapshot
                : SubscriptionStateSnapshot.fromPreferences(prefs);
        prefs.edit()
                .putString(ACCESS_STATUS_KEY,          item.accessStatus)
                .putString(ACCESS_REASON_KEY,           item.accessReason)
                .putString(POST_TEXT_KEY,               item.postText)
                .putLong  (POST_UPDATED_AT_KEY,         item.postUpdatedAt)
                .putString(DEVICE_STATUS_KEY,           item.deviceStatus)
                .putLong  (TRIAL_EXPIRES_AT_KEY,        item.trialExpiresAt)
                .putBoolean(LAUNCH_ALLOWED_KEY,         item.allowed)
                .putString(BLOCK_REASON_KEY,            item.blockReason)
                .putString(POST_URL_KEY,                item.postUrl)
                .putString(POST_BUTTON_LABEL_KEY,       item.postButtonLabel)
                .putString(POST_DELIVERY_ID_KEY,        item.postDeliveryId)
                .putString(POST_SCOPE_KEY,              item.postScope)
                .putString(DETECTED_COUNTRY_CODE_KEY,   item.detectedCountryCode)
                .putString(DEVICE_TOKEN_KEY,            item.deviceToken)
                .putBoolean(INSTALLATION_NOTIFIED_KEY,  item.installationNotified)
                .putLong  (PAYMENT_REQUESTED_AT_KEY,    item.paymentRequestedAt)
                .putLong  (LAST_HEARTBEAT_AT_KEY,       item.lastHeartbeatAt)
                .putLong  (LAST_REGISTER_AT_KEY,        item.lastRegisterAt)
                .apply();
        publishSnapshot(item);
        AppStartupWarmup.setCachedSubscriptionSnapshot(item);
    }

    // ── Snapshot helpers ───────────────────────────────────────────────────────
    SubscriptionManagerRuntime runtime() { return runtime; }

    /**
     * Each with* helper copies every field of s and replaces only the named ones. The constructor
     * takes its fields by position, so a new snapshot field means changing every such call in this
     * class.
     */
    private SubscriptionStateSnapshot withAccessOverride(SubscriptionStateSnapshot s, String status, String reason) {
        return new SubscriptionStateSnapshot(status, reason, s.postText, s.postUpdatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode, s.deviceToken, s.installationNotified,
                s.paymentRequestedAt, s.lastHeartbeatAt, s.lastRegisterAt);
    }

    private SubscriptionStateSnapshot withAdminPost(SubscriptionStateSnapshot s, String text, long updatedAt) {
        return new SubscriptionStateSnapshot(s.accessStatus, s.accessReason, text, updatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode, s.deviceToken, s.installationNotified,
                s.paymentRequestedAt, s.lastHeartbeatAt, s.lastRegisterAt);
    }

    private SubscriptionStateSnapshot withInstallationNotified(SubscriptionStateSnapshot s, boolean v) {
        return new SubscriptionStateSnapshot(s.accessStatus, s.accessReason, s.postText, s.postUpdatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode, s.deviceToken, v, s.paymentRequestedAt,
                s.lastHeartbeatAt, s.lastRegisterAt);
    }

    private SubscriptionStateSnapshot withPaymentRequestedAt(SubscriptionStateSnapshot s, long v) {
        return new SubscriptionStateSnapshot(s.accessStatus, s.accessReason, s.postText, s.postUpdatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode, s.deviceToken, s.installationNotified,
                v, s.lastHeartbeatAt, s.lastRegisterAt);
    }

    private SubscriptionStateSnapshot withDeviceToken(SubscriptionStateSnapshot s, String token, long registerAt) {
        return new SubscriptionStateSnapshot(s.accessStatus, s.accessReason, s.postText, s.postUpdatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode, token, s.installationNotified,
                s.paymentRequestedAt, s.lastHeartbeatAt, registerAt);
    }

    private SubscriptionStateSnapshot withHeartbeatAt(SubscriptionStateSnapshot s, long v) {
        return new SubscriptionStateSnapshot(s.accessStatus, s.accessReason, s.postText, s.postUpdatedAt,
                s.deviceStatus, s.trialExpiresAt, s.allowed, s.blockReason,
                s.postUrl, s.postButtonLabel, s.postDeliveryId, s.postScope,
                s.detectedCountryCode, s.deviceToken, s.installationNotified,
                s.paymentRequestedAt, v, s.lastRegisterAt);
    }

    /**
     * Missing backend fields take defaults that deny launch: status inactive, and allowed false
     * unless launch.allowed is true. Post text and time prefer the nested post object and fall
     * back to top-level postText/postUpdatedAt. The other post fields come only from the nested
     * object, so a reply without it clears the cached link and ID. Example:
     * {accessStatus:"active", launch:{allowed:true}} gives reason "backend", deviceStatus inactive
     * and allowed true. The token and timestamps come from current.
     */
    private SubscriptionStateSnapshot withBackendDeviceState(SubscriptionStateSnapshot current,
                                                              JsonObject response) {
        JsonObject post   = resolveNestedObject(response, "post");
        JsonObject launch = resolveNestedObject(response, "launch");
        boolean allowed = launch != null ? getBoolean(launch, "allowed", false) : false;
        return new SubscriptionStateSnapshot(
                getString(response, "accessStatus", "inactive"),
                getString(response, "accessReason", "backend"),
                post != null ? getString(post, "text", getString(response, "postText", "")) : getString(response, "postText", ""),
                post != null ? getLong(post, "updatedAt", getLong(response, "postUpdatedAt", 0L)) : getLong(response, "postUpdatedAt", 0L),
                getString(response, "deviceStatus", "inactive"),
                getLong(response, "trialExpiresAt", 0L),
                allowed,
                launch != null ? getString(launch, "blockReason", "") : "",
                post != null ? getString(post, "url", "") : "",
                post != null ? getString(post, "buttonLabel", "") : "",
                post != null ? getString(post, "deliveryId", "") : "",
                post != null ? getString(post, "scope", "") : "",
                getString(response, "detectedCountryCode", ""),
                current.deviceToken,
                current.installationNotified,
                current.paymentRequestedAt,
                current.lastHeartbeatAt,
                current.lastRegisterAt);
    }

    /**
     * Keeps the post and identity fields but resets the trial expiry to 0 and denies launch with
     * reason backend_unavailable.
     */
    private SubscriptionStateSnapshot withBackendUnavailableState(SubscriptionStateSnapshot c) {
        return new SubscriptionStateSnapshot(
                "inactive", "backend_unavailable",
                c.postText, c.postUpdatedAt,
                "inactive", 0L, false, "backend_unavailable",
                c.postUrl, c.postButtonLabel,
                c.postDeliveryId, c.postScope,
                c.detectedCountryCode,
                c.deviceToken,
                c.installationNotified,
                c.paymentRequestedAt,
                c.lastHeartbeatAt,
                c.lastRegisterAt);
    }

    // ── Callback helpers (package-private) ──────────────────────────────────────
    <T> void postCallbackInternal(Callback<T> callback, T value) {
        // A null callback is ignored. The value is always delivered later on the main thread, even
        // when this runs there already.
        if (callback == null) return;
        mainHandler.post(() -> callback.onResult(value));
    }

    String resolveBackendBaseUrlInternal() {
        String configuredUrl = null;
        // 1. Backend URL from the remote config.
        try {
            AppConfig cfg = AppConfigRepository.getInstance(context).getConfig();
            configuredUrl = cfg != null ? cfg.adminBackendUrl : null;
        } catch (Exception e) {
            Log.d(TAG, "Failed to resolve backend URL from remote config", e);
        }
        // 2. Fall back to the bootstrap resolver.
        if (configuredUrl == null || configuredUrl.trim().isEmpty()) {
            try {
                configuredUrl = BackendBootstrapResolver.resolveBlocking().backendBaseUrl;
            } catch (Exception e) {
                Log.d(TAG, "Failed to resolve backend URL from bootstrap", e);
            }
        }
        if (configuredUrl == null) return "";
        String trimmed = configuredUrl.trim();
        if (trimmed.isEmpty()) return "";
        // Strip trailing slashes and a trailing /api/v1 or /api/v2 segment.
        int end = trimmed.length();
        while (end > 0 && trimmed.charAt(end - 1) == '/') end--;
        trimmed = end < trimmed.length() ? trimmed.substring(0, end) : trimmed;
        if (trimmed.endsWith("/api/v1") || trimmed.endsWith("/api/v2")) {
            trimmed = trimmed.substring(0, trimmed.lastIndexOf("/api/"));
        }
        return trimmed;
    }

    private String resolveBackendBaseUrl() {
        // Every backend call site uses this wrapper, so the lookup runs again on each request.
        return resolveBackendBaseUrlInternal();
    }

    /**
     * A blank template gives "". A template with neither placeholder is returned as it is.
     * Otherwise {installationId} is inserted raw and {telegramLink} is URI-encoded, so the link
     * can sit inside a query parameter.
     */
    private String resolveQrImageUrl(String raw, String telegramLink, String installationId) {
        String template = raw != null ? raw.trim() : "";
        if (TextUtils.isEmpty(template)) return "";
        if (!template.contains("{installationId}") && !template.contains("{telegramLink}")) {
            return template;
        }
        String id   = installationId != null ? installationId : "";
        String link = telegramLink    != null ? telegramLink    : "";
        return template
                .replace("{installationId}", id)
                .replace("{telegramLink}",   Uri.encode(link));
    }

    /**
     * Falls back to "1.0" when the package lookup fails or versionName is null.
     */
    private String getAppVersionName() {
        try {
            PackageInfo pkg = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return pkg.versionName != null ? pkg.versionName : "1.0";
        } catch (Exception e) {
            Log.d(TAG, "Failed to resolve app version name", e);
            return "1.0";
        }
    }

    // ── JSON helpers ───────────────────────────────────────────────────────────
    private static String getString(JsonObject obj, String key, String fallback) {
        // Numbers and booleans come back as their text. A present key with "" returns "", not the
        // fallback. A missing key, JSON null, or an element that getAsString rejects gives the
        // fallback.
        if (obj == null || key == null || !obj.has(key))
            return fallback;
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull())
            return fallback;
        try {
            String v = el.getAsString();
            return v != null ? v : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A JSON number 12.5 gives 12 and a string "123" gives 123, while a string "12.5" fails to
     * parse and gives the fallback.
     */
    private static long getLong(JsonObject obj, String key, long fallback) {
        if (obj == null || key == null || !obj.has(key)) return fallback;
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return fallback;
        try { return el.getAsLong(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Only a missing key or JSON null gives the fallback. A string "true" gives true, but "yes" or
     * the number 1 gives false, because Gson parses non-boolean primitives with
     * Boolean.parseBoolean.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null || !obj.has(key)) return fallback;
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return fallback;
        try { return el.getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    private static JsonObject resolveNestedObject(JsonObject obj, String key) {
        // Returns null unless the key holds a JSON object; callers treat null as "section absent".
        if (obj == null || !obj.has(key)) return null;
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonObject()) return null;
        return el.getAsJsonObject();
    }

    @SuppressWarnings("unused")
    private static String getNestedString(JsonObject obj, String parent, String key, String fb) {
        // These nested readers return fb when either name is empty, when the parent is not an
        // object, or on any exception.
        if (obj == null || TextUtils.isEmpty(parent) || TextUtils.isEmpty(key)) return fb;
        try {
            JsonObject p = resolveNestedObject(obj, parent);
            return p != null ? getString(p, key, fb) : fb;
        } catch (Exception ignored) { return fb; }
    }

    @SuppressWarnings("unused")
    private static long getNestedLong(JsonObject obj, String parent, String key, long fb) {
        if (obj == null || TextUtils.isEmpty(parent) || TextUtils.isEmpty(key)) return fb;
        try {
            JsonObject p = resolveNestedObject(obj, parent);
            return p != null ? getLong(p, key, fb) : fb;
        } catch (Exception ignored) { return fb; }
    }

    @SuppressWarnings("unused")
    private static boolean getNestedBoolean(JsonObject obj, String parent, String key, boolean fb) {
        if (obj == null || TextUtils.isEmpty(parent) || TextUtils.isEmpty(key)) return fb;
        try {
            JsonObject p = resolveNestedObject(obj, parent);
            // Reads the value directly instead of through getBoolean, with the same string-parsing
            // result.
            if (p == null || !p.has(key)) return fb;
            JsonElement el = p.get(key);
            return (el == null || el.isJsonNull()) ? fb : el.getAsBoolean();
        } catch (Exception ignored) { return fb; }
    }

    // ── Strings ────────────────────────────────────────────────────────────────
    private static String randomSegment(int length) {
        // The 32-symbol alphabet leaves out I, O, 0 and 1. A length of 0 returns "".
        final String alpha = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(alpha.charAt(RANDOM.nextInt(alpha.length())));
        return sb.toString();
    }

    /**
     * Null becomes ""; otherwise the value is trimmed.
     */
    private static String trimToEmpty(String value) { return value != null ? value.trim() : ""; }

    // ── Value types ────────────────────────────────────────────────────────────
    public interface Callback<T> { void onResult(T value); }

    /**
     * Status and reason pair copied from the snapshot; either may be empty.
     */
    public static class AccessStatus {
        public final String status, reason;
        public AccessStatus(String s, String r) { status = s; reason = r; }
    }

    /**
     * Paywall display data from getConfig. botConfigured only means a backend base URL resolved.
     */
    public static class Config {
        public final boolean botConfigured;
        public final String  installationId, qrImageUrl, supportContact;
        public final String  supportPhone, priceText;
        public final String  telegramLink;
        public Config(boolean c, String id, String qr, String sc,
                      String sp, String priceText, String tl) {
            botConfigured = c; installationId = id; qrImageUrl = qr;
            supportContact = sc; supportPhone = sp; this.priceText = priceText; telegramLink = tl;
        }
    }

    /**
     * Read-only view of the snapshot's access and post fields. A null country code becomes "".
     */
    public static class DeviceState {
        public final AccessStatus accessStatus;
        public final String       postText, deviceStatus, blockReason, postUrl;
        public final String       postButtonLabel, postDeliveryId, postScope;
        public final String       detectedCountryCode;
        public final long         postUpdatedAt, trialExpiresAt;
        public final boolean      allowed;
        public DeviceState(AccessStatus a, String pt, long pu, String ds, long te,
                           boolean ok, String br, String url, String bl, String did,
                           String scope, String country) {
            accessStatus = a; postText = pt; postUpdatedAt = pu; deviceStatus = ds;
            trialExpiresAt = te; allowed = ok; blockReason = br; postUrl = url;
            postButtonLabel = bl; postDeliveryId = did; postScope = scope;
            detectedCountryCode = country != null ? country : "";
        }
    }

    /**
     * Null names become "", and negative minutes are clamped, so -5 is stored as 0.
     */
    public static class AnalyticsChannelEntry {
        public final String channelId, channelName;
        public final long   minutes;
        public AnalyticsChannelEntry(String id, String name, long minutes) {
            this.channelId   = id != null ? id : "";
            this.channelName = name != null ? name : "";
            this.minutes     = Math.max(minutes, 0L);
        }
    }

    /**
     * Negative totals become 0. The channel list is copied into a new ArrayList, so later changes
     * to the caller's list do not reach the payload, though the entries themselves are shared.
     */
    public static class AnalyticsSummary {
        public final String lastChannelId, lastChannelName;
        public final long   totalWatchMinutes, totalActiveMinutes, sessionCount;
        public final List<AnalyticsChannelEntry> topChannels;
        public AnalyticsSummary(String lastChannelId, String lastChannelName,
                                long totalWatchMinutes, long totalActiveMinutes,
                                long sessionCount, List<AnalyticsChannelEntry> topChannels) {
            this.lastChannelId       = lastChannelId != null ? lastChannelId : "";
            this.lastChannelName     = lastChannelName != null ? lastChannelName : "";
            this.totalWatchMinutes   = Math.max(totalWatchMinutes, 0L);
            this.totalActiveMinutes  = Math.max(totalActiveMinutes, 0L);
            this.sessionCount        = Math.max(sessionCount, 0L);
            this.topChannels         = topChannels != null ? new ArrayList<>(topChannels) : new ArrayList<>();
        }
    }

    /**
     * Null IDs and names become "", and postFavoritesSnapshot then skips entries whose ID is
     * empty.
     */
    public static class FavoriteEntry {
        public final String channelId, channelName;
        public FavoriteEntry(String id, String name) {
            this.channelId = id != null ? id : "";
            this.channelName = name != null ? name : "";
        }
    }
}
