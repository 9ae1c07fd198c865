/*
 * Works out what kind of device the app runs on and how much UI work it can afford. isTelevision
 * gathers TV signals from the UI mode, package features, the ro.build.characteristics system
 * property and the model name. resolveDeviceClass combines that with touch support, smallest
 * width, keyboard and UI mode type, then hands them to the pure classifyDeviceClass.
 * resolvePerformanceProfile reads memory figures from ActivityManager and DeviceCompatibility's
 * weak-hardware check to pick a weak or normal UiPerformanceProfile. The TV result, performance
 * profile, characteristics string and reflective getter are cached in static volatile fields for
 * the life of the process.
 */
package com.ralnotia.app;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

public final class DeviceProfile {
    /**
     * Memory class in MB. A class at or below 192 counts as constrained.
     */
    static final int CONSTRAINED_HEAP_MEMORY_CLASS_MB = 192;
    /**
     * 64 MiB. A runtime max heap strictly below this counts as constrained.
     */
    static final long CONSTRAINED_RUNTIME_HEAP_BYTES = 64L * 1024L * 1024L;
    /**
     * 1500 MiB, about 1.57 GB. Total device memory strictly below this counts as constrained.
     */
    static final long CONSTRAINED_TOTAL_MEMORY_BYTES = 1_500L * 1024L * 1024L;
    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;
    private static final int DESKTOP_MIN_SMALLEST_WIDTH_DP = 700;

    /**
     * Stays null until the first detection with a non-null context. After that, the answer is
     * fixed for the process whatever Context later callers pass.
     */
    private static volatile Boolean cachedIsTelevision;
    private static volatile UiPerformanceProfile cachedPerformanceProfile;
    private static volatile String cachedBuildCharacteristics;
    private static volatile Method systemPropertiesGet;
    private static final Object SYSTEM_PROPERTIES_LOCK = new Object();

    private DeviceProfile() {
    }

