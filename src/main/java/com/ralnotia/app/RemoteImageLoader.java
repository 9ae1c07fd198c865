/*
 * Loads a remote bitmap into an ImageView through RemoteConfigAssetStore and tracks it with two
 * view tags: the cancelable handle of the in-flight request, and a unique token for the latest
 * request. Each new load cancels the previous handle. The result is posted to the view and dropped
 * unless its token still matches and the view is attached, so a stale response never overwrites a
 * newer image.
 */
package com.ralnotia.app;

import android.text.TextUtils;
import android.widget.ImageView;

public final class RemoteImageLoader {

    private RemoteImageLoader() {
    }

    public interface Callback {
        void onResult(boolean success);
    }

    /**
     * Uses the "default" bucket spec and passes no callback.
     */
    public static void loadInto(ImageView view, String url, String token) {
        loadInto(view, url, token, ImageLoadSpec.defaultForView(view, "default"), null);
    }

    public static void loadInto(ImageView view, String url, String token, Callback callback) {
        loadInto(view, url, token, ImageLoadSpec.defaultForView(view, "default"), callback);
    }

    public static void loadInto(ImageView view, String url, String token, ImageLoadSpec spec, Callback callback) {
        // A null view or empty url reports failure only when there is both a callback and a view,
        // because the report is posted through the view.
        if (view == null || TextUtils.isEmpty(url)) {
            if (callback != null && view != null) {
                view.post(() -> callback.onResult(false));
            }
            return;
        }
        // Cancels the earlier request so a reused view stops waiting on an older url.
        Object previous = view.getTag(R.id.remote_image_request_handle);
        if (previous instanceof RemoteConfigAssetStore.CancelableAssetRequest) {
            ((RemoteConfigAssetStore.CancelableAssetRequest) previous).cancel();
        }
        ImageLoadSpec effectiveSpec = spec == null ? ImageLoadSpec.defaultForView(view, "default") : spec;
        String normalizedUrl = url.trim();
        // The nanoTime suffix keeps tokens distinct even for repeated loads of the same url and
        // bucket, e.g. "a.png#default#100" and "a.png#default#250".
        String requestToken = normalizedUrl + "#" + effectiveSpec.getCacheBucketKey() + "#" + System.nanoTime();
        view.setTag(R.id.remote_image_request_token, requestToken);
        RemoteConfigAssetStore.CancelableAssetRequest request = RemoteConfigAssetStore.loadBitmapCancelable(
                view.getContext(),
                normalizedUrl,
                token,
                effectiveSpec,
                bitmap -> view.post(() -> {
                    Object currentToken = view.getTag(R.id.remote_image_request_token);
                    // A mismatch means a later loadInto has taken over this view; the callback is
                    // then skipped.
                    if (!requestToken.equals(currentToken) || !view.isAttachedToWindow()) {
                        return;
                    }
                    view.setTag(R.id.remote_image_request_handle, null);
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onResult(false);
                    }
                })
        );
        // Stored so the next loadInto on this view can cancel this request.
        view.setTag(R.id.remote_image_request_handle, request);
    }
}
