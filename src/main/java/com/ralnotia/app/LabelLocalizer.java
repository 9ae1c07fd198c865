/*
 * Maps short country and category codes to display names in Armenian, Russian or English.
 * resolveBuiltinCountryName() normalizes the code and language, then picks one of three switch
 * tables, each with the same keys. Unknown codes yield the caller's fallback, or an empty string
 * when there is none. getCountryName() delegates to AppLocalization.resolveCountryName with a null
 * first argument. formatCountryTitle() prefixes that name with a template.
 */
package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class LabelLocalizer {

    private LabelLocalizer() {
    }

    @NonNull
    public static String getCountryName(@Nullable String language, @Nullable String code) {
        return AppLocalization.resolveCountryName(null, language, code);
    }

    @NonNull
    static String resolveBuiltinCountryName(@Nullable String language,
                                            @Nullable String code,
                                            @Nullable String fallback) {
        // A null code skips all tables and returns the fallback, or "" when the fallback is also
        // null.
        if (code == null) {
            return fallback != null ? fallback : "";
        }
        // The code is trimmed and lowercased, so " US " matches "us".
        String normalized = code.trim().toLowerCase(Locale.US);
        // A null language means Armenian. Any unlisted language, such as "fr", also falls to the
        // Armenian table through the default case.
        String lang = language != null ? language.trim().toLowerCase(Locale.US) : "hy";
        switch (lang) {
            case "ru":
                return resolveRussian(normalized, fallback);
            case "en":
                return resolveEnglish(normalized, fallback);
            case "hy":
            default:
                return resolveArmenian(normalized, fallback);
        }
    }

    @NonNull
    public static String formatCountryTitle(@Nullable String template,
                                            @Nullable String language,
                                            @Nullable String code) {
        String name = getCountryName(language, code);
        // An empty or null template yields the bare name.
        if (template == null || template.isEmpty()) {
            return name;
        }
        final String nonBreakingSpace = "\u00A0";
        return template + nonBreakingSpace + name;
    }

    /**
     * Both "ru" and "russian" map to one name, as do "am" and "armenia". Category codes such as
     * "sport" share the same table as country codes.
     */
    private static String resolveArmenian(@NonNull String code, @Nullable String fallback) {
        switch (code) {
            case "us":
                return "ԱՄՆ";
            case "ru":
            case "russian":
                return "Ռուսաստան";
            case "ge":
                return "Վրաստան";
            case "am":
            case "armenia":
                return "Հայաստան";
            case "favorites":
                return "Ընտրված";
            case "sport":
                return "Սպորտ";
            case "nature":
                return "Բնություն";
            case "music":
                return "Երաժշտություն";
            case "cartoons":
                return "Մուլտեր";
            case "auto":
                return "Ավտո";
            default:
                return fallback != null ? fallback : "";
        }
    }

    /**
     * Has the same keys as the Armenian table, with Russian names.
     */
    private static String resolveRussian(@NonNull String code, @Nullable String fallback) {
        switch (code) {
            case "us":
                return "США";
            case "ru":
            case "russian":
                return "Россия";
            case "ge":
                return "Грузия";
            case "am":
            case "armenia":
                return "Армения";
            case "favorites":
                return "Избранное";
            case "sport":
                return "Спорт";
            case "nature":
                return "Природа";
            case "music":
                return "Музыка";
            case "cartoons":
                return "Мультфильмы";
            case "auto":
                return "Авто";
            default:
                return fallback != null ? fallback : "";
        }
    }

    /**
     * Has the same keys as the other two tables, with English names.
     */
    private static String resolveEnglish(@NonNull String code, @Nullable String fallback) {
        switch (code) {
            case "us":
                return "USA";
            case "ru":
            case "russian":
                return "Russia";
            case "ge":
                return "Georgia";
            case "am":
            case "armenia":
                return "Armenia";
            case "favorites":
                return "Favorites";
            case "sport":
                return "Sports";
            case "nature":
                return "Nature";
            case "music":
                return "Music";
            case "cartoons":
                return "Cartoons";
            case "auto":
                return "Auto";
            default:
                return fallback != null ? fallback : "";
        }
    }

}