    /** Classifies an Android device as a television/leanback-class box. */
    public static boolean isTelevision(Context context) {
        // Concurrent first calls may each run detection, but they compute and store the same
        // value.
        Boolean cached = cachedIsTelevision;
        if (cached != null) {
            return cached;
        }
        // A null context returns false without caching, so a later call with a real context still
        // runs detection.
        if (context == null) {
            return false;
        }
        // Each probe below can only set detected to true and runs in its own try block, so one
        // failing probe cannot cancel a positive from another.
        boolean detected = false;
        try {
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                detected = true;
            }
        } catch (Exception ignored) {
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
                    detected = true;
                }
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                    detected = true;
                }
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
                    detected = true;
                }
                if (packageManager.hasSystemFeature("android.hardware.type.television")) {
                    detected = true;
                }
            }
        } catch (Exception ignored) {
        }
        try {
            String characteristics = cachedBuildCharacteristics;
            if (characteristics == null) {
                // A null result, from a missing property or failed reflection, leaves the cache
                // null, so the lookup is retried on a later uncached call.
                characteristics = getSystemProperty("ro.build.characteristics");
                cachedBuildCharacteristics = characteristics;
            }
            if (characteristics != null) {
                String lower = characteristics.toLowerCase(Locale.US);
                // The property is a comma-separated list. For example, "mbx,nosdcard" yields the
                // part "mbx", which counts as TV.
                String[] parts = lower.split(",");
                for (String part : parts) {
                    String value = part != null ? part.trim() : "";
                    if (value.equals("tv") || value.equals("mbx")) {
                        detected = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            String model = Build.MODEL != null ? Build.MODEL.toLowerCase(Locale.US) : "";
            // Model substrings are the last signal. Any model name containing words such as
            // "shield" or "bravia" is treated as TV.
            if (model.contains("tv box")
                    || model.contains("tvbox")
                    || model.contains("tv-box")
                    || model.contains("smarttv")
                    || model.contains("smart-tv")
                    || model.contains("googletv")
                    || model.contains("google tv")
                    || model.contains("fire tv")
                    || model.contains("firetv")
                    || model.contains("bravia")
                    || model.contains("shield")
                    || model.contains("mibox")
                    || model.contains("mi box")) {
                detected = true;
            }
        } catch (Exception ignored) {
        }
        cachedIsTelevision = detected;
        return detected;
    }

    /**
     * A touchscreen or faketouch feature returns true immediately. Only an explicit
     * TOUCHSCREEN_NOTOUCH configuration yields false; a null context or failed probes default to
     * true.
     */
    public static boolean isTouchPrimary(Context context) {
        if (context == null) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true;
                if (pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH)) return true;
            }
        } catch (Exception ignored) {
        }
        try {
            Configuration config = context.getResources().getConfiguration();
            if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) return false;
        } catch (Exception ignored) {
        }
        return true;
    }

    public static boolean shouldUseTvUi(Context context) {
        return resolveDeviceClass(context) == DeviceClass.TV;
    }

    public static boolean shouldUseTouchMobileUi(Context context) {
        DeviceClass deviceClass = resolveDeviceClass(context);
        return deviceClass == DeviceClass.PHONE || deviceClass == DeviceClass.TABLET;
    }

    public static DeviceClass resolveDeviceClass(Context context) {
        // A null context classifies as PHONE.
        if (context == null) {
            return DeviceClass.PHONE;
        }
        boolean tvSignal = isTelevision(context);
        boolean touchPrimary = isTouchPrimary(context);
        // If the configuration or UiModeManager cannot be read, these defaults stay: 0 dp, no
        // keyboard and an undefined mode type. For a non-touch device they lead to TV.
        int smallestWidthDp = 0;
        boolean hasPhysicalKeyboard = false;
        int uiModeType = Configuration.UI_MODE_TYPE_UNDEFINED;
        try {
            Configuration config = context.getResources().getConfiguration();
            if (config != null) {
                smallestWidthDp = config.smallestScreenWidthDp;
                // Any keyboard type other than KEYBOARD_NOKEYS counts as physical.
                hasPhysicalKeyboard = config.keyboard != Configuration.KEYBOARD_NOKEYS;
            }
        } catch (Exception ignored) {
        }
        try {
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (manager != null) {
                uiModeType = manager.getCurrentModeType();
            }
        } catch (Exception ignored) {
        }
        return classifyDeviceClass(tvSignal, touchPrimary, smallestWidthDp, hasPhysicalKeyboard, uiModeType);
    }

    /**
     * A TV signal wins first. Touch devices split into TABLET at 600 dp smallest width or more and
     * PHONE below. Non-touch devices become DESKTOP in desk mode, or with a keyboard and at least
     * 700 dp, and TV otherwise. For example, no TV signal, no touch and a keyboard give TV at 650
     * dp and DESKTOP at 720 dp.
     */
    static DeviceClass classifyDeviceClass(
            boolean tvSignal,
            boolean touchPrimary,
            int smallestWidthDp,
            boolean hasPhysicalKeyboard,
            int uiModeType
    ) {
        if (tvSignal) {
            return DeviceClass.TV;
        }
        if (touchPrimary) {
            return smallestWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP ? DeviceClass.TABLET : DeviceClass.PHONE;
        }
        if (uiModeType == Configuration.UI_MODE_TYPE_DESK) {
            return DeviceClass.DESKTOP;
        }
        if (hasPhysicalKeyboard && smallestWidthDp >= DESKTOP_MIN_SMALLEST_WIDTH_DP) {
            return DeviceClass.DESKTOP;
        }
        return DeviceClass.TV;
    }

    public static UiPerformanceProfile resolvePerformanceProfile(Context context) {
        // The first result is cached for the process. This includes a profile computed with a null
        // context, where the memory figures stay at their maximum.
        UiPerformanceProfile cached = cachedPerformanceProfile;
        if (cached != null) {
            return cached;
        }
        boolean lowRamDevice = false;
        // The MAX_VALUE defaults mean an unreadable memory class or total memory never marks the
        // device as constrained.
        int memoryClass = Integer.MAX_VALUE;
        long totalMemoryBytes = Long.MAX_VALUE;
        if (context != null) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    lowRamDevice = manager.isLowRamDevice();
                    // Takes the smaller of the standard and large-heap classes. For example, 256
                    // and 512 give 256, which is above the 192 MB threshold.
                    memoryClass = Math.min(manager.getMemoryClass(), manager.getLargeMemoryClass());
                    totalMemoryBytes = readTotalMemoryBytes(manager);
                }
            } catch (Exception ignored) {
            }
        }
        boolean weakHardware = DeviceCompatibility.isWeakStreamingHardwareDevice();
        UiPerformanceProfile profile;
        if (isWeakPerformanceTier(
                lowRamDevice,
                memoryClass,
                totalMemoryBytes,
                weakHardware,
                Build.VERSION.SDK_INT)) {
            profile = UiPerformanceProfile.weakProfile(lowRamDevice, weakHardware);
        } else {
            profile = UiPerformanceProfile.normalProfile(lowRamDevice, weakHardware);
        }
        cachedPerformanceProfile = profile;
        return profile;
    }

    /**
     * Unlike the performance tier, this also treats a runtime max heap under 64 MiB as
     * constrained. It ignores chip and SDK, is recomputed on each call, and returns false on any
     * failure.
     */
    public static boolean isConstrainedMemoryDevice(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            return isConstrainedMemoryProfile(
                    manager.isLowRamDevice(),
                    Math.min(manager.getMemoryClass(), manager.getLargeMemoryClass()),
                    readTotalMemoryBytes(manager)
            ) || isConstrainedRuntimeHeap(Runtime.getRuntime().maxMemory());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Weak tier: a constrained memory profile (OS low-RAM flag, memory class at
     * or under 192 MiB, or total memory under ~1.5 GB), decoder-weak streaming
     * hardware, or Android 6 / API 23 and older.
     */
    static boolean isWeakPerformanceTier(
            boolean lowRamDevice,
            int memoryClassMb,
            long totalMemoryBytes,
            boolean weakStreamingHardwareDevice,
            int sdkInt
    ) {
        return isConstrainedMemoryProfile(lowRamDevice, memoryClassMb, totalMemoryBytes)
                || weakStreamingHardwareDevice
                || sdkInt <= Build.VERSION_CODES.M;
    }

    /**
     * For example, a device that is not low-RAM, with class 256 MB and 2 GiB total memory, is not
     * constrained; the same device with 1 GiB total is.
     */
    static boolean isConstrainedMemoryProfile(boolean lowRamDevice, int memoryClassMb, long totalMemoryBytes) {
        return lowRamDevice
                || memoryClassMb <= CONSTRAINED_HEAP_MEMORY_CLASS_MB
                || isConstrainedTotalMemory(totalMemoryBytes);
    }

    private static long readTotalMemoryBytes(ActivityManager manager) {
        if (manager == null) {
            return Long.MAX_VALUE;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed MemoryInfo in place, and totalMem is read from it
        // afterwards.
        manager.getMemoryInfo(info);
        return info.totalMem;
    }

    private static String getSystemProperty(String name) {
        try {
            Method getMethod = systemPropertiesGet;
            if (getMethod == null) {
                // Double-checked locking on the volatile field, so the reflective lookup runs at
                // most once when it succeeds. A failed lookup leaves the field null and is retried
                // on the next call.
                synchronized (SYSTEM_PROPERTIES_LOCK) {
                    getMethod = systemPropertiesGet;
                    if (getMethod == null) {
                        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                        getMethod = systemProperties.getMethod("get", String.class);
                        systemPropertiesGet = getMethod;
                    }
                }
            }
            // SystemProperties.get is static, so invoke takes a null receiver.
            Object result = getMethod.invoke(null, name);
            if (result != null) {
                return String.valueOf(result);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static boolean isConstrainedRuntimeHeap(long maxMemoryBytes) {
        // Zero or negative values are treated as unknown, not constrained.
        return maxMemoryBytes > 0L && maxMemoryBytes < CONSTRAINED_RUNTIME_HEAP_BYTES;
    }

    static boolean isConstrainedTotalMemory(long totalMemoryBytes) {
        return totalMemoryBytes > 0L && totalMemoryBytes < CONSTRAINED_TOTAL_MEMORY_BYTES;
    }

    public enum DeviceClass {
        TV,
        PHONE,
        TABLET,
        DESKTOP
    }
}
