/*
 * Downloads a remote video into a cache file through RemoteConfigAssetStore, using a "video_"
 * prefix, and passes the resulting File to the callback.
 */
package com.ralnotia.app;

import android.content.Context;

import java.io.File;

public final class RemoteVideoLoader {

    private RemoteVideoLoader() {
    }

    public interface Callback {
        void onResult(File file);
    }

    public static void loadToCache(Context context, String url, String token, Callback callback) {
        // Discards the handle, so this form cannot be cancelled.
        loadToCacheCancelable(context, url, token, callback);
    }

    public static RemoteConfigAssetStore.CancelableAssetRequest loadToCacheCancelable(Context context, String url, String token, Callback callback) {
        // With a null callback the download still runs and its result is ignored.
        return RemoteConfigAssetStore.loadFileCancelable(context, url, token, "video_", file -> {
            if (callback != null) {
                callback.onResult(file);
            }
        });
    }
}
