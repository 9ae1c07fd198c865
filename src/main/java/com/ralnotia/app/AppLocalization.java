package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Texts from the config's localization for one language: the language pack's entry first, then
 * the language-neutral config, then the built-in tables of LabelLocalizer.
 */
public final class AppLocalization {

    private static final Gson GSON = new Gson();

    private AppLocalization() {
    }

    /**
     * A null or blank language means the current UI language. An unknown code gives the code
     * itself.
     */
    @NonNull
    public static String resolveCountryName(@Nullable AppConfig config,
                                            @Nullable String language,
                                            @Nullable String code) {
        String lang = language != null && !language.trim().isEmpty()
                ? language
                : AppLanguageManager.getCurrentLanguageCode();
        String normalizedCode = code != null ? code.trim().toLowerCase(Locale.US) : "";
        AppConfig.LanguagePack pack = languagePack(config, lang);
        if (pack != null && pack.countries != null) {
            String name = pack.countries.get(normalizedCode);
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }
        return LabelLocalizer.resolveBuiltinCountryName(lang, code, code != null ? code.trim() : null);
    }

    /**
     * The element for key in the current language: fields set in the language pack override the
     * same fields of config.ui.elements[key]. Null when neither has the key.
     */
    @Nullable
    public static AppConfig.UiElementConfig resolveUiElement(@Nullable AppConfig config, @Nullable String key) {
        if (config == null || key == null) {
            return null;
        }
        AppConfig.UiElementConfig base = element(config.ui, key);
        AppConfig.LanguagePack pack = languagePack(config, AppLanguageManager.getCurrentLanguageCode());
        AppConfig.UiElementConfig localized = pack != null ? element(pack.ui, key) : null;
        if (localized == null || base == null) {
            return localized != null ? localized : base;
        }
        // Gson leaves null fields out, so only the fields the pack sets replace the base ones.
        JsonObject merged = GSON.toJsonTree(base).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : GSON.toJsonTree(localized).getAsJsonObject().entrySet()) {
            merged.add(field.getKey(), field.getValue());
        }
        return GSON.fromJson(merged, AppConfig.UiElementConfig.class);
    }

    @Nullable
    private static AppConfig.LanguagePack languagePack(@Nullable AppConfig config, @Nullable String language) {
        if (config == null || config.localization == null || config.localization.languages == null
                || language == null) {
            return null;
        }
        return config.localization.languages.get(language.trim().toLowerCase(Locale.US));
    }

    @Nullable
    private static AppConfig.UiElementConfig element(@Nullable AppConfig.UiConfig ui, @NonNull String key) {
        return ui != null && ui.elements != null ? ui.elements.get(key) : null;
    }
}
