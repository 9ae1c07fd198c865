package com.ralnotia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Holds the UI language, one of "hy", "ru" and "en". Precedence: the language the user picked,
 * then the language the config maps the detected country to (when localization.autoDetectByIp is
 * not off), then localization.defaultLanguage, then "hy".
 */
public final class AppLanguageManager {

    private static final String TAG = "RalnoTia.Language";
    private static final String PREFS_NAME = "ralnotia";
    private static final String SELECTED_LANGUAGE_KEY = "ralnotia.locale.selectedLanguage";
    private static final String DEFAULT_LANGUAGE = "hy";

    /**
     * Null until initialize or updateDetectedCountry has run.
     */
    private static volatile String currentLanguageCode;

    private AppLanguageManager() {
    }

    /**
     * Resolves the language from the saved choice, the detected country SubscriptionManager saved
     * last, and the config loaded so far (none yet at startup, so usually the default).
     */
    public static void initialize(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String detectedCountryCode = SubscriptionStateSnapshot.fromPreferences(prefs).detectedCountryCode;
        AppConfig config = AppConfigRepository.getInstance(appContext).getConfig();
        applyLanguage(resolveLanguage(prefs.getString(SELECTED_LANGUAGE_KEY, ""), detectedCountryCode, config));
    }

    @Nullable
    public static String getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    /**
     * Called with every device state from the backend. A language the user picked stays.
     */
    public static void updateDetectedCountry(@NonNull Context context,
                                             @Nullable String countryCode,
                                             @Nullable AppConfig config) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        applyLanguage(resolveLanguage(prefs.getString(SELECTED_LANGUAGE_KEY, ""), countryCode, config));
    }

    /**
     * The user's choice (the language buttons). It is saved and wins over detection. Codes other
     * than hy, ru and en are ignored.
     */
    public static void setCurrentLanguageCode(@NonNull Context context, @Nullable String languageCode) {
        String language = normalizeLanguage(languageCode);
        if (!isSupported(language)) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(SELECTED_LANGUAGE_KEY, language)
                .apply();
        applyLanguage(language);
    }

    @NonNull
    static String resolveLanguage(@Nullable String selectedLanguage,
                                  @Nullable String detectedCountryCode,
                                  @Nullable AppConfig config) {
        String selected = normalizeLanguage(selectedLanguage);
        if (isSupported(selected)) {
            return selected;
        }
        AppConfig.Localization localization = config != null ? config.localization : null;
        if (localization == null) {
            return DEFAULT_LANGUAGE;
        }
        // countryLanguageMap keys are upper-cased country codes (AppConfigSanitizer).
        String country = detectedCountryCode != null ? detectedCountryCode.trim().toUpperCase(Locale.US) : "";
        if (!Boolean.FALSE.equals(localization.autoDetectByIp)
                && !country.isEmpty()
                && localization.countryLanguageMap != null) {
            String mapped = normalizeLanguage(localization.countryLanguageMap.get(country));
            if (isSupported(mapped)) {
                return mapped;
            }
        }
        String configured = normalizeLanguage(localization.defaultLanguage);
        return isSupported(configured) ? configured : DEFAULT_LANGUAGE;
    }

    private static void applyLanguage(@NonNull String language) {
        if (!language.equals(currentLanguageCode)) {
            Log.i(TAG, "language=" + language);
        }
        currentLanguageCode = language;
    }

    @NonNull
    private static String normalizeLanguage(@Nullable String value) {
        return value != null ? value.trim().toLowerCase(Locale.US) : "";
    }

    private static boolean isSupported(@NonNull String language) {
        return "hy".equals(language) || "ru".equals(language) || "en".equals(language);
    }
}
