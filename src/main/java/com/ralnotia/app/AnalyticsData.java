/*
 * Holds one user's viewing analytics as Gson-mapped fields: identity and timestamps, counters,
 * sessions with minutes per channel, channel totals, errors and the current active session. The
 * counter fields use FlexibleLongAdapter, so JSON numbers, numeric strings, nulls and malformed
 * values all deserialize to a long instead of failing the parse. createEmpty builds an instance
 * whose strings and collections are all non-null.
 */
package com.ralnotia.app;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsData {
    public String user_id;
    public String device;
    public String first_seen;
    public String last_seen;
    public String admin_note;
    public String admin_note_updated_at;
    @JsonAdapter(FlexibleLongAdapter.class)
    public long total_sessions;
    @JsonAdapter(FlexibleLongAdapter.class)
    public long total_watch_minutes;
    public List<Session> sessions;
    /**
     * Map values are read with Gson's default Long handling, not the flexible adapter.
     */
    public Map<String, Long> top_channels;
    public List<ErrorItem> errors;
    public ActiveSession active_session;

    /**
     * Strings become "", collections become new mutable empty ones, and counters stay at their
     * default of 0.
     */
    public static AnalyticsData createEmpty() {
        AnalyticsData data = new AnalyticsData();
        data.user_id = "";
        data.device = "";
        data.first_seen = "";
        data.last_seen = "";
        data.admin_note = "";
        data.admin_note_updated_at = "";
        data.sessions = new ArrayList<>();
        data.top_channels = new HashMap<>();
        data.errors = new ArrayList<>();
        data.active_session = ActiveSession.createEmpty();
        return data;
    }

    public static class Session {
        public String date;
        public String start;
        public String end;
        @JsonAdapter(FlexibleLongAdapter.class)
        public long duration_minutes;
        public List<WatchedChannel> channels;
    }

    public static class WatchedChannel {
        public String channel_id;
        public String channel_name;
        @JsonAdapter(FlexibleLongAdapter.class)
        public long minutes;
    }

    public static class ErrorItem {
        public String date;
        public String channel_id;
        public String channel_name;
        public String error;
    }

    public static class ActiveSession {
        public String started_at;
        public String updated_at;
        public String current_channel_id;
        public String current_channel_name;

        public static ActiveSession createEmpty() {
            ActiveSession session = new ActiveSession();
            session.started_at = "";
            session.updated_at = "";
            session.current_channel_id = "";
            session.current_channel_name = "";
            return session;
        }
    }

    /**
     * Accepts both numeric and string-encoded values.
     */
    public static final class FlexibleLongAdapter extends TypeAdapter<Long> {
        @Override
        public void write(JsonWriter out, Long value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }

        @Override
        public Long read(JsonReader in) throws IOException {
            // A null reader yields 0.
            if (in == null) {
                return 0L;
            }
            JsonToken token = in.peek();
            try {
                // JSON null reads as 0 rather than null, so the primitive long fields never
                // receive null.
                if (token == JsonToken.NULL) {
                    in.nextNull();
                    return 0L;
                }
                if (token == JsonToken.NUMBER) {
                    // Decimals are rounded with Math.round, so 12.5 gives 13 and -2.5 gives -2.
                    double value = in.nextDouble();
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        return 0L;
                    }
                    return Math.round(value);
                }
                if (token == JsonToken.STRING) {
                    String raw = in.nextString();
                    if (raw == null) {
                        return 0L;
                    }
                    String normalized = raw.trim();
                    if (normalized.isEmpty()) {
                        return 0L;
                    }
                    try {
                        // Integer strings are parsed exactly first, so " 42 " gives 42. "3.6"
                        // falls through to the double parse and gives 4, and "abc" gives 0.
                        return Long.parseLong(normalized);
                    } catch (NumberFormatException ignored) {
                        try {
                            double parsed = Double.parseDouble(normalized);
                            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) {
                                return 0L;
                            }
                            return Math.round(parsed);
                        } catch (NumberFormatException ignoredInner) {
                            return 0L;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Fall through to skipValue.
            }
            // Other token types, such as booleans, arrays and objects, end up here; skipValue
            // consumes them so the rest of the document still parses, and they count as 0.
            try {
                in.skipValue();
            } catch (Exception ignored) {
                // Keep deserialization resilient.
            }
            return 0L;
        }
    }
}
