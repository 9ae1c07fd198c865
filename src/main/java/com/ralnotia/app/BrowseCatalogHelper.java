/*
 * Static helpers that turn repository data into browse screen content: the category list with an
 * optional favorites row on top, TV channel counts per category, the channel list for the chosen
 * category or active search, and positions within those lists. Only channels of type "TV", in any
 * case, are counted, keyed or searched. Country codes are trimmed and lowercased for counting, but
 * findCountryIndex matches them exactly.
 */
package com.ralnotia.app;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ручные помощники для обработки данных категорий/каналов.
 */
public final class BrowseCatalogHelper {

    private static final String TAG = "RalnoTia.BrowseCatalog";
    private static final String FAVORITES_CODE = "favorites";

    private BrowseCatalogHelper() {
    }

    /**
     * When enabled, the favorites row comes first with code "favorites" and a star flag, followed
     * by the source countries in order; a null or empty source gives only that row or an empty
     * list.
     */
    public static List<ChannelRepository.Country> buildBrowseCountries(
            List<ChannelRepository.Country> source,
            boolean favoritesEnabled,
            String favoriteLabel) {

        List<ChannelRepository.Country> result = new ArrayList<>();

        if (favoritesEnabled) {
            ChannelRepository.Country favoritesRow = new ChannelRepository.Country();
            favoritesRow.code = FAVORITES_CODE;
            favoritesRow.flag = "\u2605";
            favoritesRow.name = favoriteLabel;
            result.add(favoritesRow);
        }

        if (source != null && !source.isEmpty()) {
            result.addAll(source);
        }

        return result;
    }

