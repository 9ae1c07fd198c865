/*
 * Initialises app-wide services at process start and tracks whether any activity is visible.
 * Foreground and background transitions are reported to AnalyticsManager through
 * AppStartupWarmup.dispatchIo. A count of started activities drives the transitions: the first
 * start enters the foreground at once, and the last stop schedules a delayed background check that
 * any new start cancels. Memory-trim callbacks are forwarded to RemoteConfigAssetStore.
 */
package com.ralnotia.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public class RalnoTiaApp extends Application {
    /**
     * Grace period before declaring background. A stop quickly followed by a start, as in a
     * configuration change, then reports no background/foreground pair.
     */
    private static final long BACKGROUND_DELAY_MS = 750L;

    private final AtomicInteger startedActivities = new AtomicInteger(0);
    private final Handler lifecycleHandler = new Handler(Looper.getMainLooper());
    private volatile boolean inForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The performance profile is resolved first because the task schedulers are initialised
        // from it. This also fills DeviceProfile's cache for later callers.
        AppTaskSchedulers.initialize(DeviceProfile.resolvePerformanceProfile(this));
        AppDataScope.initialize();
        AppStartupWarmup.start(this);
        HttpClientFactory.initialize(this);
        HttpClientFactory.getApiClient();
        final Runnable backgroundRunnable = () -> {
            // Re-checks the count when it runs, since an activity may have started during the
            // delay.
            if (startedActivities.get() == 0 && inForeground) {
                inForeground = false;
                AppStartupWarmup.dispatchIo(() -> AnalyticsManager.getInstance(RalnoTiaApp.this).onEnterBackground());
            }
        };

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                int started = startedActivities.incrementAndGet();
                // Cancels any pending background check, so a quick return produces no background
                // transition.
                lifecycleHandler.removeCallbacks(backgroundRunnable);
                if (started == 1 && !inForeground) {
                    inForeground = true;
                    AppStartupWarmup.dispatchIo(() -> AnalyticsManager.getInstance(RalnoTiaApp.this).onEnterForeground());
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                int started = startedActivities.decrementAndGet();
                // Clamps the count at zero if stops outnumber starts, so the next start still
                // reaches 1 and reports foreground.
                if (started < 0) {
                    startedActivities.set(0);
                    started = 0;
                }
                if (started == 0 && inForeground) {
                    lifecycleHandler.postDelayed(backgroundRunnable, BACKGROUND_DELAY_MS);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Let the remote config asset cache release memory for this trim level.
        RemoteConfigAssetStore.trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory is passed on as the strongest trim level.
        RemoteConfigAssetStore.trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }
}
