package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Channel search over a {@link ChannelSearchIndex}. A name matches when its normalized form
 * contains the normalized query, or its compact form (no spaces) contains the query without
 * spaces, so "artv" finds "Ar TV".
 */
public final class ChannelSearchHelper {

    /**
     * Queries shorter than this still filter the index they are given (the view models pass the
     * selected country's index), but report NEED_MORE_CHARS.
     */
    static final int MIN_QUERY_LENGTH = 2;

    public enum State {
        IDLE,
        NEED_MORE_CHARS,
        NO_RESULTS,
        RESULTS
    }

    public static final class Result {
        @NonNull
        public final List<ChannelSearchEntry> entries;
        /**
         * The query the entries were filtered with; "" when nothing was filtered.
         */
        @NonNull
        public final String normalizedQuery;
        @NonNull
        public final State state;

        Result(@NonNull List<ChannelSearchEntry> entries, @NonNull String normalizedQuery, @NonNull State state) {
            this.entries = entries;
            this.normalizedQuery = normalizedQuery;
            this.state = state;
        }
    }

    /**
     * A half-open range [start, end) of characters in the displayed name.
     */
    public static final class HighlightRange {
        public final int start;
        public final int end;

        HighlightRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private ChannelSearchHelper() {
    }

    /**
     * Lower-cases each character and collapses every run of whitespace into one space, trimmed at
     * both ends. Null becomes "". For example " Ar\u00A0 TV " gives "ar tv".
     */
    @NonNull
    public static String normalizeQuery(@Nullable String query) {
        return query != null ? normalize(query, null) : "";
    }

    @NonNull
    public static Result filterIndexed(@Nullable ChannelSearchIndex index, @Nullable String query) {
        List<ChannelSearchEntry> entries = index != null ? index.getEntries() : Collections.emptyList();
        String normalizedQuery = normalizeQuery(query);
        if (normalizedQuery.isEmpty()) {
            return new Result(entries, "", State.IDLE);
        }
        String compactQuery = normalizedQuery.replace(" ", "");
        List<ChannelSearchEntry> matches = new ArrayList<>();
        for (ChannelSearchEntry entry : entries) {
            if (entry.getNormalizedName().contains(normalizedQuery)
                    || entry.getCompactName().contains(compactQuery)) {
                matches.add(entry);
            }
        }
        State state;
        if (normalizedQuery.length() < MIN_QUERY_LENGTH) {
            state = State.NEED_MORE_CHARS;
        } else {
            state = matches.isEmpty() ? State.NO_RESULTS : State.RESULTS;
        }
        return new Result(Collections.unmodifiableList(matches), normalizedQuery, state);
    }

    /**
     * Ranges of name that match normalizedQuery, as filterIndexed matches: every occurrence in the
     * normalized name, or, when there is none, every occurrence of the query without spaces in
     * the name without spaces. Empty when nothing matches.
     */
    @NonNull
    public static List<HighlightRange> findHighlightRanges(@Nullable String name, @Nullable String normalizedQuery) {
        String query = normalizeQuery(normalizedQuery);
        if (name == null || query.isEmpty()) {
            return Collections.emptyList();
        }
        int[] positions = new int[name.length()];
        String normalizedName = normalize(name, positions);
        List<HighlightRange> ranges = collectRanges(normalizedName, positions, query);
        if (!ranges.isEmpty()) {
            return ranges;
        }
        StringBuilder compactName = new StringBuilder(normalizedName.length());
        int[] compactPositions = new int[normalizedName.length()];
        for (int i = 0; i < normalizedName.length(); i++) {
            if (normalizedName.charAt(i) != ' ') {
                compactPositions[compactName.length()] = positions[i];
                compactName.append(normalizedName.charAt(i));
            }
        }
        return collectRanges(compactName.toString(), compactPositions, query.replace(" ", ""));
    }

    private static List<HighlightRange> collectRanges(String text, int[] positions, String query) {
        List<HighlightRange> ranges = new ArrayList<>();
        int from = 0;
        int found;
        while ((found = text.indexOf(query, from)) >= 0) {
            int last = found + query.length() - 1;
            ranges.add(new HighlightRange(positions[found], positions[last] + 1));
            from = found + query.length();
        }
        return ranges;
    }

    /**
     * When positions is given, positions[i] receives the index in value of the i-th output
     * character (for a collapsed space, the last whitespace of its run). Character-wise
     * lower-casing keeps one output character per input character.
     */
    private static String normalize(@NonNull String value, @Nullable int[] positions) {
        StringBuilder out = new StringBuilder(value.length());
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                if (positions != null) {
                    positions[out.length()] = i - 1;
                }
                out.append(' ');
                pendingSpace = false;
            }
            if (positions != null) {
                positions[out.length()] = i;
            }
            out.append(Character.toLowerCase(ch));
        }
        return out.toString();
    }
}
