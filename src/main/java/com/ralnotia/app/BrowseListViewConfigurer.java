/*
 * Sets up a leanback VerticalGridView as a single unanimated column aligned to its low edge, and
 * gives cache and recycled-pool sizes for the country and channel lists, with smaller values when
 * weakLowRam is set.
 */
package com.ralnotia.app;

import androidx.annotation.Nullable;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.VerticalGridView;

/**
 * Конфигурирует {@link VerticalGridView} для списка категорий/каналов.
 * Для слабых устройств используются уменьшенные размеры кеша и пулов.
 */
public final class BrowseListViewConfigurer {

    /**
     * Cache size is how many off-screen rows stay attached; recycled size is how many detached
     * rows are pooled for reuse.
     */
    static final int COUNTRY_CACHE_SIZE = 8;
    static final int COUNTRY_RECYCLED_SIZE = 16;

    static final int CHANNEL_CACHE_SIZE = 12;
    static final int CHANNEL_RECYCLED_SIZE = 24;

    /**
     * Reduced sizes for weak low-RAM devices, such as 2 cached country rows instead of 8.
     */
    static final int WEAK_COUNTRY_CACHE_SIZE = 2;
    static final int WEAK_COUNTRY_RECYCLED_SIZE = 4;

    static final int WEAK_CHANNEL_CACHE_SIZE = 2;
    static final int WEAK_CHANNEL_RECYCLED_SIZE = 6;

    private BrowseListViewConfigurer() {
    }

    public static void configure(
            @Nullable VerticalGridView view,
            int itemSpacingPx,
            int itemViewCacheSize,
            int recycledViewPoolSize) {

        if (view == null) return;

        view.setNumColumns(1);
        view.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        view.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM);
        view.setWindowAlignmentOffset(0);
        view.setWindowAlignmentOffsetPercent(BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        view.setItemSpacing(itemSpacingPx);
        view.setItemAnimator(null);
        view.setHasFixedSize(true);

        // Zero or negative sizes leave the RecyclerView defaults in place.
        if (itemViewCacheSize > 0) {
            view.setItemViewCacheSize(itemViewCacheSize);
        }

        if (recycledViewPoolSize > 0) {
            // Only view type 0 gets this pool size, which covers adapters with a single view type.
            view.getRecycledViewPool().setMaxRecycledViews(0, recycledViewPoolSize);
        }
    }

    static int countryCacheSize(boolean weakLowRam) {
        return weakLowRam ? WEAK_COUNTRY_CACHE_SIZE : COUNTRY_CACHE_SIZE;
    }

    static int countryRecycledSize(boolean weakLowRam) {
        return weakLowRam ? WEAK_COUNTRY_RECYCLED_SIZE : COUNTRY_RECYCLED_SIZE;
    }

    static int channelCacheSize(boolean weakLowRam) {
        return weakLowRam ? WEAK_CHANNEL_CACHE_SIZE : CHANNEL_CACHE_SIZE;
    }

    static int channelRecycledSize(boolean weakLowRam) {
        return weakLowRam ? WEAK_CHANNEL_RECYCLED_SIZE : CHANNEL_RECYCLED_SIZE;
    }
}
