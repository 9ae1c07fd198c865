/*
 * Downloads remote assets into a disk cache under the app cache directory and delivers them to
 * callbacks on the main thread, either as files or as downsampled bitmaps. The public load methods
 * check their input, look in an in-memory LRU of decoded bitmaps (bitmap loads only), then hand
 * the work to the asset I/O executor. On that executor, a single-flight wrapper lets concurrent
 * fetches of one URL share one fetchToCache call. fetchToCache revalidates with ETag and
 * Last-Modified values kept in a sibling .properties file, writes new bodies through a .tmp file
 * and a rename, then prunes the directory by oldest modification time. Cancellation is a flag
 * checked at each stage, and a cancelled request never receives its callback.
 */
package com.ralnotia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds only static members, and the private constructor prevents instances, so every caller
 * shares the one client, handler, lock, flight and cache.
 */
public final class RemoteConfigAssetStore {
    private static final String TAG = "RalnoTia.RemoteAssetStore";

    /**
     * Built once when the class loads and used for every fetch.
     */
    private static final OkHttpClient httpClient = HttpClientFactory.getAssetClient();
    /**
     * Every callback is posted through this handler, so results always arrive on the main looper,
     * even memory-cache hits and rejected input.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards lazy creation of bitmapCache, each get and put on it, and trimMemory. Java monitors
     * are reentrant, so calling bitmapCache() while already holding the lock is fine.
     */
    private static final Object BITMAP_CACHE_LOCK = new Object();
    // Concurrent fetches of the same URL share a single download.
    private static final SingleFlight<String, File> fileFlight = new SingleFlight<>();

    /**
     * Stays null until the first bitmap load. It is volatile so the unlocked fast path in
     * bitmapCache() sees a fully constructed cache.
     */
    private static volatile LruCache<String, Bitmap> bitmapCache;

    private RemoteConfigAssetStore() {
    }

    /**
     * Uses the default spec and drops the returned handle, so this load cannot be cancelled.
     */
    public static void loadBitmap(@Nullable Context context,
                                  @Nullable String url,
                                  @Nullable String githubToken,
                                  @NonNull BitmapCallback callback) {
        loadBitmapCancelable(context,
                url,
                githubToken,
                ImageLoadSpec.defaultForView(null, "default"),
                callback);
    }

    /**
     * Drops the returned handle. A null spec is replaced by the default inside
     * loadBitmapCancelable.
     */
    public static void loadBitmap(@Nullable Context context,
                                  @Nullable String url,
                                  @Nullable String githubToken,
                                  @Nullable ImageLoadSpec imageLoadSpec,
                                  @NonNull BitmapCallback callback) {
        loadBitmapCancelable(context, url, githubToken, imageLoadSpec, callback);
    }

