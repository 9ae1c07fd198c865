/*
 * Copies the code, name and flag of a ChannelRepository.Country into final fields and turns each
 * null into empty text. toLegacy goes the other way and builds a new mutable Country from the
 * snapshot.
 */
package com.ralnotia.app;

import androidx.annotation.NonNull;

/**
 * Immutable copy of a {@link ChannelRepository.Country}. Null fields become "".
 */
public final class CountrySnapshot {
    @NonNull
    public final String code;
    @NonNull
    public final String name;
    @NonNull
    public final String flag;

    CountrySnapshot(@NonNull ChannelRepository.Country country) {
        this.code = country.code != null ? country.code : "";
        this.name = country.name != null ? country.name : "";
        this.flag = country.flag != null ? country.flag : "";
    }

    /**
     * Each call returns a fresh Country, so edits to the result never reach this snapshot.
     */
    @NonNull
    public ChannelRepository.Country toLegacy() {
        ChannelRepository.Country country = new ChannelRepository.Country();
        country.code = code;
        country.name = name;
        country.flag = flag;
        return country;
    }
}
