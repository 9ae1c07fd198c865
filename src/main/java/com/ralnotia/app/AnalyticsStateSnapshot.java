/*
 * An immutable view of the analytics state taken at one moment, published by AnalyticsManager for
 * readers on any thread. The data is deep-copied when built and again by toAnalyticsData, so
 * nothing a caller does changes the snapshot. Null strings become empty and a negative start time
 * becomes 0.
 */
package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AnalyticsStateSnapshot {
    @NonNull
    public final AnalyticsData data;
    public final boolean foreground;
    @NonNull
    public final String currentChannelId;
    @NonNull
    public final String currentChannelName;
    public final long currentChannelStartedAtMs;

    public AnalyticsStateSnapshot(@Nullable AnalyticsData data,
                                  boolean foreground,
                                  @Nullable String currentChannelId,
                                  @Nullable String currentChannelName,
                                  long currentChannelStartedAtMs) {
        this.data = data != null ? ModelCopyUtils.deepCopyAnalyticsData(data) : AnalyticsData.createEmpty();
        this.foreground = foreground;
        this.currentChannelId = currentChannelId == null ? "" : currentChannelId;
        this.currentChannelName = currentChannelName == null ? "" : currentChannelName;
        // A negative start time is stored as 0, which means no channel is open.
        this.currentChannelStartedAtMs = Math.max(currentChannelStartedAtMs, 0L);
    }

    @NonNull
    public AnalyticsData toAnalyticsData() {
        return ModelCopyUtils.deepCopyAnalyticsData(data);
    }
}
