/*
 * Decides whether an ad placement may be shown, builds its display settings, and records each
 * showing so later decisions can enforce frequency caps. Config arrives through updateConfig as a
 * volatile snapshot, and resolve reads it for each call. resolve then checks the global and
 * per-placement flags, device targeting, interval and daily caps, and produces either an https URL
 * or inline HTML. markShown must be called after an ad is shown, because resolve records nothing
 * itself. It writes the last-shown time and daily count to SharedPreferences and to an in-memory
 * session map, and the next resolve reads both.
 */
package com.ralnotia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class AdManager {

    private static final String TAG = "RalnoTia.AdManager";

    private static final String PREFS_NAME = "ralnotia_ads";
    /**
     * The stored key is this prefix plus the placement key, so each placement keeps its own
     * persisted last-shown time.
     */
    private static final String KEY_LAST_SHOWN_AT_PREFIX = "ads_last_shown_at_";
    /**
     * The key is prefix + placement + "_" + UTC day, so each day starts a fresh counter and
     * earlier days' counts are never read again.
     */
    private static final String KEY_DAILY_COUNT_PREFIX = "ads_daily_count_";

    /**
     * Volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile AdManager instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Per-placement last-show times for this process only; they are not persisted, so they reset
     * when the process restarts.
     */
    private final ConcurrentHashMap<String, Long> lastShownAtSession = new ConcurrentHashMap<>();

    /**
     * Null until updateConfig runs, and resolve returns null while it is.
     */
    private volatile AdsConfigSnapshot adsConfigSnapshot;

    /**
     * Produced by resolve: in HTML mode html and htmlBaseUrl are set and url is null, in URL mode
     * only url is set.
     */
    public static final class ResolvedAd {
        public boolean enabled;
        public String placementKey;
        public String url;

        // Inline HTML mode
        public String html;
        public String htmlBaseUrl;

        public long timeoutMs;
        public long skipDelayMs;
        public String title;
        public String skipText;
        public String continueText;
    }

    private AdManager(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the whole snapshot, so a resolve already running keeps using the one it read.
     */
    public void updateConfig(AppConfig.Ads configAds) {
        adsConfigSnapshot = AdsConfigSnapshot.fromAds(configAds);
    }

    public AdsConfigSnapshot getSnapshot() {
        return adsConfigSnapshot;
    }

    /**
     * Same answer as shouldShow, since every non-null result from resolve has enabled set to true.
     */
    public boolean isPlacementEnabled(Context context, String placementKey) {
        return resolve(context, placementKey) != null;
    }

    /** Convenience: if resolve() returns non-null, ads are enabled for this placement. */
    public boolean shouldShow(Context context, String placementKey) {
        ResolvedAd r = resolve(context, placementKey);
        return r != null && r.enabled;
    }

    public ResolvedAd resolve(Context context, String placementKey) {
        // Read the volatile field once so every check in this call sees one config even if
        // updateConfig runs meanwhile.
        AdsConfigSnapshot snapshot = adsConfigSnapshot;
        AppConfig.Ads ads = snapshot != null ? snapshot.toLegacy() : null;
        if (ads == null) {
            Log.d(TAG, "resolve: no config");
            return null;
        }
        if (ads.enabled == null || !ads.enabled.booleanValue()) {
            Log.d(TAG, "resolve: global ads disabled");
            return null;
        }
        if (TextUtils.isEmpty(placementKey)) {
            Log.d(TAG, "resolve: empty placement");
            return null;
        }

        boolean isTv = DeviceProfile.shouldUseTvUi(context);
        Map<String, AppConfig.Placement> placements = ads.placements;
        if (placements == null || placements.isEmpty()) {
            Log.d(TAG, "resolve: no placements");
            return null;
        }
        AppConfig.Placement placement = placements.get(placementKey);
        if (placement == null) {
            Log.d(TAG, "resolve: missing placement " + placementKey);
            return null;
        }
        if (placement.enabled == null || !placement.enabled.booleanValue()) {
            Log.d(TAG, "resolve: placement disabled " + placementKey);
            return null;
        }
        // When both html and url are set, HTML mode wins and url is ignored.
        final boolean isHtmlMode = placement.html != null && !placement.html.trim().isEmpty();
        final boolean isUrlMode = placement.url != null && !placement.url.trim().isEmpty();
        if (!isHtmlMode && !isUrlMode) {
            Log.d(TAG, "resolve: placement has no url/html " + placementKey);
            return null;
        }

        // Targeting enforcement (fail closed):
        // - If placement.targeting is missing => TV-only.
        // - If tvOnly=true => TV only.
        // - If tvOnly=false => allow phone only if phoneAlso=true.
        if (placement.targeting != null) {
            // Null flags count as false. So tvOnly=true with phoneAlso=true is still blocked on
            // phones by the first check, and tvOnly=false with phoneAlso=false also ends up
            // TV-only.
            boolean tvOnly = Boolean.TRUE.equals(placement.targeting.tvOnly);
            boolean phoneAlso = Boolean.TRUE.equals(placement.targeting.phoneAlso);
            if (tvOnly && !isTv) {
                Log.d(TAG, "resolve: targeting blocked (tvOnly) " + placementKey);
                return null;
            }
            if (!isTv && !phoneAlso) {
                Log.d(TAG, "resolve: targeting blocked (phoneAlso=false) " + placementKey);
                return null;
            }
        } else {
            // Missing targeting is treated as TV-only.
            if (!isTv) {
                Log.d(TAG, "resolve: targeting missing -> TV-only " + placementKey);
                return null;
            }
        }

        // Merge defaults + placement limits (placement overrides defaults)
        AppConfig.Limits limits = mergeLimits(ads.defaults, placement.limits);
        // With no limits anywhere there are no caps, and the timeout defaults to 12000 ms.
        if (limits == null) limits = new AppConfig.Limits();

        long now = System.currentTimeMillis();

        // Frequency capping
        long lastShownAt = prefs.getLong(KEY_LAST_SHOWN_AT_PREFIX + placementKey, 0L);
        long minIntervalMs = limits.minIntervalMs != null ? limits.minIntervalMs.longValue() : 0L;
        // A stored 0 means never shown. With minIntervalMs 60000, last shown at t and now t+30000,
        // the difference 30000 is below 60000, so it is blocked.
        if (minIntervalMs > 0L && lastShownAt > 0L && now - lastShownAt < minIntervalMs) {
            Log.d(TAG, "resolve: minInterval blocked " + placementKey);
            return null;
        }

        Long lastSessionShownAt = lastShownAtSession.get(placementKey);
        long sessionMinIntervalMs = limits.sessionMinIntervalMs != null ? limits.sessionMinIntervalMs.longValue() : 0L;
        if (sessionMinIntervalMs > 0L && lastSessionShownAt != null && now - lastSessionShownAt < sessionMinIntervalMs) {
            Log.d(TAG, "resolve: sessionMinInterval blocked " + placementKey);
            return null;
        }

        // A null cap means unlimited. A negative cap also blocks, because a count of 0 is already
        // at or above it.
        int maxPerDay = limits.maxShowsPerDay != null ? limits.maxShowsPerDay.intValue() : Integer.MAX_VALUE;
        if (maxPerDay == 0) {
            // Explicit 0 means never show.
            return null;
        }
        // Days are counted in UTC, so the daily cap resets at UTC midnight, not local midnight.
        String dayKey = dayKeyUtc(now);
        int countToday = prefs.getInt(KEY_DAILY_COUNT_PREFIX + placementKey + "_" + dayKey, 0);
        if (countToday >= maxPerDay) {
            Log.d(TAG, "resolve: daily cap blocked " + placementKey);
            return null;
        }

        // Resolve URL:
        // - Allow absolute https URLs.
        // - Reject http and custom schemes.
        // - If placement.url is a relative path, require explicit baseUrl to resolve (no defaults here).
        // - HTML mode: if placement.html is present, URL is optional.
        String resolvedUrl = null;
        String htmlToUse = null;
        String baseUrlForHtml = null;
        if (isHtmlMode) {
            htmlToUse = placement.html;
            // Uses the trimmed global baseUrl when present, otherwise the fixed fallback string.
            baseUrlForHtml = (ads.baseUrl != null && !ads.baseUrl.trim().isEmpty()) ? ads.baseUrl.trim() : "https://ads-base.example/";
        } else {
            resolvedUrl = resolveUrl(ads.baseUrl, placement.url);
            if (resolvedUrl == null) {
                return null;
            }
        }

        ResolvedAd out = new ResolvedAd();
        out.enabled = true;
        out.placementKey = placementKey;
        out.url = resolvedUrl;
        out.html = htmlToUse;
        out.htmlBaseUrl = baseUrlForHtml;
        out.timeoutMs = limits.timeoutMs != null ? limits.timeoutMs.longValue() : 12000L;
        out.skipDelayMs = limits.skipDelayMs != null ? limits.skipDelayMs.longValue() : 0L;
        out.title = placement.ui != null ? placement.ui.title : null;
        out.skipText = placement.ui != null ? placement.ui.skipText : null;
        out.continueText = placement.ui != null ? placement.ui.continueText : null;
        return out;
    }

    /**
     * Call this only after the ad was actually displayed, since it counts toward minInterval,
     * sessionMinInterval and the daily cap.
     */
    public void markShown(Context context, String placementKey) {
        if (TextUtils.isEmpty(placementKey)) return;
        long now = System.currentTimeMillis();
        lastShownAtSession.put(placementKey, now);

        String dayKey = dayKeyUtc(now);
        String dailyKey = KEY_DAILY_COUNT_PREFIX + placementKey + "_" + dayKey;
        int countToday = prefs.getInt(dailyKey, 0);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next resolve already sees the new values.
        prefs.edit()
                .putLong(KEY_LAST_SHOWN_AT_PREFIX + placementKey, now)
                .putInt(dailyKey, countToday + 1)
                .apply();
    }

    /**
     * Returns an absolute https URL or null. A relative path is joined to an https base with
     * exactly one slash between them: "base/" + "/p" drops one slash, and "base" + "p" inserts
     * one.
     */
    private static String resolveUrl(String baseUrl, String placementUrl) {
        if (placementUrl == null) return null;
        String u = placementUrl.trim();
        if (u.isEmpty()) return null;

        // The lowercase copy is used only for the scheme tests; the returned string keeps the
        // original casing.
        String lower = u.toLowerCase(Locale.US);
        // Allow absolute https only.
        if (lower.startsWith("https://")) return u;
        if (lower.startsWith("http://")) return null;

        // Relative path is only allowed if caller provides baseUrl (https only).
        String base = baseUrl != null ? baseUrl.trim() : "";
        if (base.isEmpty()) return null;
        String baseLower = base.toLowerCase(Locale.US);
        if (!baseLower.startsWith("https://")) return null;

        boolean baseEndsWithSlash = base.endsWith("/");
        boolean uStartsWithSlash = u.startsWith("/");
        if (baseEndsWithSlash && uStartsWithSlash) return base + u.substring(1);
        if (!baseEndsWithSlash && !uStartsWithSlash) return base + "/" + u;
        return base + u;
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Month index 2 on day 5 formats as four year
     * digits followed by "0305".
     */
    private static String dayKeyUtc(long nowMs) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(nowMs);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }

    /**
     * Field by field, a non-null placement value overrides the default; null fields fall back to
     * the defaults.
     */
    private static AppConfig.Limits mergeLimits(AppConfig.Limits defaults, AppConfig.Limits placement) {
        if (defaults == null && placement == null) return null;
        // When only one side exists, that object is returned as is rather than merged into a new
        // one.
        if (defaults == null) return placement;
        if (placement == null) return defaults;

        AppConfig.Limits out = new AppConfig.Limits();
        out.minIntervalMs = placement.minIntervalMs != null ? placement.minIntervalMs : defaults.minIntervalMs;
        out.sessionMinIntervalMs = placement.sessionMinIntervalMs != null ? placement.sessionMinIntervalMs : defaults.sessionMinIntervalMs;
        out.maxShowsPerDay = placement.maxShowsPerDay != null ? placement.maxShowsPerDay : defaults.maxShowsPerDay;
        out.timeoutMs = placement.timeoutMs != null ? placement.timeoutMs : defaults.timeoutMs;
        out.skipDelayMs = placement.skipDelayMs != null ? placement.skipDelayMs : defaults.skipDelayMs;
        return out;
    }
}
