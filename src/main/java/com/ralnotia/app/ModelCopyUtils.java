/*
 * Gives callers copies of country, channel, config and analytics objects that they can change
 * without changing the source. Country and Channel are copied field by field and lists element by
 * element. AppConfig, its Ads and AnalyticsData are copied by a Gson round trip to JSON and back.
 * A null single object stays null, while a null list or map becomes an empty mutable collection.
 */
package com.ralnotia.app;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ModelCopyUtils {
    private static final Gson GSON = new Gson();

    private ModelCopyUtils() {
    }

    /**
     * Each field is assigned directly, so the copy is a new object whose field values are the same
     * references as the source's.
     */
    static ChannelRepository.Country copyCountry(ChannelRepository.Country source) {
        if (source == null) {
            return null;
        }
        ChannelRepository.Country copy = new ChannelRepository.Country();
        copy.code = source.code;
        copy.name = source.name;
        copy.flag = source.flag;
        return copy;
    }

    static ChannelRepository.Channel copyChannel(ChannelRepository.Channel source) {
        if (source == null) {
            return null;
        }
        ChannelRepository.Channel copy = new ChannelRepository.Channel();
        copy.id = source.id;
        copy.name = source.name;
        copy.stream = source.stream;
        copy.youtubeEmbed = source.youtubeEmbed;
        copy.countryCode = source.countryCode;
        copy.logo = source.logo;
        copy.type = source.type;
        return copy;
    }

    /**
     * The result keeps the source's order and size, and null elements stay null because
     * copyCountry returns null for them.
     */
    static List<ChannelRepository.Country> copyCountries(List<ChannelRepository.Country> source) {
        if (source == null) {
            return new ArrayList<>();
        }
        List<ChannelRepository.Country> result = new ArrayList<>(source.size());
        for (ChannelRepository.Country country : source) {
            result.add(copyCountry(country));
        }
        return result;
    }

    static List<ChannelRepository.Channel> copyChannels(List<ChannelRepository.Channel> source) {
        if (source == null) {
            return new ArrayList<>();
        }
        List<ChannelRepository.Channel> result = new ArrayList<>(source.size());
        for (ChannelRepository.Channel channel : source) {
            result.add(copyChannel(channel));
        }
        return result;
    }

    /**
     * The new HashMap holds its own entries, so later puts or removes on either map do not show up
     * in the other.
     */
    static Map<String, Integer> copyIntegerMap(Map<String, Integer> source) {
        if (source == null) {
            return new HashMap<>();
        }
        return new HashMap<>(source);
    }

    /**
     * Only what Gson serializes survives the round trip; fields Gson skips, such as transient
     * ones, come back with their default values.
     */
    static AppConfig deepCopyAppConfig(AppConfig source) {
        if (source == null) {
            return null;
        }
        return GSON.fromJson(GSON.toJson(source), AppConfig.class);
    }

    static AppConfig.Ads deepCopyAds(AppConfig.Ads source) {
        if (source == null) {
            return null;
        }
        return GSON.fromJson(GSON.toJson(source), AppConfig.Ads.class);
    }

    static AnalyticsData deepCopyAnalyticsData(AnalyticsData source) {
        if (source == null) {
            return null;
        }
        return GSON.fromJson(GSON.toJson(source), AnalyticsData.class);
    }
}
