/*
 * Holds the app's configuration as a tree of public, mutable fields with no behaviour of its own.
 * Every field has a reference type (Integer, Long, Boolean, Float, String or Map), so an unset
 * field is null rather than zero or false, and readers can tell an absent value from an explicit
 * one. AppConfigMigrator builds a schema-2 instance from an older one: it reuses some legacy
 * sections and builds startup, features, adminBanner and ui from AppConfigDefaults plus the flat
 * strings map. Some nested types are reused: Paywall and UiConfig appear at the top level and
 * inside each LanguagePack, and Limits holds both the ad defaults and each placement's limits.
 */
package com.ralnotia.app;

import java.util.Map;

public class AppConfig {
    /**
     * migrateV1 always writes 2 here on the instance it builds, whatever the legacy value was.
     */
    public Integer schemaVersion;
    public Long revision;
    public Integer minAppVersionCode;
    /**
     * migrateV1 copies the legacy value both here and into dataSources.adminBackendUrl, so after
     * migration the two fields hold the same string.
     */
    public String adminBackendUrl;
    public Branding branding;
    /**
     * Flat text map keyed by legacy names such as splashTitle or retryButtonText.
     * mergeLegacyStrings copies the names it knows into ui.elements, and migration keeps this map
     * only when it is non-empty (otherwise null).
     */
    public Map<String, String> strings;
    public Theme theme;
    public Player player;
    public DataSources dataSources;
    public Localization localization;
    /**
     * migrateV1 never carries this over from the legacy instance. It builds a new one with
     * cold-start remote config required, runtime refresh off and a 300000 ms interval.
     */
    public Startup startup;
    public Features features;
    public AdminBanner adminBanner;
    /**
     * In a migrated config this always exists, with AppConfigDefaults entries followed by legacy
     * strings.
     */
    public UiConfig ui;
    public Paywall paywall;
    public Ads ads;

    public static final class Branding {
        public String headerLogoUrl;
        public String splashLogoUrl;
        public String playerLogoUrl;
    }

    public static final class Theme {
        public String surfaceStart;
        public String surfaceEnd;
        public String accent;
        public String accentDim;
        public String card;
        public String border;
        public String textPrimary;
        public String textSecondary;
    }

    public static final class Player {
        public Long initialBitrateEstimate;
        public Long networkFastThresholdBps;
        public Long networkSlowThresholdBps;
        public Integer initialMaxVideoBitrate;
        public Integer fastMaxVideoBitrate;
        public Integer slowMaxVideoBitrate;
        public Integer mediumMaxVideoBitrate;
        public Integer minBufferMs;
        public Integer maxBufferMs;
        public Integer bufferForPlaybackMs;
        public Integer bufferForPlaybackAfterRebufferMs;
        public Integer backBufferDurationMs;
        public Boolean ultraLowCacheMode;
        public Integer connectTimeoutSec;
        public Integer readTimeoutSec;
        public Boolean disableHttpCache;
        public Long httpCacheBytes;
        /**
         * Separate from Startup's fields with the same names. migrateV1 passes the legacy Player
         * object through by reference and sets only the Startup copies.
         */
        public Boolean runtimeRefreshEnabled;
        public Long runtimeRefreshIntervalMs;
        public Boolean disableAdjacentPrewarm;
        public Boolean disableSoftwareFallbackWithoutDecoderError;
        public Integer weakLiveTargetBufferBytes;
        public Integer weakNonLiveTargetBufferBytes;
        public Integer weakFirstFrameWatchdogTimeoutMs;
        public Integer weakRebufferOverlayDelayMs;
        public Integer weakAdjacentPrewarmDelayMs;
    }

    /**
     * The same type serves the top-level paywall and each LanguagePack's paywall. Several texts
     * come in pairs with a Stopped-suffixed variant, for example title/titleStopped and
     * subtitle/subtitleStopped.
     */
    public static final class Paywall {
        public String logoUrl;
        public String title;
        public String subtitle;
        public String subtitleStopped;
        public String priceText;
        public String contactLabel;
        public String identifierLabel;
        public String identifierText;
        public String contactText;
        public String contactTextStopped;
        public String copyButtonText;
        public String copyToastText;
        public String telegramLink;
        public String telegramButtonText;
        public String qrImageUrl;
        public String stateActiveText;
        public String statePendingText;
        public String stateStoppedText;
        public String stateBotMissingText;
        public String titleStopped;
        public String supportContact;
        public String supportPhone;
        public String telegramOpenErrorText;
    }

