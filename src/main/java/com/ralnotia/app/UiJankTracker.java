package com.ralnotia.app;

import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Watches frame times on the main thread between start() and stop() and logs every slow frame
 * with the screen name and the current state label. A frame is slow when the gap since the
 * previous frame exceeds SLOW_FRAME_FACTOR frame budgets of the root view's display.
 */
final class UiJankTracker implements Choreographer.FrameCallback {
    private static final String TAG = "RalnoTia.Jank";
    private static final float DEFAULT_REFRESH_RATE_HZ = 60f;
    private static final float SLOW_FRAME_FACTOR = 1.5f;

    private final String screenName;
    @Nullable
    private final View rootView;
    private String stateLabel = "";
    private boolean running;
    private long frameBudgetNanos;
    private long lastFrameTimeNanos;
    private int frameCount;
    private int slowFrameCount;

    UiJankTracker(String screenName, @Nullable View rootView) {
        this.screenName = screenName != null ? screenName : "";
        this.rootView = rootView;
    }

    void start() {
        if (running) {
            return;
        }
        running = true;
        frameBudgetNanos = resolveFrameBudgetNanos();
        lastFrameTimeNanos = 0L;
        frameCount = 0;
        slowFrameCount = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    void stop() {
        if (!running) {
            return;
        }
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        Log.i(TAG, "jank_summary screen=" + screenName + " frames=" + frameCount + " slow=" + slowFrameCount);
    }

    void setStateLabel(String label) {
        stateLabel = label != null ? label : "";
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (lastFrameTimeNanos > 0L) {
            long intervalNanos = frameTimeNanos - lastFrameTimeNanos;
            frameCount++;
            if (intervalNanos > frameBudgetNanos * SLOW_FRAME_FACTOR) {
                slowFrameCount++;
                Log.w(TAG, "slow_frame screen=" + screenName
                        + " state=" + stateLabel
                        + " frameMs=" + (intervalNanos / 1_000_000L)
                        + " droppedFrames=" + (intervalNanos / frameBudgetNanos - 1L));
            }
        }
        lastFrameTimeNanos = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }

    private long resolveFrameBudgetNanos() {
        // Before the view is attached there is no display; 60 Hz is assumed then.
        Display display = rootView != null ? rootView.getDisplay() : null;
        float refreshRate = display != null ? display.getRefreshRate() : 0f;
        if (refreshRate <= 1f) {
            refreshRate = DEFAULT_REFRESH_RATE_HZ;
        }
        return (long) (1_000_000_000L / refreshRate);
    }
}
