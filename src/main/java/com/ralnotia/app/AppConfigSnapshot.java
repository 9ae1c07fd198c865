/*
 * Pairs a config with its content hash in a holder that cannot be altered from outside. The
 * constructor deep-copies the input, so later changes to the caller's object do not reach it, and
 * a null hash becomes an empty string. peekConfig, toMutableCopy and toAppConfig each return a
 * fresh deep copy. readOnlyConfig returns the held instance itself, which callers must not modify.
 */
package com.ralnotia.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AppConfigSnapshot {

    @NonNull
    private final AppConfig config;

    @NonNull
    public final String configHash;

    private AppConfigSnapshot(@NonNull AppConfig config, @Nullable String configHash) {
        this.config = ModelCopyUtils.deepCopyAppConfig(config);
        this.configHash = configHash == null ? "" : configHash;
    }

    @NonNull
    public static AppConfigSnapshot fromConfig(@NonNull AppConfig config, @Nullable String configHash) {
        return new AppConfigSnapshot(config, configHash);
    }

    @NonNull
    public AppConfig peekConfig() {
        return ModelCopyUtils.deepCopyAppConfig(config);
    }

    @NonNull
    public AppConfig toMutableCopy() {
        return ModelCopyUtils.deepCopyAppConfig(config);
    }

    @NonNull
    public AppConfig readOnlyConfig() {
        return config;
    }

    @Deprecated
    @NonNull
    public AppConfig toAppConfig() {
        return ModelCopyUtils.deepCopyAppConfig(config);
    }
}