    /**
     * Returns a handle whose cancel suppresses the callback and, where a Call is attached, aborts
     * it. The result is always delivered asynchronously on the main thread, including cache hits.
     */
    public static CancelableAssetRequest loadBitmapCancelable(@Nullable Context context,
                                                              @Nullable String url,
                                                              @Nullable String githubToken,
                                                              @Nullable ImageLoadSpec imageLoadSpec,
                                                              @NonNull BitmapCallback callback) {
        // Rejected input still gets a null result, posted to the main thread. A null callback is
        // silently dropped by postBitmap. The returned no-op handle always reports that it is not
        // cancelled.
        if (context == null || callback == null || TextUtils.isEmpty(url)) {
            postBitmap(callback, null);
            return NO_OP_REQUEST;
        }

        // Trimming before building any key means " a.png" and "a.png" share the memory entry, the
        // flight and the disk file.
        final String trimmedUrl = url.trim();
        final ImageLoadSpec spec = imageLoadSpec != null
                ? imageLoadSpec
                : ImageLoadSpec.defaultForView(null, "default");
        // The same URL requested at different sizes or configs gets separate memory entries,
        // because the key includes the spec bucket and the config label.
        final String cacheKey = buildBitmapCacheKey(trimmedUrl, spec);
        final CancelableAssetRequestImpl request = new CancelableAssetRequestImpl();

        synchronized (BITMAP_CACHE_LOCK) {
            Bitmap cached = bitmapCache().get(cacheKey);
            // A recycled bitmap counts as a miss. It is decoded again, and the put below
            // overwrites the stale entry.
            if (cached != null && !cached.isRecycled()) {
                // Passing the request lets a cancel made before the posted runnable runs suppress
                // the hit.
                postBitmap(callback, cached, request);
                return request;
            }
        }

        assetExecutor().execute(() -> {
            // A cancel made while the task was queued skips the network entirely.
            if (request.isCancelled()) {
                return;
            }

            File cachedFile = null;
            try {
                // The flight key holds only the URL, so image loads and file loads of one URL go
                // through the same flight even though their name prefixes differ. The shared
                // download gets no caller's request, so one caller's cancel cannot end it for the
                // others.
                cachedFile = fileFlight.run("file:" + trimmedUrl, () -> {
                    // fetchToCache runs once per flight, with the prefix of whichever caller
                    // started it. It gets a null request, so no Call is attached and the cancel
                    // checks here are the only effect of cancellation.
                    return fetchToCache(context, trimmedUrl, githubToken, "image_", null);
                });
            } catch (Exception e) {
                Log.w(TAG, "Bitmap asset fetch failed: " + trimmedUrl, e);
                cachedFile = null;
            }

            // A cancel made during the shared download lets the download finish for the other
            // waiters but skips this caller's decode and callback.
            if (request.isCancelled()) {
                return;
            }

            // Decoding is per caller even when the download was shared, since each spec may ask
            // for a different size and config.
            Bitmap bitmap = decodeBitmap(cachedFile, spec);
            if (bitmap != null) {
                // Only successful decodes are cached, so a failed decode is retried on the next
                // request.
                synchronized (BITMAP_CACHE_LOCK) {
                    bitmapCache().put(cacheKey, bitmap);
                }
            }

            // Posted even when the bitmap is null, so the caller always hears back unless it
            // cancelled.
            postBitmap(callback, bitmap, request);
        });

        return request;
    }

    /**
     * Drops the returned handle, so this load cannot be cancelled.
     */
    public static void loadFile(@Nullable Context context,
                                @Nullable String url,
                                @Nullable String githubToken,
                                @Nullable String namePrefix,
                                @NonNull FileCallback callback) {
        loadFileCancelable(context, url, githubToken, namePrefix, callback);
    }

    /**
     * Files have no memory cache. Every call queues a task, and the task revalidates the disk copy
     * against the server unless a flight is already running for the URL.
     */
    public static CancelableAssetRequest loadFileCancelable(@Nullable Context context,
                                                            @Nullable String url,
                                                            @Nullable String githubToken,
                                                            @Nullable String namePrefix,
                                                            @NonNull FileCallback callback) {
        if (context == null || callback == null || TextUtils.isEmpty(url)) {
            postFile(callback, null);
            return NO_OP_REQUEST;
        }

        final String trimmedUrl = url.trim();
        final CancelableAssetRequestImpl request = new CancelableAssetRequestImpl();

        assetExecutor().execute(() -> {
            if (request.isCancelled()) {
                return;
            }

            File file;
            try {
                // A null or empty namePrefix becomes "asset_" in safePrefix. Because the flight
                // key ignores the prefix, a waiter may get a file named with another caller's
                // prefix.
                file = fileFlight.run("file:" + trimmedUrl, () -> {
                    return fetchToCache(
                            context,
                            trimmedUrl,
                            githubToken,
                            namePrefix,
                            null
                    );
                });
            } catch (Exception e) {
                Log.w(TAG, "File asset fetch failed: " + trimmedUrl, e);
                file = null;
            }

            // The file may be an older cached copy when the server returned an error or the write
            // failed, since fetchToCache falls back to it.
            postFile(callback, file, request);
        });

        return request;
    }

