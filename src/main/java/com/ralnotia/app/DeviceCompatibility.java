/*
 * Classifies the running device's chip family from Build strings and recognises hardware-decoder
 * failures from player errors. Build.HARDWARE, MANUFACTURER, BOARD and MODEL are trimmed and
 * lower-cased once, when the class loads. The no-argument checks read those cached values, while
 * each string-taking twin normalises its own arguments per call, so the same rules can run on any
 * values. The weak-hardware check combines the problematic-decoder and Amlogic-like checks, and
 * the legacy-input check builds on it.
 */
package com.ralnotia.app;

import android.media.MediaCodec;
import android.os.Build;

import java.util.Locale;
import java.util.regex.Pattern;

final class DeviceCompatibility {
    private static final int LEGACY_ANDROID_SDK_THRESHOLD = 22;
    private static final String AMLOGIC_TOKEN = "amlogic";
    private static final String AMLOGIC_BOARD_PREFIX = "meson";
    private static final String M201C_BOARD_TOKEN = "m201c";
    private static final String MBOX_MODEL_TOKEN = "mbox";

    private static final String[] PROBLEMATIC_DEVICE_TOKENS = {
            "amlogic",
            "rockchip",
            "allwinner"
    };

    /** The ION allocator as a word of its own, not "ion" inside "exception" or "connection". */
    private static final Pattern ION_WORD = Pattern.compile("\\bion\\b");

    private static final String[] HARDWARE_FAILURE_TOKENS = {
            "no such device",
            "storemetadatainbuffers",
            "nbuffercountactual",
            "unsupportedsetting",
            "omx.amlogic",
            "omx.rk",
            "c2.rk"
    };

    /**
     * Normalised at class load. A null Build field becomes an empty string, which makes every
     * token check on it false.
     */
    private static final String NORM_HARDWARE = normalize(Build.HARDWARE);
    private static final String NORM_MANUFACTURER = normalize(Build.MANUFACTURER);
    private static final String NORM_BOARD = normalize(Build.BOARD);
    private static final String NORM_MODEL = normalize(Build.MODEL);

    private DeviceCompatibility() {
    }

    static boolean isKnownProblematicDecoderDevice() {
        // Plain substring match of the three vendor tokens against hardware, manufacturer and
        // board. MODEL is not consulted here, unlike in the Amlogic-like check.
        return containsAnyToken(NORM_HARDWARE, PROBLEMATIC_DEVICE_TOKENS)
                || containsAnyToken(NORM_MANUFACTURER, PROBLEMATIC_DEVICE_TOKENS)
                || containsAnyToken(NORM_BOARD, PROBLEMATIC_DEVICE_TOKENS);
    }

    static boolean isLikelyAmlogicLikeDevice() {
        // True if any of the four fields contains "amlogic" or the board starts with "meson". For
        // example, board "meson8" with hardware "unknown" still counts.
        return NORM_HARDWARE.contains(AMLOGIC_TOKEN)
                || NORM_MANUFACTURER.contains(AMLOGIC_TOKEN)
                || NORM_BOARD.contains(AMLOGIC_TOKEN)
                || NORM_MODEL.contains(AMLOGIC_TOKEN)
                || NORM_BOARD.startsWith(AMLOGIC_BOARD_PREFIX);
    }

    /**
     * Broad "weak / fragile media stack" check: a known problematic decoder SoC
     * or an Amlogic-like device.
     */
    static boolean isWeakStreamingHardwareDevice() {
        return isKnownProblematicDecoderDevice() || isLikelyAmlogicLikeDevice();
    }

    static boolean shouldAvoidSurfaceViewOutput() {
        // An "mbox" model on an "m201c" board is exempt and returns false, even though it would
        // otherwise match as Amlogic-like.
        if (NORM_MODEL.contains(MBOX_MODEL_TOKEN) && NORM_BOARD.contains(M201C_BOARD_TOKEN)) {
            return false;
        }
        return isLikelyAmlogicLikeDevice();
    }

    static boolean isKnownProblematicDecoderDevice(String hardware, String manufacturer, String board) {
        return containsAnyToken(normalize(hardware), PROBLEMATIC_DEVICE_TOKENS)
                || containsAnyToken(normalize(manufacturer), PROBLEMATIC_DEVICE_TOKENS)
                || containsAnyToken(normalize(board), PROBLEMATIC_DEVICE_TOKENS);
    }

    /**
     * Each argument is normalised here per call, so null or mixed-case inputs behave like the
     * cached Build values.
     */
    static boolean isLikelyAmlogicLikeDevice(String hardware, String manufacturer, String board, String model) {
        return containsAmlogicToken(hardware)
                || containsAmlogicToken(manufacturer)
                || containsAmlogicToken(board)
                || containsAmlogicToken(model)
                || normalize(board).startsWith(AMLOGIC_BOARD_PREFIX);
    }

    /**
     * String-based counterpart of {@link #isWeakStreamingHardwareDevice()},
     * mirroring {@link #isLikelyAmlogicLikeDevice(String, String, String, String)}.
     */
    static boolean isWeakStreamingHardwareDevice(String hardware, String manufacturer, String board, String model) {
        return isKnownProblematicDecoderDevice(hardware, manufacturer, board)
                || isLikelyAmlogicLikeDevice(hardware, manufacturer, board, model);
    }

    static boolean shouldAvoidSurfaceViewOutput(String hardware, String manufacturer, String board, String model) {
        if (normalize(model).contains(MBOX_MODEL_TOKEN) && normalize(board).contains(M201C_BOARD_TOKEN)) {
            return false;
        }
        return isLikelyAmlogicLikeDevice(hardware, manufacturer, board, model);
    }

    /** Legacy input path: API 23 or older on weak streaming hardware. */
    static boolean isLegacyRemoteInputDevice() {
        // VERSION_CODES.M is API 23, so API 23 and below qualify only when the hardware is also
        // weak.
        return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M && isWeakStreamingHardwareDevice();
    }

    /**
     * Checks the error string first, then walks the throwable and its cause chain. A
     * MediaCodec.CodecException anywhere in the chain counts as a hardware failure whatever its
     * message.
     */
    static boolean matchesHardwareDecoderFailure(String errorString, Throwable throwable) {
        String normalizedError = normalize(errorString);
        // Failure tokens match as plain substrings, while "ion" must be a whole word. For example,
        // "ion alloc failed" matches, but "connection reset" does not.
        if (containsAnyToken(normalizedError, HARDWARE_FAILURE_TOKENS) || ION_WORD.matcher(normalizedError).find()) {
            return true;
        }

        Throwable cursor = throwable;
        while (cursor != null) {
            if (cursor instanceof MediaCodec.CodecException) {
                return true;
            }
            String normalizedMessage = normalize(cursor.getMessage());
            if (containsAnyToken(normalizedMessage, HARDWARE_FAILURE_TOKENS) || ION_WORD.matcher(normalizedMessage).find()) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private static boolean containsAnyToken(String value, String[] tokens) {
        // An empty value returns false early, and empty tokens are skipped, so an empty string
        // never matches.
        if (value.isEmpty()) {
            return false;
        }
        for (String token : tokens) {
            if (!token.isEmpty() && value.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAmlogicToken(String value) {
        return normalize(value).contains(AMLOGIC_TOKEN);
    }

    /**
     * Lower-casing with Locale.US keeps results independent of the device locale, for example the
     * Turkish dotless i.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}