    /**
     * Identity keys of TV channels only; the empty set returned for no input is immutable.
     */
    public static Set<String> buildValidTvChannelKeys(List<ChannelRepository.Channel> allSnapshot) {
        if (allSnapshot == null || allSnapshot.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> out = new HashSet<>();
        for (ChannelRepository.Channel ch : allSnapshot) {
            if (!isTV(ch)) {
                continue;
            }
            out.add(ChannelRepository.identityKey(ch));
        }
        return out;
    }

    /**
     * Each category with a non-blank code starts at 0, and each TV channel adds one to the
     * category whose trimmed, lowercased code matches. When codes normalize alike, the first one
     * listed gets the counts: with "UA" then "ua", a channel coded " Ua" counts toward "UA" and
     * "ua" stays 0. The favorites entry is then overwritten with favoriteCount, clamped to at
     * least 0.
     */
    public static Map<String, Integer> buildChannelCounts(
            List<ChannelRepository.Country> browseCountries,
            List<ChannelRepository.Channel> allSnapshot,
            int favoriteCount) {

        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> normalizedToRawCodes = new HashMap<>();
        if (browseCountries != null) {
            for (ChannelRepository.Country country : browseCountries) {
                if (country == null) {
                    continue;
                }
                String rawCode = safeTrim(country.code);
                String normalized = normalizeCountryCode(rawCode);
                if (normalized.isEmpty()) {
                    continue;
                }
                counts.put(rawCode, 0);
                normalizedToRawCodes.putIfAbsent(normalized, rawCode);
            }
        }

        int skippedMissingCode = 0;
        int skippedUnknownCode = 0;
        // With no categories there is nothing to count into, so channels are not scanned and no
        // skips are logged.
        if (!counts.isEmpty() && allSnapshot != null && !allSnapshot.isEmpty()) {
            for (ChannelRepository.Channel channel : allSnapshot) {
                if (!isTV(channel)) {
                    continue;
                }
                String rawCode = channel.countryCode;
                String normalized = normalizeCountryCode(rawCode);
                if (normalized.isEmpty()) {
                    skippedMissingCode++;
                    continue;
                }
                String mappedCode = normalizedToRawCodes.get(normalized);
                if (mappedCode == null) {
                    skippedUnknownCode++;
                    continue;
                }
                counts.merge(mappedCode, 1, Integer::sum);
            }
        }

        if (counts.containsKey(FAVORITES_CODE)) {
            counts.put(FAVORITES_CODE, Math.max(0, favoriteCount));
        }

        if (skippedMissingCode > 0 || skippedUnknownCode > 0) {
            Log.w(TAG, "buildChannelCounts: skipped TV channels"
                    + " (missing countryCode=" + skippedMissingCode
                    + ", unknown countryCode=" + skippedUnknownCode + ")");
        }

        return counts;
    }

    /**
     * Keeps the order of the stored favorite keys and drops keys the repository no longer
     * resolves.
     */
    public static List<ChannelRepository.Channel> resolveFavoriteChannels(
            FavoritesManager favoritesManager,
            ChannelRepository channelRepository) {
        if (favoritesManager == null || channelRepository == null) {
            return Collections.emptyList();
        }
        List<String> favoriteKeys = favoritesManager.getFavoriteKeys();
        if (favoriteKeys == null || favoriteKeys.isEmpty()) {
            return Collections.emptyList();
        }

        List<ChannelRepository.Channel> favoriteChannels = new ArrayList<>();
        for (String favoriteKey : favoriteKeys) {
            ChannelRepository.Channel channel = channelRepository.getChannelByKey(favoriteKey);
            if (channel != null) {
                favoriteChannels.add(channel);
            }
        }
        return favoriteChannels;
    }

    /**
     * The favorites code returns a copy of the given list; any other non-empty code goes to the
     * repository.
     */
    public static List<ChannelRepository.Channel> resolveChannelsForCountry(
            ChannelRepository channelRepository,
            String countryCode,
            List<ChannelRepository.Channel> favoritesChannels) {
        if (isFavoritesCode(countryCode)) {
            return favoritesChannels != null
                    ? new ArrayList<>(favoritesChannels)
                    : Collections.emptyList();
        }
        if (channelRepository == null || TextUtils.isEmpty(countryCode)) {
            return Collections.emptyList();
        }
        return channelRepository.getChannelsByCountry(countryCode);
    }

    /**
     * Matches " Favorites " too, because the code is trimmed and compared ignoring case.
     */
    public static boolean isFavoritesCode(String code) {
        return FAVORITES_CODE.equalsIgnoreCase(safeTrim(code));
    }

    /**
     * Without an effective query the country list is returned unfiltered; with one, only TV
     * channels from the search snapshot are kept, in order.
     */
    public static List<ChannelRepository.Channel> getActiveSearchSource(
            List<ChannelRepository.Channel> countryChannels,
            String appliedQuery,
            List<ChannelRepository.Channel> searchSnapshot) {
        if (!isGlobalSearchActive(appliedQuery)) {
            return countryChannels != null ? countryChannels : Collections.emptyList();
        }
        if (searchSnapshot == null || searchSnapshot.isEmpty()) {
            return Collections.emptyList();
        }
        List<ChannelRepository.Channel> filtered = new ArrayList<>();
        for (ChannelRepository.Channel channel : searchSnapshot) {
            if (isTV(channel)) {
                filtered.add(channel);
            }
        }
        return filtered;
    }

    public static boolean isGlobalSearchActive(String appliedQuery) {
        return !TextUtils.isEmpty(ChannelSearchHelper.normalizeQuery(appliedQuery));
    }

    /**
     * Returns null for an index out of range or a null list.
     */
    public static String getSelectedChannelKey(List<ChannelRepository.Channel> source, int index) {
        if (source == null || index < 0 || index >= source.size()) {
            return null;
        }
        return ChannelRepository.identityKey(source.get(index));
    }

    /**
     * Matches the raw id field, while indexOfChannelByKey matches the identity key; both return
     * the first hit or -1.
     */
    public static int indexOfChannelById(List<ChannelRepository.Channel> source, String channelId) {
        if (source == null || TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int i = 0; i < source.size(); i++) {
            ChannelRepository.Channel channel = source.get(i);
            if (channel != null && channelId.equals(channel.id)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfChannelByKey(List<ChannelRepository.Channel> source, String channelKey) {
        if (source == null || TextUtils.isEmpty(channelKey)) {
            return -1;
        }
        for (int i = 0; i < source.size(); i++) {
            ChannelRepository.Channel channel = source.get(i);
            if (channel != null && channelKey.equals(ChannelRepository.identityKey(channel))) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfChannel(List<ChannelRepository.Channel> source, ChannelRepository.Channel channel) {
        if (channel == null) {
            return -1;
        }
        return indexOfChannelByKey(source, ChannelRepository.identityKey(channel));
    }

    /**
     * Compares the stored code exactly and case-sensitively, unlike buildChannelCounts.
     */
    public static int findCountryIndex(List<ChannelRepository.Country> source, String countryCode) {
        if (source == null || TextUtils.isEmpty(countryCode)) {
            return -1;
        }
        for (int i = 0; i < source.size(); i++) {
            ChannelRepository.Country country = source.get(i);
            if (country != null && TextUtils.equals(countryCode, country.code)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isTV(ChannelRepository.Channel channel) {
        return channel != null && "TV".equalsIgnoreCase(channel.type);
    }

    /**
     * Locale.US keeps lowercasing independent of the device language; null becomes empty.
     */
    private static String normalizeCountryCode(String code) {
        return safeTrim(code).toLowerCase(Locale.US);
    }

    private static String safeTrim(@Nullable String value) {
        return value != null ? value.trim() : "";
    }
}
