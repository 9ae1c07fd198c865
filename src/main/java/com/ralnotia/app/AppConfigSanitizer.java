/*
 * Turns a raw, possibly old-schema AppConfig into a schema-2 AppConfig whose values are defaulted,
 * trimmed, clamped to fixed ranges and checked for URL and colour form, or rejects it by returning
 * null. sanitize first migrates schema-1 or unversioned input through AppConfigMigrator and checks
 * the minimum app version. It then hands each section to its own helper, and each helper writes
 * only into newly built objects. Branding, theme and strings may come out null, but a null player,
 * paywall, data sources or localization result rejects the whole config. The small helpers at the
 * bottom (trimToNull, safeInt, clampInt, sanitizeUrl and the like) carry the defaulting and range
 * rules that every section relies on, and the class keeps no mutable state.
 */
package com.ralnotia.app;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AppConfigSanitizer {

    /**
     * Swapped in for {installationId} only while sanitizeTemplateUrl probes a template URL; it
     * never reaches the output.
     */
    private static final String TEMPLATE_INSTALLATION_ID_SAMPLE = "EVA-0000-0000-0000";

    /**
     * Bounds for runtimeRefreshIntervalMs in both player and startup: from 2 minutes (120000 ms)
     * up to 24 hours (86400000 ms), with 5 minutes (300000 ms) when unset. Example: a configured
     * 30000 ms is raised to 120000.
     */
    private static final long MIN_REFRESH_MS = 2L * 60L * 1000L;
    private static final long MAX_REFRESH_MS = 24L * 60L * 60L * 1000L;
    private static final long DEFAULT_REFRESH_MS = 5L * 60L * 1000L;

    /**
     * Only static methods exist, so no instance is ever created.
     */
    private AppConfigSanitizer() {
    }

    /**
     * Returns null when input is null, when the migrated config requires a newer app than
     * appVersionCode, or when a required section fails. Otherwise it wraps the rebuilt config with
     * its revision and the caller's configHash, which is passed through unchecked.
     * localChannelsUrl serves both migration and the channels URL fallback.
     */
    public static SanitizedResult sanitize(AppConfig input,
                                           int appVersionCode,
                                           String localChannelsUrl,
                                           String configHash) {
        if (input == null) {
            return null;
        }

        AppConfig source = input;
        // A missing schemaVersion counts as 1, so unversioned input is migrated too; version 2 or
        // higher is read as is.
        if (safeInt(source.schemaVersion, 1) <= 1) {
            source = AppConfigMigrator.migrateV1(source, localChannelsUrl);
        }

        // Checked on the migrated source, so a minimum set during migration also applies. Example:
        // minAppVersionCode 120 with appVersionCode 119 rejects, while equal values pass. A
        // missing value means 0.
        int minAppVersionCode = safeInt(source.minAppVersionCode, 0);
        if (minAppVersionCode > appVersionCode) {
            return null;
        }

        AppConfig out = new AppConfig();
        // The output is always stamped schema 2, so feeding a result back through sanitize skips
        // migration.
        out.schemaVersion = 2;
        out.revision = safeLong(source.revision, 0L);
        out.minAppVersionCode = minAppVersionCode;

        out.branding = sanitizeBranding(source.branding);
        // A shallow copy that sanitizeUi below consumes, so it has to be made before ui is built.
        out.strings = copyMap(source.strings);
        out.theme = sanitizeTheme(source.theme);
        out.player = sanitizePlayer(source.player);
        out.paywall = sanitizePaywall(source.paywall);
        out.ads = sanitizeAds(source.ads);
        // The source's top-level adminBackendUrl is only a fallback for dataSources. The next step
        // mirrors the chosen, sanitized URL back to the top-level field so both agree.
        out.dataSources = sanitizeDataSources(source.dataSources, source.adminBackendUrl, localChannelsUrl);
        out.adminBackendUrl = out.dataSources != null ? out.dataSources.adminBackendUrl : null;
        out.startup = sanitizeStartup(source.startup);
        out.features = sanitizeFeatures(source.features);
        out.adminBanner = sanitizeAdminBanner(source.adminBanner);
        out.localization = sanitizeLocalization(source.localization);
        // Gets out.strings, not source.strings, so legacy UI elements come from the copied map.
        out.ui = sanitizeUi(source.ui, out.strings);

        // ads, startup, features, adminBanner and ui never come back null from their helpers. In
        // practice this rejects a missing player or paywall section, unusable data-source URLs, or
        // localization lacking a country map or language packs.
        if (out.player == null || out.paywall == null || out.ads == null || out.dataSources == null
                || out.startup == null || out.features == null || out.adminBanner == null
                || out.localization == null || out.ui == null) {
            return null;
        }
        // out.revision was filled by safeLong, so it is non-null here and appliedRevision equals
        // it, or 0 when the source had none.
        return new SanitizedResult(out, out.revision != null ? out.revision : 0L, configHash);
    }

    /**
     * Each logo URL must be https with a host. An http or malformed value becomes null on its own
     * instead of failing the whole branding.
     */
    private static AppConfig.Branding sanitizeBranding(AppConfig.Branding value) {
        if (value == null) {
            return null;
        }

        AppConfig.Branding out = new AppConfig.Branding();
        out.headerLogoUrl = sanitizeUrl(value.headerLogoUrl, false);
        out.splashLogoUrl = sanitizeUrl(value.splashLogoUrl, false);
        out.playerLogoUrl = sanitizeUrl(value.playerLogoUrl, false);
        return out;
    }

    /**
     * Colours that are not #RGB, #RRGGBB or #AARRGGBB hex come out null one by one. The theme
     * object is kept even when every colour is dropped.
     */
    private static AppConfig.Theme sanitizeTheme(AppConfig.Theme value) {
        if (value == null) {
            return null;
        }

        AppConfig.Theme out = new AppConfig.Theme();
        out.accent = sanitizeColor(value.accent);
        out.accentDim = sanitizeColor(value.accentDim);
        out.textPrimary = sanitizeColor(value.textPrimary);
        out.textSecondary = sanitizeColor(value.textSecondary);
        out.surfaceStart = sanitizeColor(value.surfaceStart);
        out.surfaceEnd = sanitizeColor(value.surfaceEnd);
        out.card = sanitizeColor(value.card);
        out.border = sanitizeColor(value.border);
        return out;
    }

    /**
     * A null player section makes sanitize reject the config. Each numeric field is defaulted when
     * missing and then clamped, so out-of-range values are pulled to the nearest bound rather than
     * rejected.
     */
    private static AppConfig.Player sanitizePlayer(AppConfig.Player value) {
        if (value == null) {
            return null;
        }

        AppConfig.Player out = new AppConfig.Player();
        out.minBufferMs = clampInt(safeInt(value.minBufferMs, 18000), 5000, 180000);
        // The lower bound is the already clamped minBufferMs, so maxBufferMs never ends below it.
        // Example: min 20000 with max 10000 gives max 20000. A missing max gives 60000, or the min
        // if that is larger.
        out.maxBufferMs = clampInt(safeInt(value.maxBufferMs, 60000), out.minBufferMs, 300000);
        out.bufferForPlaybackMs = clampInt(safeInt(value.bufferForPlaybackMs, 3500), 500, 10000);
        out.bufferForPlaybackAfterRebufferMs = clampInt(safeInt(value.bufferForPlaybackAfterRebufferMs, 8000), 500, 10000);
        // Zero, the default, is allowed here, whereas the other buffer values have a floor of 500
        // ms or more.
        out.backBufferDurationMs = clampInt(safeInt(value.backBufferDurationMs, 0), 0, 60000);

        // Defaults apply before clamping, so a missing estimate becomes 800000 and a value of
        // 50000 rises to 100000.
        out.initialBitrateEstimate = clampLong(safeLong(value.initialBitrateEstimate, 800_000L), 100_000L, 20_000_000L);
        out.initialMaxVideoBitrate = clampInt(safeInt(value.initialMaxVideoBitrate, 3_000_000), 250_000, 20_000_000);
        out.networkSlowThresholdBps = clampLong(safeLong(value.networkSlowThresholdBps, 1_000_000L), 100_000L, 20_000_000L);
        // The fast threshold is floored at the clamped slow threshold so the two never invert.
        // Example: slow 5000000 with fast 2000000 yields fast 5000000.
        out.networkFastThresholdBps = clampLong(
                safeLong(value.networkFastThresholdBps, 4_000_000L),
                out.networkSlowThresholdBps,
                30_000_000L
        );
        out.slowMaxVideoBitrate = clampInt(safeInt(value.slowMaxVideoBitrate, 800_000), 250_000, 20_000_000);
        out.mediumMaxVideoBitrate = clampInt(safeInt(value.mediumMaxVideoBitrate, 1_500_000), 250_000, 20_000_000);
        out.fastMaxVideoBitrate = clampInt(safeInt(value.fastMaxVideoBitrate, 3_000_000), 250_000, 20_000_000);

        // Defaults to 64 MiB and stays within 8 to 512 MiB.
        out.httpCacheBytes = clampLong(safeLong(value.httpCacheBytes, 64L * 1024L * 1024L), 8L * 1024L * 1024L, 512L * 1024L * 1024L);
        out.disableHttpCache = value.disableHttpCache != null ? value.disableHttpCache : Boolean.FALSE;
        out.ultraLowCacheMode = value.ultraLowCacheMode != null ? value.ultraLowCacheMode : Boolean.FALSE;
        // Unlike most flags in this section, disableAdjacentPrewarm defaults to TRUE when absent.
        out.disableAdjacentPrewarm = value.disableAdjacentPrewarm != null ? value.disableAdjacentPrewarm : Boolean.TRUE;

        out.connectTimeoutSec = clampInt(safeInt(value.connectTimeoutSec, 8), 3, 30);
        out.readTimeoutSec = clampInt(safeInt(value.readTimeoutSec, 25), 5, 60);
        // The weak* values stay null when absent instead of taking a default, so unset remains
        // distinguishable from set; only present values are clamped.
        out.weakLiveTargetBufferBytes = clampNullable(value.weakLiveTargetBufferBytes, 0, 64 * 1024 * 1024);
        out.weakNonLiveTargetBufferBytes = clampNullable(value.weakNonLiveTargetBufferBytes, 0, 64 * 1024 * 1024);
        out.weakRebufferOverlayDelayMs = clampNullable(value.weakRebufferOverlayDelayMs, 100, 5000);
        out.weakAdjacentPrewarmDelayMs = clampNullable(value.weakAdjacentPrewarmDelayMs, 0, 5000);
        out.weakFirstFrameWatchdogTimeoutMs = clampNullable(value.weakFirstFrameWatchdogTimeoutMs, 5000, 30000);
        // Also defaults to TRUE when absent.
        out.disableSoftwareFallbackWithoutDecoderError = value.disableSoftwareFallbackWithoutDecoderError != null
                ? value.disableSoftwareFallbackWithoutDecoderError
                : Boolean.TRUE;
        out.runtimeRefreshEnabled = value.runtimeRefreshEnabled != null ? value.runtimeRefreshEnabled : Boolean.FALSE;
        // Same bounds as the startup interval. Example: 0 becomes 120000, while an interval of
        // several days is cut to 86400000.
        out.runtimeRefreshIntervalMs = clampLong(safeLong(value.runtimeRefreshIntervalMs, DEFAULT_REFRESH_MS), MIN_REFRESH_MS, MAX_REFRESH_MS);
        return out;
    }

    /**
     * Returns null on null input, which sanitize treats as fatal at the top level but language
     * packs accept. Text fields are trimmed and blank ones become null. qrImageUrl and
     * telegramLink go through the template check, so placeholder tokens survive.
     */
    private static AppConfig.Paywall sanitizePaywall(AppConfig.Paywall value) {
        if (value == null) {
            return null;
        }

        AppConfig.Paywall out = new AppConfig.Paywall();
        out.logoUrl = sanitizeUrl(value.logoUrl, false);
        out.qrImageUrl = sanitizeTemplateUrl(value.qrImageUrl);
        out.telegramLink = sanitizeTemplateUrl(value.telegramLink);
        out.supportContact = trimToNull(value.supportContact);
        out.supportPhone = trimToNull(value.supportPhone);
        out.priceText = trimToNull(value.priceText);
        out.title = trimToNull(value.title);
        out.titleStopped = trimToNull(value.titleStopped);
        out.subtitle = trimToNull(value.subtitle);
        out.subtitleStopped = trimToNull(value.subtitleStopped);
        out.identifierLabel = trimToNull(value.identifierLabel);
        out.identifierText = trimToNull(value.identifierText);
        out.contactLabel = trimToNull(value.contactLabel);
        out.contactText = trimToNull(value.contactText);
        out.contactTextStopped = trimToNull(value.contactTextStopped);
        out.statePendingText = trimToNull(value.statePendingText);
        out.stateActiveText = trimToNull(value.stateActiveText);
        out.stateStoppedText = trimToNull(value.stateStoppedText);
        out.stateBotMissingText = trimToNull(value.stateBotMissingText);
        out.telegramButtonText = trimToNull(value.telegramButtonText);
        out.copyButtonText = trimToNull(value.copyButtonText);
        out.copyToastText = trimToNull(value.copyToastText);
        out.telegramOpenErrorText = trimToNull(value.telegramOpenErrorText);
        return out;
    }

    /**
     * A missing ads section still yields an object with ads disabled, no provider or base URL and
     * an empty placement map, so sanitize never rejects for lack of ads.
     */
    private static AppConfig.Ads sanitizeAds(AppConfig.Ads value) {
        if (value == null) {
            AppConfig.Ads off = new AppConfig.Ads();
            off.enabled = Boolean.FALSE;
            off.provider = null;
            off.baseUrl = null;
            // Both arguments are null, so the defaults come out null.
            off.defaults = sanitizeLimits(null, null);
            off.placements = new HashMap<String, AppConfig.Placement>();
            return off;
        }

        AppConfig.Ads out = new AppConfig.Ads();
        out.enabled = value.enabled != null ? value.enabled : Boolean.FALSE;
        out.provider = trimToNull(value.provider);
        // Unlike branding URLs, the ads base URL may use plain http.
        out.baseUrl = sanitizeUrl(value.baseUrl, true);
        // No fallback is given, so defaults is null when the source has none. Placements then get
        // null limits unless they carry their own.
        out.defaults = sanitizeLimits(value.defaults, null);

        // When the source map is null or empty, placements are left as the new Ads object has
        // them.
        if (value.placements == null || value.placements.isEmpty()) {
            return out;
        }

        // Keys are trimmed before insertion, so two source keys differing only by surrounding
        // spaces collapse to one, and whichever the iteration visits later wins. Blank keys and
        // null placements are dropped.
        Map<String, AppConfig.Placement> sanitized = new HashMap<String, AppConfig.Placement>(value.placements.size());
        for (Map.Entry<String, AppConfig.Placement> entry : value.placements.entrySet()) {
            if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
                continue;
            }
            // Passes the already sanitized defaults and base URL from out, so relative placement
            // URLs are checked against a validated base.
            AppConfig.Placement placement = sanitizePlacement(entry.getValue(), out.defaults, out.baseUrl);
            if (placement != null) {
                sanitized.put(entry.getKey().trim(), placement);
            }
        }
        out.placements = sanitized;
        return out;
    }

    /**
     * Returns null only for a null placement. Every other field is defaulted one by one, so a
     * placement with nothing valid still appears, disabled unless enabled was set.
     */
    private static AppConfig.Placement sanitizePlacement(AppConfig.Placement placement,
                                                        AppConfig.Limits adsDefaults,
                                                        String adsBaseUrl) {
        if (placement == null) {
            return null;
        }

        AppConfig.Placement out = new AppConfig.Placement();
        out.enabled = placement.enabled != null ? placement.enabled : Boolean.FALSE;
        out.url = sanitizePlacementUrl(placement.url, adsBaseUrl);
        out.html = trimToNull(placement.html);
        // The placement's own limits replace the ads defaults as a whole. Fields missing from the
        // chosen object take the fixed defaults in sanitizeLimits, not the ads default values.
        out.limits = sanitizeLimits(placement.limits, adsDefaults);
        out.ui = sanitizePlacementUi(placement.ui);
        out.targeting = sanitizeTargeting(placement.targeting);
        return out;
    }

    /**
     * Section values win over the fallbacks: channelsUrl over localChannelsUrl, and the section's
     * adminBackendUrl over the legacy top-level one. Returns null, and so fails sanitize, when
     * either URL ends up missing or invalid; a null section passes if both fallbacks are usable.
     */
    private static AppConfig.DataSources sanitizeDataSources(AppConfig.DataSources dataSources,
                                                             String legacyAdminUrl,
                                                             String localChannelsUrl) {
        AppConfig.DataSources out = new AppConfig.DataSources();
        String channelsUrl = firstNonEmpty(dataSources != null ? dataSources.channelsUrl : null, localChannelsUrl);
        // The channels URL may be http or https and must parse with a host.
        out.channelsUrl = sanitizeUrl(channelsUrl, true);

        String adminBackendUrl = firstNonEmpty(dataSources != null ? dataSources.adminBackendUrl : null, legacyAdminUrl);
        // The backend URL is only prefix-checked, so its rules are looser than sanitizeUrl's.
        out.adminBackendUrl = sanitizeBackendUrl(adminBackendUrl);
        if (out.channelsUrl == null || out.adminBackendUrl == null) {
            return null;
        }
        return out;
    }

    /**
     * A missing section is replaced by an empty one so every field takes its default; the result
     * is never null.
     */
    private static AppConfig.Startup sanitizeStartup(AppConfig.Startup value) {
        if (value == null) {
            value = new AppConfig.Startup();
        }

        AppConfig.Startup out = new AppConfig.Startup();
        // Remote config on cold start is required unless explicitly set to false.
        out.requireRemoteConfigOnColdStart = value.requireRemoteConfigOnColdStart == null
                ? Boolean.TRUE
                : value.requireRemoteConfigOnColdStart;
        out.runtimeRefreshEnabled = value.runtimeRefreshEnabled != null ? value.runtimeRefreshEnabled : Boolean.FALSE;
        out.runtimeRefreshIntervalMs = clampLong(
                safeLong(value.runtimeRefreshIntervalMs, DEFAULT_REFRESH_MS),
                MIN_REFRESH_MS,
                MAX_REFRESH_MS
        );
        return out;
    }

    private static AppConfig.Features sanitizeFeatures(AppConfig.Features value) {
        // Defaults are fetched from AppConfigDefaults on each call. For each flag a value set in
        // the source wins, then the default, then FALSE via pick.
        AppConfig.Features defaults = AppConfigDefaults.defaultFeatures();
        if (value == null) {
            value = new AppConfig.Features();
        }

        AppConfig.Features out = new AppConfig.Features();
        out.showSplashVideo = pick(value.showSplashVideo, defaults.showSplashVideo);
        out.showHeaderLogo = pick(value.showHeaderLogo, defaults.showHeaderLogo);
        out.showSearch = pick(value.showSearch, defaults.showSearch);
        out.showFavorites = pick(value.showFavorites, defaults.showFavorites);
        out.showAdminBanner = pick(value.showAdminBanner, defaults.showAdminBanner);
        out.showAds = pick(value.showAds, defaults.showAds);
        out.showPaywallQr = pick(value.showPaywallQr, defaults.showPaywallQr);
        out.showPaywallPostButton = pick(value.showPaywallPostButton, defaults.showPaywallPostButton);
        out.showPaywallTelegramButton = pick(value.showPaywallTelegramButton, defaults.showPaywallTelegramButton);
        out.showPaywallCopyButton = pick(value.showPaywallCopyButton, defaults.showPaywallCopyButton);
        out.showInstallationId = pick(value.showInstallationId, defaults.showInstallationId);
        out.forceLaunchBlocked = pick(value.forceLaunchBlocked, defaults.forceLaunchBlocked);
        out.forcePaywall = pick(value.forcePaywall, defaults.forcePaywall);
        return out;
    }

    private static AppConfig.AdminBanner sanitizeAdminBanner(AppConfig.AdminBanner value) {
        // A missing value takes the AppConfigDefaults figure, which is then clamped like any
        // supplied value.
        AppConfig.AdminBanner defaults = AppConfigDefaults.defaultAdminBanner();
        if (value == null) {
            value = new AppConfig.AdminBanner();
        }

        AppConfig.AdminBanner out = new AppConfig.AdminBanner();
        // Example: a speed of 500 becomes 300, and 5 becomes 20.
        out.scrollSpeedDpPerSec = clampLong(
                safeLong(value.scrollSpeedDpPerSec, defaults.scrollSpeedDpPerSec),
                20L,
                300L
        );
        out.scrollGapDp = clampInt(safeInt(value.scrollGapDp, defaults.scrollGapDp), 0, 240);
        // Stays between 1 second and 2 minutes.
        out.minScrollDurationMs = clampLong(
                safeLong(value.minScrollDurationMs, defaults.minScrollDurationMs),
                1000L,
                120000L
        );
        return out;
    }

    /**
     * Unlike the other always-present sections, this returns null, and so makes sanitize reject
     * the config, when no usable country-to-language entry or no non-empty language pack remains.
     */
    private static AppConfig.Localization sanitizeLocalization(AppConfig.Localization value) {
        AppConfig.Localization out = new AppConfig.Localization();
        out.defaultLanguage = trimToNull(value != null ? value.defaultLanguage : null);
        if (out.defaultLanguage == null) {
            // A blank or missing default language falls back to the fixed code "hy"; it is not
            // checked against the language pack keys.
            out.defaultLanguage = "hy";
        }
        // IP-based detection is on unless explicitly disabled.
        out.autoDetectByIp = value != null && value.autoDetectByIp != null ? value.autoDetectByIp : Boolean.TRUE;
        out.countryLanguageMap = sanitizeLanguageMap(value != null ? value.countryLanguageMap : null);
        out.languages = sanitizeLanguagePacks(value != null ? value.languages : null);
        if (out.countryLanguageMap == null || out.languages == null) {
            return null;
        }
        return out;
    }

    /**
     * Builds the element map in three layers whose order sets precedence. Seeded defaults come
     * first, then config elements replace seeds under the same trimmed key, then legacy elements
     * built from strings fill only keys still absent. The LinkedHashMap keeps seeded order, and
     * replacing a seeded key keeps its position.
     */
    private static AppConfig.UiConfig sanitizeUi(AppConfig.UiConfig value,
                                                 Map<String, String> strings) {
        AppConfig.UiConfig out = new AppConfig.UiConfig();
        out.elements = new LinkedHashMap<String, AppConfig.UiElementConfig>();
        AppConfigDefaults.seedUiDefaults(out.elements);

        if (value != null && value.elements != null) {
            for (Map.Entry<String, AppConfig.UiElementConfig> entry : value.elements.entrySet()) {
                if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
                    continue;
                }
                // A null element value is skipped, which leaves any seeded default in place.
                AppConfig.UiElementConfig sanitized = sanitizeUiElement(entry.getValue());
                if (sanitized != null) {
                    out.elements.put(entry.getKey().trim(), sanitized);
                }
            }
        }

        if (strings != null && !strings.isEmpty()) {
            // Legacy entries are inserted as returned, without sanitizeUiElement, and never
            // override an element from defaults or config.
            Map<String, AppConfig.UiElementConfig> legacy = AppConfigMigrator.buildLegacyUiElements(strings);
            if (legacy != null && !legacy.isEmpty()) {
                for (Map.Entry<String, AppConfig.UiElementConfig> entry : legacy.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    if (!out.elements.containsKey(entry.getKey())) {
                        out.elements.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        return out;
    }

    /**
     * Used for language packs. Unlike sanitizeUi it seeds no defaults and returns null when
     * nothing valid remains, which lets isLanguagePackEmpty treat the overrides as absent.
     */
    private static AppConfig.UiConfig sanitizeUiOverrides(AppConfig.UiConfig value) {
        if (value == null || value.elements == null || value.elements.isEmpty()) {
            return null;
        }

        AppConfig.UiConfig out = new AppConfig.UiConfig();
        out.elements = new LinkedHashMap<String, AppConfig.UiElementConfig>();
        for (Map.Entry<String, AppConfig.UiElementConfig> entry : value.elements.entrySet()) {
            if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
                continue;
            }
            AppConfig.UiElementConfig sanitized = sanitizeUiElement(entry.getValue());
            if (sanitized != null) {
                out.elements.put(entry.getKey().trim(), sanitized);
            }
        }
        if (out.elements.isEmpty()) {
            return null;
        }
        return out;
    }

    /**
     * Strings are trimmed to null, colours and the https-only image URL are validated, and numbers
     * are clamped. visible and enabled are copied unchanged, null included, and only margins may
     * be negative. Example: alpha 1.5 becomes 1.0 and textSizeSp 0.5 becomes 1.0.
     */
    private static AppConfig.UiElementConfig sanitizeUiElement(AppConfig.UiElementConfig value) {
        if (value == null) {
            return null;
        }

        AppConfig.UiElementConfig out = new AppConfig.UiElementConfig();
        out.text = trimToNull(value.text);
        out.textFormat = trimToNull(value.textFormat);
        out.hint = trimToNull(value.hint);
        out.imageUrl = sanitizeUrl(value.imageUrl, false);
        out.visible = value.visible;
        out.enabled = value.enabled;
        out.alpha = clampFloat(value.alpha, 0f, 1f);
        out.textColor = sanitizeColor(value.textColor);
        out.hintColor = sanitizeColor(value.hintColor);
        out.backgroundColor = sanitizeColor(value.backgroundColor);
        out.borderColor = sanitizeColor(value.borderColor);
        out.gradientStartColor = sanitizeColor(value.gradientStartColor);
        out.gradientEndColor = sanitizeColor(value.gradientEndColor);
        out.textSizeSp = clampFloat(value.textSizeSp, 1f, 96f);
        out.widthDp = clampNullable(value.widthDp, 0, 4096);
        out.heightDp = clampNullable(value.heightDp, 0, 4096);
        out.minWidthDp = clampNullable(value.minWidthDp, 0, 4096);
        out.minHeightDp = clampNullable(value.minHeightDp, 0, 4096);
        out.paddingStartDp = clampNullable(value.paddingStartDp, 0, 512);
        out.paddingTopDp = clampNullable(value.paddingTopDp, 0, 512);
        out.paddingEndDp = clampNullable(value.paddingEndDp, 0, 512);
        out.paddingBottomDp = clampNullable(value.paddingBottomDp, 0, 512);
        out.marginStartDp = clampNullable(value.marginStartDp, -512, 512);
        out.marginTopDp = clampNullable(value.marginTopDp, -512, 512);
        out.marginEndDp = clampNullable(value.marginEndDp, -512, 512);
        out.marginBottomDp = clampNullable(value.marginBottomDp, -512, 512);
        out.cornerRadiusDp = clampNullable(value.cornerRadiusDp, 0, 512);
        out.strokeWidthDp = clampNullable(value.strokeWidthDp, 0, 64);
        // Lower-cased and kept only if it matches one of the listed names, otherwise null.
        out.gravity = sanitizeGravity(value.gravity);
        return out;
    }

    /**
     * The fallback object is used only when value is null, with no per-field merge; with both null
     * the result is null.
     */
    private static AppConfig.Limits sanitizeLimits(AppConfig.Limits value, AppConfig.Limits fallback) {
        AppConfig.Limits base = value != null ? value : fallback;
        if (base == null) {
            return null;
        }

        AppConfig.Limits out = new AppConfig.Limits();
        // Defaults to 30 minutes between shows and allows at most 24 hours; the session interval
        // defaults to 10 minutes.
        out.minIntervalMs = clampLong(safeLong(base.minIntervalMs, 30L * 60L * 1000L), 0L, 24L * 60L * 60L * 1000L);
        out.sessionMinIntervalMs = clampLong(safeLong(base.sessionMinIntervalMs, 10L * 60L * 1000L), 0L, 24L * 60L * 60L * 1000L);
        out.maxShowsPerDay = clampInt(safeInt(base.maxShowsPerDay, 8), 0, 50);
        // Timeout is clamped before skipDelayMs, which uses it as its upper bound, so the skip
        // delay never exceeds the timeout. Example: timeout 2000 becomes 3000, and a skip delay of
        // 5000 is then cut to 3000.
        out.timeoutMs = clampLong(safeLong(base.timeoutMs, 12000L), 3000L, 60000L);
        out.skipDelayMs = clampLong(safeLong(base.skipDelayMs, 0L), 0L, out.timeoutMs);
        return out;
    }

    private static AppConfig.PlacementUi sanitizePlacementUi(AppConfig.PlacementUi value) {
        if (value == null) {
            return null;
        }

        AppConfig.PlacementUi out = new AppConfig.PlacementUi();
        // A missing or blank title takes a fixed default text; skip and continue texts stay null
        // when blank.
        out.title = firstNonEmpty(value.title, "Реклама");
        out.skipText = trimToNull(value.skipText);
        out.continueText = trimToNull(value.continueText);
        return out;
    }

    private static AppConfig.Targeting sanitizeTargeting(AppConfig.Targeting value) {
        if (value == null) {
            return null;
        }

        AppConfig.Targeting out = new AppConfig.Targeting();
        // Both targeting flags default to FALSE.
        out.tvOnly = value.tvOnly != null ? value.tvOnly : Boolean.FALSE;
        out.phoneAlso = value.phoneAlso != null ? value.phoneAlso : Boolean.FALSE;
        return out;
    }

    private static String sanitizeBackendUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return null;
    }

    private static String sanitizeTemplateUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }

        // Placeholders are substituted with sample values only to validate the resulting URL.
        String probe = value
                .replace("{installationId}", TEMPLATE_INSTALLATION_ID_SAMPLE)
                .replace("{telegramLink}", "https://example.com");
        // The probe must be an http or https URL with a host, or begin with "tg:". On success the
        // untouched template is returned, placeholders included, not the probe.
        if (sanitizeUrl(probe, true) != null || probe.startsWith("tg:")) {
            return value;
        }
        return null;
    }

    /**
     * Accepts https, and http only when allowHttp is true, with a non-blank host; the scheme check
     * ignores case. Returns the trimmed input, not a normalized form. URI.create throws
     * IllegalArgumentException on syntax errors, which the catch turns into null; a URI without a
     * parsed host, such as a scheme followed directly by text, also yields null.
     */
    private static String sanitizeUrl(String raw, boolean allowHttp) {
        if (raw == null) {
            return null;
        }

        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        try {
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return null;
            }
            boolean isHttps = "https".equalsIgnoreCase(scheme);
            boolean isHttp = "http".equalsIgnoreCase(scheme);
            if (!isHttps && !(allowHttp && isHttp)) {
                return null;
            }
            if (uri.getHost() == null || uri.getHost().trim().isEmpty()) {
                return null;
            }
            return trimmed;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Absolute http or https URLs are validated on their own. Relative ones need a valid ads base
     * URL and pass only if base plus path forms a valid URL, yet the stored value stays relative.
     */
    private static String sanitizePlacementUrl(String raw, String adsBaseUrl) {
        String value = trimToNull(raw);
        if (value == null) {
            return null;
        }

        if (looksLikeAbsoluteUrl(value)) {
            return sanitizeUrl(value, true);
        }

        String base = sanitizeUrl(adsBaseUrl, true);
        // Values starting with "//" are rejected outright, even with a valid base.
        if (base == null || value.startsWith("//")) {
            return null;
        }

        String joined = joinUrl(base, value);
        if (sanitizeUrl(joined, true) == null) {
            return null;
        }
        return value;
    }

    /**
     * Joins with one slash at the seam: "a/" with "/b" drops one slash, "a" with "b" adds one, and
     * a single existing slash is kept.
     */
    private static String joinUrl(String base, String relative) {
        boolean baseEnds = base.endsWith("/");
        boolean relStarts = relative.startsWith("/");

        if (baseEnds && relStarts) {
            return base + relative.substring(1);
        }
        if (!baseEnds && !relStarts) {
            return base + "/" + relative;
        }
        return base + relative;
    }

    /**
     * Returns the trimmed text when it is a well-formed hex colour; letter case is kept.
     */
    private static String sanitizeColor(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        String value = raw.trim();
        return isValidColor(value) ? value : null;
    }

    private static String sanitizeGravity(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.US);
        switch (normalized) {
            case "start":
            case "end":
            case "left":
            case "right":
            case "center":
            case "center_horizontal":
            case "center_vertical":
            case "top":
            case "bottom":
                return normalized;
            default:
                return null;
        }
    }

    /**
     * Converts a colour string to a packed ARGB int; raw must be non-null, and unreadable text
     * throws IllegalArgumentException, NumberFormatException included. Three-digit forms repeat
     * each digit, so "#1a2" gives 0xFF11AA22. Six digits get full alpha. Eight digits are read as
     * AARRGGBB, so "#80FF0000" gives the int with bits 0x80FF0000, a negative value.
     */
    public static int parseColorToArgb(String raw) {
        String value = raw.trim();
        if (!value.startsWith("#")) {
            throw new IllegalArgumentException("Color must start with #");
        }

        String hex = value.substring(1);
        if (hex.length() == 3) {
            int r = hex(hex.charAt(0));
            int g = hex(hex.charAt(1));
            int b = hex(hex.charAt(2));
            int rr = r | (r << 4);
            int gg = g | (g << 4);
            int bb = b | (b << 4);
            return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
        }

        if (hex.length() == 6) {
            long rgb = Long.parseLong(hex, 16);
            // The cast keeps the low 32 bits, then the OR sets alpha to 0xFF.
            return (int) rgb | 0xFF000000;
        }

        if (hex.length() == 8) {
            long argb = Long.parseLong(hex, 16);
            return (int) argb;
        }

        throw new IllegalArgumentException("Unsupported color " + raw);
    }

    /**
     * Requires '#' followed by exactly 3, 6 or 8 characters, each 0-9 or a-f in either case.
     */
    private static boolean isValidColor(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (!trimmed.startsWith("#")) {
            return false;
        }
        String hex = trimmed.substring(1);
        int len = hex.length();
        if (len != 3 && len != 6 && len != 8) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char ch = hex.charAt(i);
            boolean digit = ch >= '0' && ch <= '9';
            char lower = Character.toLowerCase(ch);
            boolean alpha = lower >= 'a' && lower <= 'f';
            if (!digit && !alpha) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps one hex character to 0-15 ignoring case, so 'B' gives 11; anything else throws.
     */
    private static int hex(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        char lower = Character.toLowerCase(ch);
        if (lower >= 'a' && lower <= 'f') {
            return 10 + (lower - 'a');
        }
        throw new IllegalArgumentException("Bad hex");
    }

    /**
     * Null or empty maps become null. Otherwise it returns a shallow copy that keeps the source
     * iteration order.
     */
    private static Map<String, String> copyMap(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        return new LinkedHashMap<String, String>(source);
    }

    /**
     * Keys are trimmed and lower-cased and values trimmed. Entries with a blank key or value are
     * dropped, and a later key that normalizes to an existing one replaces its value. Returns null
     * when nothing remains.
     */
    private static Map<String, String> sanitizeCountryLabels(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>(source.size());
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey().trim().toLowerCase(Locale.US);
            String value = trimToNull(entry.getValue());
            if (key.isEmpty() || value == null) {
                continue;
            }
            out.put(key, value);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Keys become upper-case and values lower-case, both trimmed, so " us " mapped to " EN " is
     * stored as US mapped to en. Entries with a null or blank side are dropped.
     */
    private static Map<String, String> sanitizeLanguageMap(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>(source.size());
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey().trim().toUpperCase(Locale.US);
            String value = entry.getValue().trim().toLowerCase(Locale.US);
            if (key.isEmpty() || value.isEmpty()) {
                continue;
            }
            out.put(key, value);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Each pack is rebuilt field by field under a trimmed, lower-cased key. Packs with nothing
     * left are skipped, and null comes back when no pack survives, which makes
     * sanitizeLocalization fail.
     */
    private static Map<String, AppConfig.LanguagePack> sanitizeLanguagePacks(Map<String, AppConfig.LanguagePack> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, AppConfig.LanguagePack> out = new LinkedHashMap<String, AppConfig.LanguagePack>(source.size());
        for (Map.Entry<String, AppConfig.LanguagePack> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey().trim().toLowerCase(Locale.US);
            if (key.isEmpty()) {
                continue;
            }
            AppConfig.LanguagePack value = new AppConfig.LanguagePack();
            value.label = trimToNull(entry.getValue().label);
            value.flag = trimToNull(entry.getValue().flag);
            value.strings = copyMap(entry.getValue().strings);
            value.ui = sanitizeUiOverrides(entry.getValue().ui);
            // The nested paywall is optional here: a null one just leaves this field null.
            value.paywall = sanitizePaywall(entry.getValue().paywall);
            value.countries = sanitizeCountryLabels(entry.getValue().countries);
            if (isLanguagePackEmpty(value)) {
                continue;
            }
            out.put(key, value);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * A pack counts as empty only when every rebuilt field is null or an empty map.
     */
    private static boolean isLanguagePackEmpty(AppConfig.LanguagePack value) {
        if (value == null) {
            return true;
        }
        return value.label == null
                && value.flag == null
                && (value.strings == null || value.strings.isEmpty())
                && (value.ui == null || value.ui.elements == null || value.ui.elements.isEmpty())
                && isPaywallEmpty(value.paywall)
                && (value.countries == null || value.countries.isEmpty());
    }

    /**
     * Lists the same fields sanitizePaywall fills, so a field added there counts toward a
     * non-empty pack only once it is also checked here.
     */
    private static boolean isPaywallEmpty(AppConfig.Paywall value) {
        if (value == null) {
            return true;
        }
        return value.logoUrl == null
                && value.qrImageUrl == null
                && value.telegramLink == null
                && value.supportContact == null
                && value.supportPhone == null
                && value.priceText == null
                && value.title == null
                && value.titleStopped == null
                && value.subtitle == null
                && value.subtitleStopped == null
                && value.identifierLabel == null
                && value.identifierText == null
                && value.contactLabel == null
                && value.contactText == null
                && value.contactTextStopped == null
                && value.statePendingText == null
                && value.stateActiveText == null
                && value.stateStoppedText == null
                && value.stateBotMissingText == null
                && value.telegramButtonText == null
                && value.copyButtonText == null
                && value.copyToastText == null
                && value.telegramOpenErrorText == null;
    }

    /**
     * Null and whitespace-only strings both become null; anything else comes back trimmed.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String out = value.trim();
        return out.isEmpty() ? null : out;
    }

    private static String safeString(String value) {
        return value != null ? value.trim() : "";
    }

    private static boolean looksLikeAbsoluteUrl(String value) {
        if (value == null) {
            return false;
        }
        int len = value.length();
        return (len >= 8 && value.regionMatches(true, 0, "https://", 0, 8))
                || (len >= 7 && value.regionMatches(true, 0, "http://", 0, 7));
    }

    /**
     * Three-step fallback: explicit value, then the default, then FALSE, so the result is never
     * null.
     */
    private static Boolean pick(Boolean value, Boolean fallback) {
        if (value != null) {
            return value;
        }
        if (fallback != null) {
            return fallback;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the trimmed first value if it has any non-blank text, else the trimmed second or
     * null. Example: ("  ", " x ") gives "x".
     */
    private static String firstNonEmpty(String first, String second) {
        if (trimToNull(first) != null) {
            return first.trim();
        }
        return trimToNull(second);
    }

    /**
     * Unboxes with a fallback for null; no range check happens here, so callers clamp afterwards.
     */
    private static int safeInt(Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    private static long safeLong(Long value, long fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Pulls value into [min, max]; if min exceeds max the result is min. Example: clampInt(7, 0,
     * 5) is 5.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps null as null so an unset float stays unset; present values are clamped and reboxed.
     */
    private static Float clampFloat(Float value, float min, float max) {
        if (value == null) {
            return null;
        }
        return Math.max(min, Math.min(max, value.floatValue()));
    }

    /**
     * Same null-preserving rule for Integer fields that have no default.
     */
    private static Integer clampNullable(Integer value, int min, int max) {
        if (value == null) {
            return null;
        }
        return clampInt(value.intValue(), min, max);
    }

    /**
     * Holds the accepted config with its revision and the caller's hash in final fields. The
     * package-private constructor limits creation to this package.
     */
    public static final class SanitizedResult {
        public final AppConfig config;
        public final long appliedRevision;
        public final String configHash;

        SanitizedResult(AppConfig config, long appliedRevision, String configHash) {
            this.config = config;
            this.appliedRevision = appliedRevision;
            this.configHash = configHash;
        }
    }
}
