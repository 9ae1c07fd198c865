/*
 * Shows a QR code in an ImageView and prefers a locally generated bitmap over a downloaded QR
 * image. loadInto takes the payload from the image URL's query or from a local payload, then
 * serves it from the shared cache. On a cache miss it generates the bitmap on one background
 * thread and posts the result back to the view. If there is no payload, or generation fails, it
 * hands the image URL to RemoteImageLoader; with no URL either, it clears the image. A request
 * token stored on the view drops results meant for an earlier request on that view.
 */
package com.ralnotia.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QrCodeLoader {
    private static final String TAG = "RalnoTia.QrCodeLoader";
    /**
     * The cache is bounded by the number of bitmaps, not bytes, because QrBitmapCache counts each
     * entry as one.
     */
    private static final int MAX_CACHE_ENTRIES = 8;
    private static final QrBitmapCache BITMAP_CACHE = new QrBitmapCache(MAX_CACHE_ENTRIES);
    /**
     * With a single worker, generation tasks run one at a time in submission order, so a later
     * task for the same key finds the earlier task's cached bitmap.
     */
    private static final ExecutorService QR_EXECUTOR = Executors.newSingleThreadExecutor();

    private QrCodeLoader() {
    }

    public static void loadInto(@Nullable ImageView imageView, @Nullable String imageUrl, @Nullable String localPayload, int sizePx) {
        if (imageView == null) {
            return;
        }

        // A payload found in the image URL wins; localPayload is used, trimmed, only when the URL
        // yields nothing.
        String payload = extractPayloadFromQrUrl(imageUrl);
        if (TextUtils.isEmpty(payload)) {
            payload = localPayload == null ? "" : localPayload.trim();
        }

        final String finalPayload = payload;
        // Sizes below 96 px are raised to 96, so 40 becomes 96; the cache key and the token both
        // use the raised size.
        final int finalSizePx = Math.max(sizePx, 96);
        // The token joins payload, size and trimmed URL; for example, payload "abc" with no URL
        // gives "abc|96|". Any later loadInto call on the same view overwrites it.
        final String requestToken = finalPayload + "|" + finalSizePx + "|" + (imageUrl == null ? "" : imageUrl.trim());
        imageView.setTag(R.id.qr_image_request_token, requestToken);

        if (!TextUtils.isEmpty(finalPayload)) {
            Bitmap cachedBitmap = findCachedQrBitmap(finalPayload, finalSizePx);
            if (cachedBitmap != null) {
                Log.d(TAG, "QR ready locally for payload host=" + safeHost(finalPayload));
                imageView.setImageBitmap(cachedBitmap);
                return;
            }

            QR_EXECUTOR.execute(() -> {
                Bitmap generatedBitmap = generateAndCacheQrBitmap(finalPayload, finalSizePx);
                imageView.post(() -> {
                    // The result is dropped if the view has since received another request or has
                    // been detached, so a reused view never shows a QR code from an earlier
                    // request.
                    if (!requestToken.equals(imageView.getTag(R.id.qr_image_request_token)) || !imageView.isAttachedToWindow()) {
                        return;
                    }
                    if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
                        Log.d(TAG, "QR generated async for payload host=" + safeHost(finalPayload));
                        imageView.setImageBitmap(generatedBitmap);
                        return;
                    }
                    // A null or recycled bitmap means generation failed, so the remote QR image is
                    // tried if a URL exists.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        Log.w(TAG, "Falling back to remote QR image: " + imageUrl);
                        RemoteImageLoader.loadInto(
                                imageView,
                                imageUrl,
                                null,
                                ImageLoadSpec.exact(
                                        finalSizePx,
                                        finalSizePx,
                                        "qr-" + finalSizePx,
                                        true,
                                        false
                                ),
                                null
                        );
                    } else {
                        imageView.setImageDrawable(null);
                    }
                });
            });
            return;
        }

        // With no payload at all, the remote image is the only possible source.
        if (!TextUtils.isEmpty(imageUrl)) {
            Log.w(TAG, "Falling back to remote QR image: " + imageUrl);
            RemoteImageLoader.loadInto(
                    imageView,
                    imageUrl,
                    null,
                    ImageLoadSpec.exact(
                            finalSizePx,
                            finalSizePx,
                            "qr-" + finalSizePx,
                            true,
                            false
                    ),
                    null
            );
            return;
        }

        imageView.setImageDrawable(null);
    }

    @Nullable
    private static Bitmap findCachedQrBitmap(String payload, int sizePx) {
        // The key format is payload|size, the same as in generateAndCacheQrBitmap, so one payload
        // at different sizes is cached under separate keys.
        String cacheKey = payload + "|" + sizePx;
        Bitmap cached = BITMAP_CACHE.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        return null;
    }

    @Nullable
    private static Bitmap generateAndCacheQrBitmap(String payload, int sizePx) {
        String cacheKey = payload + "|" + sizePx;
        // The cache is checked again on the worker, because an earlier queued task may have
        // generated this key after loadInto looked.
        Bitmap cached = findCachedQrBitmap(payload, sizePx);
        if (cached != null) {
            return cached;
        }

        Bitmap generated = generateQrBitmap(payload, sizePx);
        if (generated == null) {
            return null;
        }

        BITMAP_CACHE.put(cacheKey, generated);
        return generated;
    }

    @Nullable
    private static String extractPayloadFromQrUrl(@Nullable String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        try {
            Uri uri = Uri.parse(imageUrl.trim());
            String data = uri.getQueryParameter("data");
            if (!TextUtils.isEmpty(data)) {
                return data.trim();
            }
            String text = uri.getQueryParameter("text");
            if (!TextUtils.isEmpty(text)) {
                return text.trim();
            }
            String content = uri.getQueryParameter("content");
            if (!TextUtils.isEmpty(content)) {
                return content.trim();
            }
            String payload = uri.getQueryParameter("payload");
            if (!TextUtils.isEmpty(payload)) {
                return payload.trim();
            }
            String urlValue = uri.getQueryParameter("url");
            if (!TextUtils.isEmpty(urlValue)) {
                return urlValue.trim();
            }
            String linkValue = uri.getQueryParameter("link");
            if (!TextUtils.isEmpty(linkValue)) {
                return linkValue.trim();
            }
        } catch (Exception ignored) {
            // Ignore malformed QR URLs and fall back to local payload if provided.
        }

        return null;
    }

    @Nullable
    private static Bitmap generateQrBitmap(String payload, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);

            // Width and height are read back from the matrix instead of being assumed to equal
            // sizePx.
            BitMatrix bitMatrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // The fill is row-major: pixel (x, y) goes to index y * width + x, black for a set
            // module and white otherwise.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for black
            // and white.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException writerException) {
            Log.w(TAG, "QR generation failed", writerException);
            return null;
        } catch (Exception exception) {
            Log.w(TAG, "Unexpected QR generation failure", exception);
            return null;
        }
    }

    /**
     * Only the lowercased host is logged; a payload without a host, such as plain text, is logged
     * as "raw".
     */
    private static String safeHost(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (!TextUtils.isEmpty(host)) {
                return host.toLowerCase(Locale.US);
            }
        } catch (Exception ignored) {
        }
        return "raw";
    }
}
