/*
 * Plain JUnit tests of ChannelSearchHelper over an index of three TV channels. The query decides
 * the state: blank gives IDLE with every channel, a single character gives NEED_MORE_CHARS with
 * its matches, and longer queries give RESULTS or NO_RESULTS. Highlight ranges are checked as flat
 * start/end pairs of offsets into the displayed name.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChannelSearchHelperTest {

    /**
     * The double space in the first name checks that matching and highlight offsets work on the
     * name as displayed, extra spaces included.
     */
    private final ChannelSearchIndex index = new ChannelSearchIndexCache().getOrBuild(
            ChannelCatalogSnapshot.fromLegacy(1L, Collections.emptyList(), Arrays.asList(
                    channel("1", "Ar  TV News"), channel("2", "Shant"), channel("3", "Kentron"))).tvChannels());

    @Test
    public void queryLengthAndMatchesDecideTheState() {
        assertSearch("  ", ChannelSearchHelper.State.IDLE, "Ar  TV News", "Shant", "Kentron");
        // One character already filters the list to Kentron, yet the state still asks for more
        // characters.
        assertSearch("K", ChannelSearchHelper.State.NEED_MORE_CHARS, "Kentron");
        assertSearch("sh", ChannelSearchHelper.State.RESULTS, "Shant");
        assertSearch("AR tv", ChannelSearchHelper.State.RESULTS, "Ar  TV News");
        // A query with the spaces left out still matches, so letters can run across the gaps
        // between words of the name.
        assertSearch("artvn", ChannelSearchHelper.State.RESULTS, "Ar  TV News");
        assertSearch("xyz", ChannelSearchHelper.State.NO_RESULTS);
    }

    @Test
    public void highlightRangesPointIntoTheDisplayedName() {
        assertRanges("Ar  TV News", "tv", 4, 6);
        // "ar tv" gives one range from 0 to 6 that spans both words and the double space between
        // them.
        assertRanges("Ar  TV News", "ar tv", 0, 6);
        assertRanges("Ar  TV News", "artv", 0, 6);
        // Each occurrence gets its own range with an exclusive end: "n" sits at offsets 2 and 6 of
        // Kentron, giving 2 to 3 and 6 to 7.
        assertRanges("Kentron", "n", 2, 3, 6, 7);
        assertTrue(ChannelSearchHelper.findHighlightRanges("Shant", "xyz").isEmpty());
    }

    private void assertSearch(String query, ChannelSearchHelper.State state, String... names) {
        ChannelSearchHelper.Result result = ChannelSearchHelper.filterIndexed(index, query);
        List<String> found = new ArrayList<>();
        for (ChannelSearchEntry entry : result.entries) {
            found.add(entry.getDisplayName());
        }
        // The query is used as the assertion message, so a failing case names itself.
        assertEquals(query, state, result.state);
        assertEquals(query, Arrays.asList(names), found);
    }

    private static void assertRanges(String name, String query, int... bounds) {
        List<ChannelSearchHelper.HighlightRange> ranges = ChannelSearchHelper.findHighlightRanges(name, query);
        List<Integer> actual = new ArrayList<>();
        for (ChannelSearchHelper.HighlightRange range : ranges) {
            actual.add(range.start);
            actual.add(range.end);
        }
        List<Integer> expected = new ArrayList<>();
        for (int bound : bounds) {
            expected.add(bound);
        }
        // Ranges are compared as a flat list of start and end values, so both the order of ranges
        // and their count must match.
        assertEquals(name + " / " + query, expected, actual);
    }

    private static ChannelRepository.Channel channel(String id, String name) {
        ChannelRepository.Channel channel = new ChannelRepository.Channel();
        channel.id = id;
        channel.name = name;
        channel.countryCode = "am";
        channel.type = "TV";
        return channel;
    }
}
