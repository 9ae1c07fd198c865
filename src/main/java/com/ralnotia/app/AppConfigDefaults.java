/*
 * Supplies built-in fallback values for a schema-2 AppConfig: a Features object, an AdminBanner
 * object and a set of UI element texts and hints. The two factory methods build a new object on
 * each call, so a caller can change the result without affecting later defaults. seedUiDefaults
 * writes into a map the caller owns, through ensureElement, which reuses an existing element for a
 * key or inserts a new one.
 */
package com.ralnotia.app;

import java.util.Map;

final class AppConfigDefaults {
    /**
     * Used as the hint for both search inputs, channel_search_input and
     * player_channel_search_input.
     */
    private static final String DEFAULT_SEARCH_HINT = "Поиск канала";
    private static final String DEFAULT_TOAST_FAVORITE_ADDED = "★ Added to favorites";
    private static final String DEFAULT_TOAST_FAVORITE_REMOVED = "☆ Removed from favorites";
    private static final String DEFAULT_TRIAL_CHIP_FORMAT = "Անվճար մուտք {remaining}";
    private static final String DEFAULT_PLAYER_ERROR_TITLE = "Ալիքը հասանելի չէ";
    private static final String DEFAULT_PLAYER_ERROR_HINT = "OK՝ կրկնելու  •  Back՝ վերադառնալու";
    /**
     * Reused as the text of three keys: ad_title, ad.mainBanner.title and ad.playerBanner.title.
     */
    private static final String DEFAULT_AD_TITLE = "Реклама";
    private static final String DEFAULT_CONFIG_LOAD_FAILED_TITLE = "Config Load Failed";
    private static final String DEFAULT_CONFIG_LOAD_FAILED_MESSAGE = "Failed to load app configuration from GitHub.";
    private static final String DEFAULT_CHANNEL_CATALOG_UNAVAILABLE_TITLE = "Каталог каналов недоступен";
    private static final String DEFAULT_CHANNEL_CATALOG_UNAVAILABLE_MESSAGE = "Приложение не смогло загрузить список каналов из GitHub.";

    private AppConfigDefaults() {
    }

    /**
     * Returns a new instance with every show* flag true and both force* flags false.
     */
    static AppConfig.Features defaultFeatures() {
        AppConfig.Features features = new AppConfig.Features();
        features.showSplashVideo = true;
        features.showHeaderLogo = true;
        features.showSearch = true;
        features.showFavorites = true;
        features.showAdminBanner = true;
        features.showAds = true;
        features.showPaywallQr = true;
        features.showPaywallPostButton = true;
        features.showPaywallTelegramButton = true;
        features.showPaywallCopyButton = true;
        features.showInstallationId = true;
        features.forceLaunchBlocked = false;
        features.forcePaywall = false;
        return features;
    }

    /**
     * Returns a new instance with 90 dp per second, an 80 dp gap and a 12000 ms minimum duration.
     */
    static AppConfig.AdminBanner defaultAdminBanner() {
        AppConfig.AdminBanner adminBanner = new AppConfig.AdminBanner();
        adminBanner.scrollSpeedDpPerSec = 90L;
        adminBanner.scrollGapDp = 80;
        adminBanner.minScrollDurationMs = 12000L;
        return adminBanner;
    }

    /**
     * Unlike the migrator's putTextIfMissing, this overwrites any text or hint already present for
     * these keys. It does not touch the element's other fields. map must be non-null and must
     * accept put.
     */
    static void seedUiDefaults(Map<String, AppConfig.UiElementConfig> map) {
        putText(map, "dialog.configLoadFailed.title", DEFAULT_CONFIG_LOAD_FAILED_TITLE);
        putText(map, "dialog.configLoadFailed.message", DEFAULT_CONFIG_LOAD_FAILED_MESSAGE);
        putText(map, "dialog.button.retry", "Retry");
        putText(map, "dialog.button.exit", "Exit");
        putText(map, "dialog.channelCatalogUnavailable.title", DEFAULT_CHANNEL_CATALOG_UNAVAILABLE_TITLE);
        putText(map, "dialog.channelCatalogUnavailable.message", DEFAULT_CHANNEL_CATALOG_UNAVAILABLE_MESSAGE);
        putText(map, "toast.favoriteAdded", DEFAULT_TOAST_FAVORITE_ADDED);
        putText(map, "toast.favoriteRemoved", DEFAULT_TOAST_FAVORITE_REMOVED);
        putText(map, "toast.copyInstallationId", "ID-ն պատճենված է");
        putText(map, "chip.trialRemaining", DEFAULT_TRIAL_CHIP_FORMAT);
        putText(map, "error.playerUnavailable.title", DEFAULT_PLAYER_ERROR_TITLE);
        putText(map, "error.playerUnavailable.hint", DEFAULT_PLAYER_ERROR_HINT);
        putText(map, "paywall_post_button", "Открыть ссылку");
        putText(map, "ad_title", DEFAULT_AD_TITLE);
        putText(map, "ad.mainBanner.title", DEFAULT_AD_TITLE);
        putText(map, "ad.playerBanner.title", DEFAULT_AD_TITLE);
        putHint(map, "channel_search_input", DEFAULT_SEARCH_HINT);
        putHint(map, "player_channel_search_input", DEFAULT_SEARCH_HINT);
    }

    /**
     * Sets only text and leaves any other settings already on the element unchanged.
     */
    private static void putText(Map<String, AppConfig.UiElementConfig> map, String key, String value) {
        ensureElement(map, key).text = value;
    }

    private static void putHint(Map<String, AppConfig.UiElementConfig> map, String key, String value) {
        ensureElement(map, key).hint = value;
    }

    /**
     * Reuses the element stored under key, so earlier settings on it survive. A new element is
     * created and inserted only when get returns null.
     */
    private static AppConfig.UiElementConfig ensureElement(Map<String, AppConfig.UiElementConfig> map, String key) {
        AppConfig.UiElementConfig element = map.get(key);
        if (element == null) {
            element = new AppConfig.UiElementConfig();
            map.put(key, element);
        }
        return element;
    }
}
