/*
 * Builds a catalog of five channels: TV channels carrying only an id, only a stream URL, only an
 * embed URL, or none of these, plus one radio channel. It checks that BrowseUiStateFactory turns
 * favourite keys of each kind back into TV channels in favourites order, skipping an unknown key
 * and the radio entry. It also checks that country lookup trims and case-folds the code.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelCatalogSnapshotTest {

    @Test
    public void favoriteKeysOfEveryKindFindTheirTvChannels() {
        // The fourth TV channel has no id, stream or embed, so its key comes from whatever
        // identityKey falls back on, and it must still resolve.
        List<ChannelRepository.Channel> channels = Arrays.asList(
                channel("a1", "One", "", "", "TV"),
                channel("", "Two", "http://streams/two.m3u8", "", "TV"),
                channel("", "Three", "", "https://embed/three", "TV"),
                channel("", "Four", "", "", "TV"),
                channel("r5", "Radio", "", "", "RADIO"));
        ChannelCatalogSnapshot catalog = ChannelCatalogSnapshot.fromLegacy(7L, Collections.emptyList(), channels);

        List<String> keys = new ArrayList<>();
        for (ChannelRepository.Channel channel : channels) {
            keys.add(ChannelRepository.identityKey(channel));
        }
        // An unknown key at index 1 must be skipped without shifting the channels that follow it.
        keys.add(1, "id:gone");
        List<ChannelSnapshot> favorites = BrowseUiStateFactory.INSTANCE.buildFavoriteChannels(
                catalog, new FavoritesSnapshot(keys, 0L, false));

        // Missing keys and non-TV channels drop out; the rest keep the favorites order.
        assertEquals(4, favorites.size());
        // Index i lines up with channels because the four TV channels come first and the radio
        // channel, last in the list, is dropped.
        for (int i = 0; i < favorites.size(); i++) {
            assertEquals(channels.get(i).name, favorites.get(i).name);
            assertEquals(ChannelRepository.identityKey(channels.get(i)), BrowseStableIds.channelIdentity(favorites.get(i)));
        }
        // " AM " finds all five channels, radio included, so lookup trims the code and ignores its
        // case; "ru" matches none.
        assertEquals(5, catalog.channelsForCountry(" AM ").size());
        assertEquals(0, catalog.channelsForCountry("ru").size());
    }

    private static ChannelRepository.Channel channel(String id, String name, String stream, String embed, String type) {
        ChannelRepository.Channel channel = new ChannelRepository.Channel();
        channel.id = id;
        channel.name = name;
        channel.stream = stream;
        channel.youtubeEmbed = embed;
        channel.countryCode = "am";
        channel.logo = "";
        channel.type = type;
        return channel;
    }
}
