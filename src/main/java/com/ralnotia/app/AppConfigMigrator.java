/*
 * Converts a legacy AppConfig into a schema-2 one and turns the legacy flat strings map into UI
 * element texts. migrateV1 assigns the legacy branding, theme, player, paywall and ads objects by
 * reference, copies strings into a new map, and builds fresh dataSources, startup, features,
 * adminBanner and ui sections. UI texts come from two steps in a fixed order:
 * AppConfigDefaults.seedUiDefaults first, then mergeLegacyStrings, which fills only elements whose
 * text is null or blank. buildLegacyUiElements runs the same merge on an empty map for callers
 * that need only the legacy texts.
 */
package com.ralnotia.app;

import java.util.LinkedHashMap;
import java.util.Map;

final class AppConfigMigrator {
    /**
     * 300000 ms, which is five minutes, used as the runtime refresh interval for migrated configs.
     */
    private static final long DEFAULT_REFRESH_MS = 300_000L;

    private AppConfigMigrator() {
    }

    /**
     * legacy must be non-null because it is dereferenced directly. channelsUrl is stored as given,
     * even when it is null. Legacy localization, features, startup, adminBanner, dataSources and
     * ui are not read.
     */
    static AppConfig migrateV1(AppConfig legacy, String channelsUrl) {
        AppConfig migrated = new AppConfig();
        migrated.schemaVersion = 2;
        migrated.revision = legacy.revision;
        migrated.minAppVersionCode = legacy.minAppVersionCode;
        migrated.branding = legacy.branding;
        // copyMap returns null for an empty map, and mergeLegacyStrings then adds nothing.
        migrated.strings = copyMap(legacy.strings);
        migrated.theme = legacy.theme;
        migrated.player = legacy.player;
        migrated.paywall = legacy.paywall;
        migrated.ads = legacy.ads;
        migrated.adminBackendUrl = legacy.adminBackendUrl;
        migrated.dataSources = new AppConfig.DataSources();
        migrated.dataSources.channelsUrl = channelsUrl;
        migrated.dataSources.adminBackendUrl = legacy.adminBackendUrl;
        migrated.startup = new AppConfig.Startup();
        migrated.startup.requireRemoteConfigOnColdStart = true;
        migrated.startup.runtimeRefreshEnabled = false;
        migrated.startup.runtimeRefreshIntervalMs = DEFAULT_REFRESH_MS;
        migrated.features = AppConfigDefaults.defaultFeatures();
        migrated.adminBanner = AppConfigDefaults.defaultAdminBanner();
        migrated.ui = new AppConfig.UiConfig();
        migrated.ui.elements = new LinkedHashMap<>();
        // Seeded keys already carry non-blank text, and the merge below fills only blank text, so
        // those keys keep the seeded values. For example, a legacy retryButtonText does not
        // replace the seeded "Retry".
        AppConfigDefaults.seedUiDefaults(migrated.ui.elements);
        mergeLegacyStrings(migrated.ui.elements, migrated.strings);
        return migrated;
    }

    /**
     * Returns null instead of an empty map when strings is null or empty, or when none of the
     * known legacy names has a non-null value. For example, {"foo":"x"} yields null.
     */
    static Map<String, AppConfig.UiElementConfig> buildLegacyUiElements(Map<String, String> strings) {
        if (strings == null || strings.isEmpty()) {
            return null;
        }
        Map<String, AppConfig.UiElementConfig> elements = new LinkedHashMap<>();
        mergeLegacyStrings(elements, strings);
        return elements.isEmpty() ? null : elements;
    }

    /**
     * Each legacy name fills one element key, except playerCountriesTitle and playerCountriesHint,
     * which each fill two. Names missing from strings or mapped to null are skipped. An element
     * that already has non-blank text keeps it.
     */
    static void mergeLegacyStrings(Map<String, AppConfig.UiElementConfig> map, Map<String, String> strings) {
        if (map == null || strings == null || strings.isEmpty()) {
            return;
        }
        putTextIfMissing(map, "splash_brand", strings.get("splashBrand"));
        putTextIfMissing(map, "splash_title", strings.get("splashTitle"));
        putTextIfMissing(map, "splash_subtitle", strings.get("splashSubtitle"));
        putTextIfMissing(map, "splash_channels_count", strings.get("splashChannelsCount"));
        putTextIfMissing(map, "loading_text", strings.get("loadingChannels"));
        putTextIfMissing(map, "browse_categories_title", strings.get("playerCountriesTitle"));
        putTextIfMissing(map, "categories_hint", strings.get("playerCountriesHint"));
        putTextIfMissing(map, "channels_title", strings.get("channelsTitleEmpty"));
        putTextIfMissing(map, "channels_subtitle", strings.get("channelsSubtitleEmpty"));
        putTextIfMissing(map, "channel_empty", strings.get("channelsEmptyText"));
        putTextIfMissing(map, "player_country_overlay_title", strings.get("playerCountriesTitle"));
        putTextIfMissing(map, "player_country_overlay_hint", strings.get("playerCountriesHint"));
        putTextIfMissing(map, "player_channel_overlay_title", strings.get("playerChannelsTitle"));
        putTextIfMissing(map, "player_channel_overlay_hint", strings.get("playerChannelsHint"));
        putTextIfMissing(map, "dialog.backendUnavailable.title", strings.get("backendUnavailableTitle"));
        putTextIfMissing(map, "dialog.backendUnavailable.messageFormat", strings.get("backendUnavailableMessageFormat"));
        putTextIfMissing(map, "dialog.launchBlocked.title", strings.get("launchStoppedTitle"));
        putTextIfMissing(map, "dialog.launchBlocked.messageFormat", strings.get("launchBlockedMessageFormat"));
        putTextIfMissing(map, "dialog.launchBlocked.telegramButton", strings.get("launchBlockedTelegramButtonText"));
        putTextIfMissing(map, "dialog.button.retry", strings.get("retryButtonText"));
        putTextIfMissing(map, "dialog.button.exit", strings.get("exitButtonText"));
        putTextIfMissing(map, "favorites.title", strings.get("favoritesTitle"));
        putTextIfMissing(map, "favorites.hint", strings.get("favoritesHintRightArrow"));
        putTextIfMissing(map, "favorites.emptyHint", strings.get("favoritesEmptyHint"));
        putTextIfMissing(map, "favorites.dialog.addTitle", strings.get("favoritesDialogAddTitle"));
        putTextIfMissing(map, "favorites.dialog.removeTitle", strings.get("favoritesDialogRemoveTitle"));
        putTextIfMissing(map, "favorites.dialog.yes", strings.get("favoritesDialogYes"));
        putTextIfMissing(map, "favorites.dialog.no", strings.get("favoritesDialogNo"));
    }

    /**
     * Nothing is created when value is null. A non-null value is stored even if it is blank, while
     * existing text that is only whitespace counts as missing and is replaced.
     */
    private static void putTextIfMissing(Map<String, AppConfig.UiElementConfig> map, String key, String value) {
        if (value == null) {
            return;
        }
        AppConfig.UiElementConfig element = map.get(key);
        if (element == null) {
            element = new AppConfig.UiElementConfig();
            map.put(key, element);
        }
        if (element.text == null || element.text.trim().isEmpty()) {
            element.text = value;
        }
    }

    /**
     * Returns a new LinkedHashMap that keeps the source's insertion order. Both null and empty
     * input give null.
     */
    private static Map<String, String> copyMap(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        return new LinkedHashMap<>(source);
    }
}
