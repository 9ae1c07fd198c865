/*
 * Holds an immutable request for decoding an image: target width and height in pixels, a cache
 * bucket key, and two bitmap-format flags. exact() passes its values straight through. fromView()
 * derives the size from a view's measured size and fixed layout params, falling back to given
 * pixel sizes. defaultForView() uses a 256 dp fallback for both sides, allows RGB565 and does not
 * require alpha.
 */
package com.ralnotia.app;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ImageLoadSpec {

    private static final int DEFAULT_BUCKET_DP = 256;

    private final int targetWidthPx;
    private final int targetHeightPx;
    private final String cacheBucketKey;
    private final boolean allowRgb565;
    private final boolean requiredAlpha;

    public ImageLoadSpec(int targetWidthPx,
                         int targetHeightPx,
                         @Nullable String cacheBucketKey,
                         boolean allowRgb565,
                         boolean requiredAlpha) {
        // Negative sizes are stored as 0, and a null bucket key becomes "default", so the getters
        // never return negatives or null.
        this.targetWidthPx = Math.max(0, targetWidthPx);
        this.targetHeightPx = Math.max(0, targetHeightPx);
        this.cacheBucketKey = cacheBucketKey == null ? "default" : cacheBucketKey;
        this.allowRgb565 = allowRgb565;
        this.requiredAlpha = requiredAlpha;
    }

    public int getTargetWidthPx() {
        return targetWidthPx;
    }

    public int getTargetHeightPx() {
        return targetHeightPx;
    }

    @NonNull
    public String getCacheBucketKey() {
        return cacheBucketKey;
    }

    public boolean isAllowRgb565() {
        return allowRgb565;
    }

    public boolean isRequiredAlpha() {
        return requiredAlpha;
    }

    @NonNull
    public static ImageLoadSpec exact(int widthPx,
                                      int heightPx,
                                      @Nullable String cacheBucketKey,
                                      boolean allowRgb565,
                                      boolean requiredAlpha) {
        return new ImageLoadSpec(widthPx, heightPx, cacheBucketKey, allowRgb565, requiredAlpha);
    }

    @NonNull
    public static ImageLoadSpec fromView(@Nullable ImageView imageView,
                                         int fallbackWidthPx,
                                         int fallbackHeightPx,
                                         @Nullable String cacheBucketKey,
                                         boolean allowRgb565,
                                         boolean requiredAlpha) {
        int width = 0;
        int height = 0;
        if (imageView != null) {
            // The measured size is 0 before layout, so the layout params and fallbacks below fill
            // in.
            width = Math.max(0, imageView.getWidth());
            height = Math.max(0, imageView.getHeight());
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (params != null) {
                // Only positive params count as fixed pixel sizes, because MATCH_PARENT and
                // WRAP_CONTENT are negative constants. The larger of the measured and fixed size
                // wins.
                if (params.width > 0) {
                    width = Math.max(width, params.width);
                }
                if (params.height > 0) {
                    height = Math.max(height, params.height);
                }
            }
        }
        // Fallbacks are clamped to at least 1. For example, an unmeasured wrap_content view with a
        // fallback of 0 gets a width of 1.
        if (width <= 0) {
            width = Math.max(1, fallbackWidthPx);
        }
        if (height <= 0) {
            height = Math.max(1, fallbackHeightPx);
        }
        return new ImageLoadSpec(width, height, cacheBucketKey, allowRgb565, requiredAlpha);
    }

    @NonNull
    public static ImageLoadSpec defaultForView(@Nullable ImageView imageView,
                                               @Nullable String cacheBucketKey) {
        // At density 2.0 this fallback is Math.round(256 × 2.0) = 512 px for each side.
        int fallbackPx = dp(imageView != null ? imageView.getResources() : null, DEFAULT_BUCKET_DP);
        return fromView(imageView, fallbackPx, fallbackPx, cacheBucketKey, true, false);
    }

    private static int dp(@Nullable Resources resources, int dp) {
        // With no view, the system display metrics supply the density.
        float density = resources != null
                ? resources.getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
