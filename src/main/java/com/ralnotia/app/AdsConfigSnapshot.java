package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable defensive copy of the {@link AppConfig.Ads} block so helpers can inspect ad settings safely.
 */
public final class AdsConfigSnapshot {
    private final AppConfig.Ads ads;

    private AdsConfigSnapshot(@NonNull AppConfig.Ads ads) {
        this.ads = ModelCopyUtils.deepCopyAds(ads);
    }

    @Nullable
    public static AdsConfigSnapshot fromAds(@Nullable AppConfig.Ads ads) {
        // A null block yields no snapshot, so callers must null-check. Stored and returned values
        // both pass through deepCopyAds.
        if (ads == null) {
            return null;
        }
        return new AdsConfigSnapshot(ads);
    }

    @Nullable
    public AppConfig.Ads toLegacy() {
        return ModelCopyUtils.deepCopyAds(ads);
    }
}
