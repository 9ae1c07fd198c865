package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable catalog published by ChannelRepository. Lists keep the order they were built from;
 * the maps are lookups over the same snapshots. catalogHash is the repository's fingerprint, and
 * 0 only for {@link #empty()}.
 */
public final class ChannelCatalogSnapshot {

    private static final ChannelCatalogSnapshot EMPTY = new ChannelCatalogSnapshot(
            0L, Collections.emptyList(), Collections.emptyList());

    public final long catalogHash;
    @NonNull
    public final List<CountrySnapshot> countries;
    @NonNull
    public final List<ChannelSnapshot> channels;
    /**
     * Keyed by the trimmed, lower-cased country code, as ChannelRepository.getChannelsByCountry
     * looks it up. Channels without a country code are in no list.
     */
    @NonNull
    public final Map<String, List<ChannelSnapshot>> channelsByCountry;
    /**
     * Keyed by channel id; channels without an id are absent.
     */
    @NonNull
    public final Map<String, ChannelSnapshot> channelsById;
    /**
     * Keyed by identity key (BrowseStableIds.channelIdentity, the same format as
     * ChannelRepository.identityKey), which is what favorites store. The first channel with a key
     * wins.
     */
    @NonNull
    public final Map<String, ChannelSnapshot> channelsByKey;
    @NonNull
    private final List<ChannelSnapshot> tvChannels;

    private ChannelCatalogSnapshot(long catalogHash,
                                   @NonNull List<CountrySnapshot> countries,
                                   @NonNull List<ChannelSnapshot> channels) {
        this.catalogHash = catalogHash;
        this.countries = Collections.unmodifiableList(countries);
        this.channels = Collections.unmodifiableList(channels);
        Map<String, List<ChannelSnapshot>> byCountry = new LinkedHashMap<>();
        Map<String, ChannelSnapshot> byId = new LinkedHashMap<>();
        Map<String, ChannelSnapshot> byKey = new LinkedHashMap<>();
        List<ChannelSnapshot> tv = new ArrayList<>();
        for (ChannelSnapshot channel : channels) {
            String countryCode = normalizeCountryCode(channel.countryCode);
            if (!countryCode.isEmpty()) {
                List<ChannelSnapshot> countryChannels = byCountry.get(countryCode);
                if (countryChannels == null) {
                    countryChannels = new ArrayList<>();
                    byCountry.put(countryCode, countryChannels);
                }
                countryChannels.add(channel);
            }
            String id = channel.id.trim();
            if (!id.isEmpty()) {
                byId.putIfAbsent(id, channel);
            }
            byKey.putIfAbsent(BrowseStableIds.channelIdentity(channel), channel);
            if ("TV".equalsIgnoreCase(channel.type.trim())) {
                tv.add(channel);
            }
        }
        for (Map.Entry<String, List<ChannelSnapshot>> entry : byCountry.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        this.channelsByCountry = Collections.unmodifiableMap(byCountry);
        this.channelsById = Collections.unmodifiableMap(byId);
        this.channelsByKey = Collections.unmodifiableMap(byKey);
        this.tvChannels = Collections.unmodifiableList(tv);
    }

    @NonNull
    public static ChannelCatalogSnapshot empty() {
        return EMPTY;
    }

    /**
     * Copies the repository's lists; later changes to them do not reach the snapshot. Null
     * entries are skipped.
     */
    @NonNull
    public static ChannelCatalogSnapshot fromLegacy(long fingerprint,
                                                    @Nullable List<ChannelRepository.Country> countries,
                                                    @Nullable List<ChannelRepository.Channel> channels) {
        List<CountrySnapshot> countrySnapshots = new ArrayList<>();
        if (countries != null) {
            for (ChannelRepository.Country country : countries) {
                if (country != null) {
                    countrySnapshots.add(new CountrySnapshot(country));
                }
            }
        }
        List<ChannelSnapshot> channelSnapshots = new ArrayList<>();
        if (channels != null) {
            for (ChannelRepository.Channel channel : channels) {
                if (channel != null) {
                    channelSnapshots.add(new ChannelSnapshot(channel));
                }
            }
        }
        return new ChannelCatalogSnapshot(fingerprint, countrySnapshots, channelSnapshots);
    }

    @Nullable
    public ChannelSnapshot findChannelByKey(@Nullable String key) {
        return key != null ? channelsByKey.get(key) : null;
    }

    /**
     * Channels whose type is "TV", ignoring case, in catalog order.
     */
    @NonNull
    public List<ChannelSnapshot> tvChannels() {
        return tvChannels;
    }

    /**
     * The code is trimmed and lower-cased first, so " AM" finds "am". An unknown code gives an
     * empty list.
     */
    @NonNull
    public List<ChannelSnapshot> channelsForCountry(@Nullable String countryCode) {
        List<ChannelSnapshot> result = channelsByCountry.get(normalizeCountryCode(countryCode));
        return result != null ? result : Collections.emptyList();
    }

    private static String normalizeCountryCode(@Nullable String value) {
        return value != null ? value.trim().toLowerCase(Locale.US) : "";
    }
}
