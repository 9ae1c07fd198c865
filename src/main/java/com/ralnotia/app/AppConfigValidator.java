/*
 * Decides whether a parsed config may be used. The schema version must be exactly 2, all nine
 * top-level sections must be present, both data-source URLs must be non-empty, every required UI
 * key must map to an element, three ad placements must be well-formed, and localization must be
 * complete. Checks run in that order, stop at the first failure and return false instead of
 * throwing.
 */
package com.ralnotia.app;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Map;

final class AppConfigValidator {

    /**
     * Each key must map to a non-null element in ui.elements; a missing key and a key mapped to
     * null both fail.
     */
    private static final String[] REQUIRED_UI_KEYS = new String[]{
            "dialog.configLoadFailed.title",
            "dialog.configLoadFailed.message",
            "dialog.button.retry",
            "dialog.button.exit",
            "dialog.channelCatalogUnavailable.title",
            "dialog.channelCatalogUnavailable.message",
            "toast.favoriteAdded",
            "toast.favoriteRemoved",
            "error.playerUnavailable.title",
            "error.playerUnavailable.hint",
            "ad.mainBanner",
            "ad.mainBanner.title",
            "ad.mainBanner.webViewHost",
            "ad.playerBanner",
            "ad.playerBanner.title",
            "ad.playerBanner.webViewHost",
    };

    private AppConfigValidator() {
    }

    static boolean isConfigUsable(@Nullable AppConfig config) {
        // A null schemaVersion reads as 0, so it fails the same way a wrong version does.
        if (config == null || safeInt(config.schemaVersion) != 2) {
            return false;
        }
        if (config.player == null
                || config.paywall == null
                || config.ads == null
                || config.dataSources == null
                || config.startup == null
                || config.features == null
                || config.adminBanner == null
                || config.localization == null
                || config.ui == null) {
            return false;
        }
        if (TextUtils.isEmpty(config.dataSources.channelsUrl)
                || TextUtils.isEmpty(config.dataSources.adminBackendUrl)) {
            return false;
        }
        if (!hasRequiredUiElements(config.ui.elements)) {
            return false;
        }
        if (!hasValidAdContract(config.ads)) {
            return false;
        }
        return hasValidLocalization(config.localization);
    }

    private static boolean hasRequiredUiElements(@Nullable Map<String, AppConfig.UiElementConfig> elements) {
        if (elements == null || elements.isEmpty()) {
            return false;
        }
        for (String requiredKey : REQUIRED_UI_KEYS) {
            AppConfig.UiElementConfig element = elements.get(requiredKey);
            if (!elements.containsKey(requiredKey) || element == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasValidAdContract(@Nullable AppConfig.Ads ads) {
        // All three placement keys must exist even if a placement is disabled.
        if (ads == null
                || ads.placements == null
                || !ads.placements.containsKey("player_entry")
                || !ads.placements.containsKey("main_banner")
                || !ads.placements.containsKey("player_banner")) {
            return false;
        }
        // Only player_entry needs UI copy; the two banners are checked for content alone.
        return isPlacementUsable(ads.placements.get("player_entry"), true)
                && isPlacementUsable(ads.placements.get("main_banner"), false)
                && isPlacementUsable(ads.placements.get("player_banner"), false);
    }

    /**
     * A null enabled flag makes a placement unusable. A disabled placement passes whatever else it
     * holds, and an enabled one needs html or a url.
     */
    private static boolean isPlacementUsable(@Nullable AppConfig.Placement placement, boolean requireUiCopy) {
        if (placement == null || placement.enabled == null) {
            return false;
        }
        if (!Boolean.TRUE.equals(placement.enabled)) {
            return true;
        }
        if (TextUtils.isEmpty(placement.html) && TextUtils.isEmpty(placement.url)) {
            return false;
        }
        if (!requireUiCopy) {
            return true;
        }
        // Title must be non-empty, while skip and continue text only need to be non-null, so an
        // empty string passes.
        return placement.ui != null
                && !TextUtils.isEmpty(placement.ui.title)
                && placement.ui.skipText != null
                && placement.ui.continueText != null;
    }

    private static boolean hasValidLocalization(@Nullable AppConfig.Localization localization) {
        // Besides a default language and a non-empty country map, the languages map must contain
        // the keys "hy", "ru" and "en".
        return localization != null
                && !TextUtils.isEmpty(localization.defaultLanguage)
                && localization.languages != null
                && !localization.languages.isEmpty()
                && localization.countryLanguageMap != null
                && !localization.countryLanguageMap.isEmpty()
                && localization.languages.containsKey("hy")
                && localization.languages.containsKey("ru")
                && localization.languages.containsKey("en");
    }

    private static int safeInt(@Nullable Integer value) {
        // Null maps to 0, which is never a valid schema version.
        return value != null ? value : 0;
    }
}