    /**
     * Filled by migrateV1 from its channelsUrl argument and the legacy top-level adminBackendUrl.
     * A legacy dataSources section is ignored.
     */
    public static final class DataSources {
        public String channelsUrl;
        public String adminBackendUrl;
    }

    public static final class Ads {
        public Boolean enabled;
        public String provider;
        public String baseUrl;
        /**
         * Per-placement settings keyed by placement name. Each entry may carry its own limits,
         * next to the shared defaults below.
         */
        public Map<String, Placement> placements;
        public Limits defaults;
    }

    /**
     * url and html are both optional strings, so either, both or neither may be set.
     */
    public static final class Placement {
        public Boolean enabled;
        public Targeting targeting;
        public Limits limits;
        public String url;
        public String html;
        public PlacementUi ui;
    }

    public static final class PlacementUi {
        public String title;
        public String skipText;
        public String continueText;
    }

    /**
     * The Ms-suffixed fields are durations in milliseconds. Every field is nullable, so a missing
     * limit stays null instead of becoming 0.
     */
    public static final class Limits {
        public Integer maxShowsPerDay;
        public Long minIntervalMs;
        public Long sessionMinIntervalMs;
        public Long skipDelayMs;
        public Long timeoutMs;
    }

    public static final class Targeting {
        public Boolean tvOnly;
        public Boolean phoneAlso;
    }

    public static final class Startup {
        public Boolean requireRemoteConfigOnColdStart;
        public Boolean runtimeRefreshEnabled;
        public Long runtimeRefreshIntervalMs;
    }

    /**
     * defaultFeatures turns every show* flag on and both force* flags off.
     */
    public static final class Features {
        public Boolean showSplashVideo;
        public Boolean showHeaderLogo;
        public Boolean showSearch;
        public Boolean showFavorites;
        public Boolean showAdminBanner;
        public Boolean showAds;
        public Boolean showPaywallQr;
        public Boolean showPaywallPostButton;
        public Boolean showPaywallTelegramButton;
        public Boolean showPaywallCopyButton;
        public Boolean showInstallationId;
        public Boolean forceLaunchBlocked;
        public Boolean forcePaywall;
    }

    /**
     * The defaults are 90 dp per second, an 80 dp gap and a 12000 ms minimum duration. migrateV1
     * always uses these values and ignores any legacy adminBanner.
     */
    public static final class AdminBanner {
        public Long scrollSpeedDpPerSec;
        public Integer scrollGapDp;
        public Long minScrollDurationMs;
    }

    /**
     * migrateV1 does not copy this section, so a migrated config has null localization.
     */
    public static final class Localization {
        public String defaultLanguage;
        public Boolean autoDetectByIp;
        public Map<String, String> countryLanguageMap;
        public Map<String, LanguagePack> languages;
    }

    public static final class LanguagePack {
        public String label;
        public String flag;
        public Map<String, String> strings;
        public Map<String, String> countries;
        public Paywall paywall;
        public UiConfig ui;
    }

    /**
     * Keys are element ids such as dialog.button.retry or channel_search_input. The seeding and
     * merge helpers create entries on demand and fill only text or hint.
     */
    public static final class UiConfig {
        public Map<String, UiElementConfig> elements;
    }

    /**
     * Per-element overrides in which null means "not set". The default and legacy helpers write
     * only text and hint, and they leave every other field null.
     */
    public static final class UiElementConfig {
        public Boolean enabled;
        public Boolean visible;
        public String text;
        public String textFormat;
        public String hint;
        public Integer widthDp;
        public Integer heightDp;
        public Integer minWidthDp;
        public Integer minHeightDp;
        public Integer marginTopDp;
        public Integer marginStartDp;
        public Integer marginEndDp;
        public Integer marginBottomDp;
        public Integer paddingStartDp;
        public Integer paddingTopDp;
        public Integer paddingEndDp;
        public Integer paddingBottomDp;
        public String textColor;
        public String hintColor;
        public String backgroundColor;
        public String borderColor;
        public Integer strokeWidthDp;
        public Integer cornerRadiusDp;
        public String gravity;
        public Float textSizeSp;
        public String gradientStartColor;
        public String gradientEndColor;
        public Float alpha;
        public String imageUrl;
    }
}
