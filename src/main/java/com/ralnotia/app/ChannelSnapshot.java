/*
 * Copies a repository channel field by field into final strings, and toLegacy builds a new mutable
 * Channel from those values; ChannelCatalogSnapshot creates these copies and indexes them by id,
 * country, identity and type.
 */
package com.ralnotia.app;

import androidx.annotation.NonNull;

/**
 * Immutable copy of a {@link ChannelRepository.Channel}. Null fields become "", so Kotlin callers
 * can use every field as a non-null String.
 */
public final class ChannelSnapshot {
    @NonNull
    public final String id;
    @NonNull
    public final String name;
    @NonNull
    public final String stream;
    @NonNull
    public final String youtubeEmbed;
    @NonNull
    public final String countryCode;
    @NonNull
    public final String logo;
    @NonNull
    public final String type;

    /**
     * Package-private, so snapshots are made only by code in this package, such as
     * ChannelCatalogSnapshot.fromLegacy.
     */
    ChannelSnapshot(@NonNull ChannelRepository.Channel channel) {
        this.id = channel.id != null ? channel.id : "";
        this.name = channel.name != null ? channel.name : "";
        this.stream = channel.stream != null ? channel.stream : "";
        this.youtubeEmbed = channel.youtubeEmbed != null ? channel.youtubeEmbed : "";
        this.countryCode = channel.countryCode != null ? channel.countryCode : "";
        this.logo = channel.logo != null ? channel.logo : "";
        // ChannelCatalogSnapshot trims this value and compares it to "TV", ignoring case, to pick
        // its TV channels.
        this.type = channel.type != null ? channel.type : "";
    }

    @NonNull
    public ChannelRepository.Channel toLegacy() {
        // The round trip does not restore null: a field that was null on the source comes back as
        // "" here.
        ChannelRepository.Channel channel = new ChannelRepository.Channel();
        channel.id = id;
        channel.name = name;
        channel.stream = stream;
        channel.youtubeEmbed = youtubeEmbed;
        channel.countryCode = countryCode;
        channel.logo = logo;
        channel.type = type;
        return channel;
    }
}