    /**
     * At TRIM_MEMORY_RUNNING_LOW or higher, every entry is evicted. Lower levels trim to half the
     * maximum: for example, an 8 MB cache drops least-recently-used entries until at most 4 MB
     * remain. maxSize itself is unchanged, so the cache can grow back.
     */
    public static void trimMemory(int level) {
        synchronized (BITMAP_CACHE_LOCK) {
            // Returns early rather than calling bitmapCache(), so a memory-pressure signal never
            // creates the cache.
            if (bitmapCache == null) {
                return;
            }

            if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                bitmapCache.evictAll();
            } else {
                bitmapCache.trimToSize(Math.max(0, bitmapCache.maxSize() / 2));
            }
        }
    }

    /**
     * Returns the cached file, an older cached copy as fallback, or null. Every exception is
     * caught and logged, so callers never see a throw. It must run off the main thread.
     */
    @WorkerThread
    private static File fetchToCache(@NonNull Context context,
                                     @NonNull String url,
                                     @Nullable String githubToken,
                                     @Nullable String namePrefix,
                                     @Nullable CancelableAssetRequestImpl request) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.fetchToCache");

        try {
            File dir = cacheDirectory(context);
            String ext = guessExt(url);
            String hash = sha1(url);
            // The name is the prefix, then the 40-hex-char SHA-1 of the URL, then the guessed
            // extension, for example "image_" + hash + ".png". The same URL fetched with two
            // prefixes therefore gets two files and two metadata entries.
            File out = new File(dir, safePrefix(namePrefix) + hash + ext);
            // Metadata sits beside the asset as its name plus ".properties", which lets
            // pruneCacheDir find and delete it with the asset.
            File metaFile = new File(dir, out.getName() + ".properties");

            Properties meta = readMeta(metaFile);

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "RalnoTia");

            // For GitHub API URLs, the raw media type asks for file bytes instead of the JSON
            // envelope. The token header is added only for URLs with this prefix.
            if (url.startsWith("https://api.github.com/")) {
                builder.header("Accept", "application/vnd.github.v3.raw");
                if (!TextUtils.isEmpty(githubToken)) {
                    builder.header("Authorization", "token " + githubToken);
                }
            }

            // A missing property reads as empty, and empty values are never sent as validators
            // below.
            String etag = meta.getProperty("etag", "");
            String lastModified = meta.getProperty("lastModified", "");

            // Only revalidate when a usable cached copy exists.
            if (out.exists() && out.length() > 0L) {
                if (!etag.isEmpty()) {
                    builder.header("If-None-Match", etag);
                }
                if (!lastModified.isEmpty()) {
                    builder.header("If-Modified-Since", lastModified);
                }
            }

            // With a request, a cancel made before the Call exists returns early. attachCall
            // handles a cancel that races with creating the Call.
            if (request != null && request.isCancelled()) {
                return null;
            }

            Call call = httpClient.newCall(builder.build());
            if (request != null) {
                request.attachCall(call);
            }

            // try-with-resources closes the response on every return path inside.
            try (Response response = call.execute()) {
                if (request != null && request.isCancelled()) {
                    return null;
                }

                // A 304 counts only when a non-empty copy is on disk. Touching it refreshes its
                // modification time, so pruning treats it as recently used.
                if (response.code() == 304 && out.exists() && out.length() > 0L) {
                    touchFile(out);
                    return out;
                }

                // On an HTTP error, a non-empty older copy is returned, so an outage serves stale
                // content instead of nothing.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Asset fetch failed (" + response.code() + "): " + url);
                    return out.exists() && out.length() > 0L ? out : null;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    return out.exists() && out.length() > 0L ? out : null;
                }

                String contentType = response.header("Content-Type", "");
                // peekBody reads up to 64 bytes without consuming the body, so the full body can
                // still be read or streamed afterwards.
                byte[] peekBytes = response.peekBody(64).bytes();

                // JSON-looking bodies are buffered whole in memory so they can be decoded. All
                // other bodies are streamed to disk in 16 KB chunks.
                if (isJsonWrappedResponse(contentType, peekBytes)) {
                    byte[] rawBytes = body.bytes();
                    if (rawBytes.length == 0) {
                        return out.exists() && out.length() > 0L ? out : null;
                    }

                    // If the decoder yields nothing, the raw JSON bytes are written unchanged.
                    byte[] decoded = decodeGithubJsonIfNeeded(contentType, rawBytes);
                    if (!atomicWrite(out, decoded, request)) {
                        return out.exists() && out.length() > 0L ? out : null;
                    }
                } else {
                    if (!streamToFile(out, body, request)) {
                        return out.exists() && out.length() > 0L ? out : null;
                    }
                }

                Properties newMeta = new Properties();
                // Absent headers are stored as empty strings, so the next request omits that
                // validator instead of sending a stale one.
                newMeta.setProperty("etag", safeString(response.header("ETag", "")));
                newMeta.setProperty("lastModified", safeString(response.header("Last-Modified", "")));
                newMeta.setProperty("url", url);
                writeMeta(metaFile, newMeta);
                touchFile(out);
                // Runs after every successful write with the profile's disk budget. The file just
                // touched has the newest modification time, so it is among the last candidates for
                // deletion.
                pruneCacheDir(dir, AppTaskSchedulers.performanceProfile().getBitmapDiskCacheBytes());
                return out;
            }
        } catch (Exception e) {
            Log.w(TAG, "Asset fetch failed: " + url, e);
            return null;
        }
    }

    /**
     * Returns the payload unchanged unless the content type mentions json or the bytes start with
     * '{'. A null or empty decode result also falls back to the original bytes.
     */
    @WorkerThread
    private static byte[] decodeGithubJsonIfNeeded(@Nullable String contentType,
                                                   @Nullable byte[] payload) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.decodeGithubJsonIfNeeded");

        if (payload == null || payload.length == 0) {
            return payload;
        }

        String normalizedContentType = contentType != null
                ? contentType.toLowerCase(Locale.US)
                : "";

        if (!normalizedContentType.contains("json") && !looksLikeJson(payload)) {
            return payload;
        }

        byte[] decoded = GitHubContentsJsonDecoder.decodeContentBytes(payload);
        return decoded != null && decoded.length > 0 ? decoded : payload;
    }

    /**
     * Sniffs only the first 64 peeked bytes, so a body with more than 64 leading whitespace bytes
     * is treated as non-JSON unless its Content-Type says json.
     */
    private static boolean isJsonWrappedResponse(@Nullable String contentType,
                                                 @Nullable byte[] peekBytes) {
        String normalizedContentType = contentType != null
                ? contentType.toLowerCase(Locale.US)
                : "";

        return normalizedContentType.contains("json") || looksLikeJson(peekBytes);
    }

    /**
     * Decodes in two passes: a bounds-only pass to read the dimensions and MIME type, then a
     * sampled decode. A missing or empty file, an undecodable image, or any exception yields null.
     */
    @WorkerThread
    @Nullable
    private static Bitmap decodeBitmap(@Nullable File file,
                                       @NonNull ImageLoadSpec spec) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.decodeBitmap");

        if (file == null || !file.exists() || file.length() <= 0L) {
            return null;
        }

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

            // Clamping to 1 keeps zero or negative targets from producing a zero threshold in
            // computeInSampleSize.
            int targetWidth = Math.max(1, spec.getTargetWidthPx());
            int targetHeight = Math.max(1, spec.getTargetHeightPx());

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = computeInSampleSize(bounds, targetWidth, targetHeight);
            // Disables density scaling, so the size depends only on inSampleSize.
            decode.inScaled = false;
            decode.inMutable = false;

            // PNG or GIF content, by MIME type or file name, forces ARGB_8888 even when the spec
            // does not ask for alpha, so transparency is kept.
            boolean alphaRequired = spec.isRequiredAlpha()
                    || looksLikeAlphaAsset(file, bounds.outMimeType);

            // RGB_565 needs all three conditions: no alpha, the spec allows it, and a weak-tier
            // device. It halves bytes per pixel, for example 1000x1000 goes from 4,000,000 to
            // 2,000,000 bytes.
            boolean allowRgb565 = !alphaRequired
                    && spec.isAllowRgb565()
                    && AppTaskSchedulers.performanceProfile().isWeakTier();

            decode.inPreferredConfig = allowRgb565
                    ? Bitmap.Config.RGB_565
                    : Bitmap.Config.ARGB_8888;
            // Dithering is enabled only for RGB_565, where it smooths the reduced color depth.
            decode.inDither = allowRgb565;

            return BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing or unreadable file gives empty Properties. With a partial read, any keys loaded
     * before the failure are kept.
     */
    @WorkerThread
    @NonNull
    private static Properties readMeta(@Nullable File metaFile) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.readMeta");

        Properties properties = new Properties();

        if (metaFile == null || !metaFile.exists()) {
            return properties;
        }

        try (FileInputStream in = new FileInputStream(metaFile)) {
            properties.load(in);
        } catch (Exception ignored) {
        }

        return properties;
    }

    /**
     * Writes to a .tmp sibling, then replaces the target. A write failure leaves the old metadata
     * as it was. Between the delete and the rename, a reader finds no file and gets empty
     * Properties.
     */
    @WorkerThread
    private static void writeMeta(@Nullable File metaFile,
                                  @Nullable Properties properties) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.writeMeta");

        if (metaFile == null || properties == null) {
            return;
        }

        File tmp = new File(metaFile.getParentFile(), metaFile.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            properties.store(out, null);
            out.flush();
        } catch (Exception ignored) {
            tmp.delete();
            return;
        }

        if (metaFile.exists()) {
            metaFile.delete();
        }
        tmp.renameTo(metaFile);
    }

    /**
     * Returns true only when the renamed file's length equals data.length. Null or empty data, or
     * a cancel before writing, returns false without touching the existing file.
     */
    @WorkerThread
    private static boolean atomicWrite(@Nullable File out,
                                       @Nullable byte[] data,
                                       @Nullable CancelableAssetRequest request) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.atomicWrite");

        if (out == null || data == null || data.length == 0) {
            return false;
        }

        if (request != null && request.isCancelled()) {
            return false;
        }

        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");

        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(data);
            fos.flush();
            try {
                // fsync is best effort. A failure here does not fail the write.
                fos.getFD().sync();
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
            tmp.delete();
            return false;
        }

        if (out.exists()) {
            // The old copy is removed before the rename, so any failure after this point leaves no
            // cached copy.
            out.delete();
        }

        if (!tmp.renameTo(out)) {
            tmp.delete();
            return false;
        }

        // A cancel made after the rename deletes the new file, and the caller's fallback then
        // finds nothing and returns null.
        if (request != null && request.isCancelled()) {
            out.delete();
            return false;
        }

        return out.exists() && out.length() == data.length;
    }

    /**
     * Checks for cancel or thread interrupt after each read chunk and deletes the partial .tmp.
     * Success requires the final file length to equal the number of bytes streamed.
     */
    @WorkerThread
    private static boolean streamToFile(@Nullable File out,
                                        @Nullable ResponseBody body,
                                        @Nullable CancelableAssetRequest request) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.streamToFile");

        if (out == null || body == null) {
            return false;
        }

        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        byte[] buffer = new byte[16 * 1024];
        long totalBytes = 0L;

        try (InputStream in = body.byteStream();
             FileOutputStream fos = new FileOutputStream(tmp)) {

            int read;

            while ((read = in.read(buffer)) != -1) {
                if ((request != null && request.isCancelled()) || Thread.currentThread().isInterrupted()) {
                    tmp.delete();
                    return false;
                }

                fos.write(buffer, 0, read);
                totalBytes += read;
            }

            fos.flush();

            try {
                fos.getFD().sync();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            tmp.delete();
            Log.w(TAG, "Asset stream write failed for " + out.getName(), e);
            return false;
        }

        // An empty body never replaces an existing copy. The .tmp is discarded, and the caller
        // falls back to the old file.
        if (totalBytes <= 0L) {
            tmp.delete();
            return false;
        }

        if (out.exists()) {
            out.delete();
        }

        if (!tmp.renameTo(out)) {
            tmp.delete();
            return false;
        }

        if (request != null && request.isCancelled()) {
            out.delete();
            return false;
        }

        return out.exists() && out.length() == totalBytes;
    }

    /**
     * Cuts the URL at the first '?' or '#', whichever comes first, then matches known extensions
     * ignoring case. For example, "…/a.PNG?v=2" gives ".png", and "…/a.png#x?y" cuts at '#' and
     * also gives ".png". Anything else gives ".bin".
     */
    private static String guessExt(@NonNull String url) {
        int queryIndex = url.indexOf('?');
        int hashIndex = url.indexOf('#');

        int end = url.length();
        if (queryIndex >= 0 && queryIndex < end) {
            end = queryIndex;
        }
        if (hashIndex >= 0 && hashIndex < end) {
            end = hashIndex;
        }

        if (endsWithIgnoreCase(url, end, ".png")) return ".png";
        if (endsWithIgnoreCase(url, end, ".jpg")) return ".jpg";
        if (endsWithIgnoreCase(url, end, ".jpeg")) return ".jpeg";
        if (endsWithIgnoreCase(url, end, ".webp")) return ".webp";
        if (endsWithIgnoreCase(url, end, ".gif")) return ".gif";
        if (endsWithIgnoreCase(url, end, ".webm")) return ".webm";
        if (endsWithIgnoreCase(url, end, ".mp4")) return ".mp4";

        return ".bin";
    }

    /**
     * Tests whether the suffix ends exactly at index end rather than at the string's end. It
     * returns false when end is shorter than the suffix.
     */
    private static boolean endsWithIgnoreCase(@NonNull String value,
                                              int end,
                                              @NonNull String suffix) {
        int suffixLength = suffix.length();
        if (end < suffixLength) {
            return false;
        }

        return value.regionMatches(
                true,
                end - suffixLength,
                suffix,
                0,
                suffixLength
        );
    }

    /**
     * A null or empty prefix becomes "asset_". Other values are used as given.
     */
    private static String safePrefix(@Nullable String namePrefix) {
        return TextUtils.isEmpty(namePrefix) ? "asset_" : namePrefix;
    }

    /**
     * All fetch and decode tasks run on this shared executor, never on the caller's thread.
     */
    private static ExecutorService assetExecutor() {
        return AppTaskSchedulers.assetIoExecutor();
    }

    /**
     * Double-checked lazy creation. The field is re-read under the lock, so two threads cannot
     * each build a cache.
     */
    @NonNull
    private static LruCache<String, Bitmap> bitmapCache() {
        LruCache<String, Bitmap> local = bitmapCache;
        if (local != null) {
            return local;
        }

        synchronized (BITMAP_CACHE_LOCK) {
            if (bitmapCache != null) {
                return bitmapCache;
            }

            // The budget is in bytes, with a floor of 512 KB even when the profile reports less.
            int maxBytes = Math.max(512 * 1024, AppTaskSchedulers.performanceProfile().getBitmapMemoryCacheBytes());
            bitmapCache = new LruCache<String, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Entries are weighed by getByteCount, for example 4,000,000 for a 1000x1000
                    // ARGB_8888 bitmap, to match the byte budget.
                    return value != null ? value.getByteCount() : 0;
                }
            };
            return bitmapCache;
        }
    }

    @NonNull
    private static String buildBitmapCacheKey(@NonNull String url,
                                              @NonNull ImageLoadSpec spec) {
        // "auto565" marks that decoding may pick RGB_565. The decode can still produce ARGB_8888
        // when the device is not weak-tier or the asset looks like it has alpha.
        String alphaKey = spec.isRequiredAlpha() ? "argb8888" : (spec.isAllowRgb565() ? "auto565" : "argb8888");
        // For example, "u#<bucket>#argb8888". The same URL with different buckets or labels gets
        // separate entries.
        return url + "#" + spec.getCacheBucketKey() + "#" + alphaKey;
    }

    @WorkerThread
    @NonNull
    private static File cacheDirectory(@NonNull Context context) {
        // mkdirs is a no-op when the directory already exists. A creation failure surfaces later,
        // when the file write fails.
        File dir = new File(context.getCacheDir(), "remote-config-assets");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Doubles the sample size until both scaled dimensions are at most twice their targets. For
     * example, 4000x3000 with a 500x500 target goes 1, 2, 4: at 4 the result is 1000x750, which is
     * within 1000, so 4 is returned.
     */
    private static int computeInSampleSize(@NonNull BitmapFactory.Options bounds,
                                           int targetWidth,
                                           int targetHeight) {
        int sampleSize = 1;
        // Unknown bounds, where the bounds pass failed and outWidth is negative, are clamped to 1,
        // which leads to a sample size of 1.
        int width = Math.max(1, bounds.outWidth);
        int height = Math.max(1, bounds.outHeight);

        while ((width / sampleSize) > (targetWidth * 2)
                || (height / sampleSize) > (targetHeight * 2)) {
            sampleSize *= 2;
        }

        return Math.max(1, sampleSize);
    }

    /**
     * Treats PNG and GIF as possibly transparent, by MIME type or file-name extension. JPEG, WebP
     * and others are treated as opaque.
     */
    private static boolean looksLikeAlphaAsset(@NonNull File file,
                                               @Nullable String mimeType) {
        if (mimeType != null) {
            String normalizedMimeType = mimeType.toLowerCase(Locale.US);
            if (normalizedMimeType.contains("png") || normalizedMimeType.contains("gif")) {
                return true;
            }
        }

        String name = file.getName();
        return endsWithIgnoreCase(name, name.length(), ".png")
                || endsWithIgnoreCase(name, name.length(), ".gif");
    }

    /**
     * The modification time serves as a last-use marker for pruneCacheDir. A failure to set it is
     * ignored.
     */
    private static void touchFile(@NonNull File file) {
        try {
            file.setLastModified(System.currentTimeMillis());
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips .tmp files so in-progress writes are never deleted. .properties files count toward the
     * total and are sorted like assets, by their own modification time.
     */
    @WorkerThread
    private static void pruneCacheDir(@Nullable File dir, long maxBytes) {
        MainThreadGuard.assertNotMainThread("RemoteConfigAssetStore.pruneCacheDir");

        if (dir == null || maxBytes <= 0L) {
            return;
        }

        File[] files = dir.listFiles(file ->
                file != null && file.isFile() && !file.getName().endsWith(".tmp"));
        if (files == null || files.length == 0) {
            return;
        }

        long totalBytes = 0L;
        for (File file : files) {
            totalBytes += Math.max(0L, file.length());
        }

        // For example, with a 10 MB budget and 12 MB on disk, the oldest files are deleted until
        // the running total is at most 10 MB.
        if (totalBytes <= maxBytes) {
            return;
        }

        // Evict least recently touched files first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (totalBytes <= maxBytes) {
                return;
            }

            long length = Math.max(0L, file.length());
            // Only a successful delete reduces the total. A file that cannot be deleted is passed
            // over and the next oldest is tried.
            if (file.delete()) {
                totalBytes -= length;
                File props = new File(file.getParentFile(), file.getName() + ".properties");
                if (props.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    props.delete();
                }
            }
        }
    }

    /**
     * Produces a 40-character lowercase hex string from the 20-byte digest, high nibble first. A
     * null value hashes as an empty string.
     */
    private static String sha1(String value) throws Exception {
        String safeValue = value == null ? "" : value;
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] bytes = digest.digest(safeValue.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // The & 0xF strips sign extension, so a negative byte such as 0xAB still maps to 'a'
            // then 'b'.
            builder.append(HEX_CHARS[(b >> 4) & 0xF]);
            builder.append(HEX_CHARS[b & 0xF]);
        }

        return builder.toString();
    }

    /**
     * Skips leading spaces, tabs, CR and LF. It is true only when the first other byte is '{', so
     * JSON arrays and all-whitespace input count as non-JSON.
     */
    private static boolean looksLikeJson(byte[] bytes) {
        int i = 0;
        int n = bytes.length;

        while (i < n && (bytes[i] == ' ' || bytes[i] == '\n' || bytes[i] == '\r' || bytes[i] == '\t')) {
            i++;
        }

        return i < n && bytes[i] == '{';
    }

    @NonNull
    private static String safeString(@Nullable String value) {
        return value != null ? value : "";
    }

    /**
     * With no request, this result cannot be suppressed by a cancel.
     */
    private static void postBitmap(@NonNull BitmapCallback callback,
                                   @Nullable Bitmap bitmap) {
        postBitmap(callback, bitmap, null);
    }

    private static void postFile(@NonNull FileCallback callback,
                                 @Nullable File file) {
        postFile(callback, file, null);
    }

    /**
     * Checks cancel both before posting and again on the main thread, so a cancel made between the
     * post and the run still suppresses the callback.
     */
    private static void postBitmap(@NonNull BitmapCallback callback,
                                   @Nullable Bitmap bitmap,
                                   @Nullable CancelableAssetRequest request) {
        if (callback == null) {
            return;
        }
        if (request != null && request.isCancelled()) {
            return;
        }
        mainHandler.post(() -> {
            if (request != null && request.isCancelled()) {
                return;
            }
            callback.onResult(bitmap);
        });
    }

    private static void postFile(@NonNull FileCallback callback,
                                 @Nullable File file,
                                 @Nullable CancelableAssetRequest request) {
        if (callback == null) {
            return;
        }
        if (request != null && request.isCancelled()) {
            return;
        }
        mainHandler.post(() -> {
            if (request != null && request.isCancelled()) {
                return;
            }
            callback.onResult(file);
        });
    }

    /**
     * Always invoked on the main thread. Null means no bitmap could be produced.
     */
    public interface BitmapCallback {
        void onResult(@Nullable Bitmap bitmap);
    }

    /**
     * Always invoked on the main thread. Null means no file, neither fresh nor older, was
     * available.
     */
    public interface FileCallback {
        void onResult(@Nullable File file);
    }

    /**
     * Cancelling suppresses any pending callback for this request.
     */
    public interface CancelableAssetRequest {
        void cancel();

        boolean isCancelled();
    }

    /**
     * Pairs the cancelled flag with the latest attached Call, so cancel can abort a network
     * request already in flight.
     */
    private static final class CancelableAssetRequestImpl implements CancelableAssetRequest {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private volatile Call activeCall;

        @Override
        public void cancel() {
            // compareAndSet lets only the first cancel abort the Call, so repeated cancels are
            // harmless.
            if (cancelled.compareAndSet(false, true)) {
                Call call = activeCall;
                if (call != null) {
                    call.cancel();
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * Closes the race in which cancel ran before any Call was attached and found activeCall
         * null: the Call is cancelled here as soon as it is attached.
         */
        void attachCall(@Nullable Call call) {
            this.activeCall = call;
            if (call != null && isCancelled()) {
                call.cancel();
            }
        }
    }

    /**
     * Returned for rejected input. cancel does nothing, and isCancelled is always false, so the
     * already-posted null result is still delivered.
     */
    private static final CancelableAssetRequest NO_OP_REQUEST = new CancelableAssetRequest() {
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Lowercase hex digits indexed by nibble value in sha1.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
}
