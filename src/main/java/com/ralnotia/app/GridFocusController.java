/*
 * Moves focus to a given adapter position in a leanback VerticalGridView, retrying on the grid's
 * handler while that row has no bound view holder yet. focus() stamps each request with a new
 * generation number and starts requestFocusInternal(). That method selects and scrolls to the row,
 * focuses the row's item view once it exists, and otherwise posts another try. Any later focus(),
 * cancelPending() or dispose() call bumps the shared counter, so older retries drop out. Retries
 * also stop once the activity is finishing or destroyed.
 */
package com.ralnotia.app;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Shared helper for waiting until a VerticalGridView has attached items before requesting focus.
 */
public final class GridFocusController {

    /**
     * Tries run with attempt 0 to 8, so after about 8 × 24 = 192 ms of delays the request gives up
     * on the row and focuses the grid itself.
     */
    private static final int MAX_ATTEMPTS = 8;
    private static final long RETRY_DELAY_MS = 24;

    /**
     * Held weakly so posted retries do not keep the activity reachable.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * A request stays live only while the number it captured still equals this counter.
     */
    private int requestGeneration;

    public GridFocusController(@NonNull Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void focus(@Nullable VerticalGridView grid, int targetIndex) {
        if (grid == null) {
            return;
        }
        // A negative index is clamped, so focus(grid, -3) targets row 0.
        int safeIndex = Math.max(0, targetIndex);
        final int generation = ++requestGeneration;
        requestFocusInternal(grid, safeIndex, 0, generation);
    }

    public void ensureVisible(@Nullable VerticalGridView grid, int targetIndex) {
        if (grid == null || targetIndex < 0) {
            return;
        }
        // Scrolls only when the row has no bound holder, so a row already on screen is left where
        // it is.
        if (grid.findViewHolderForAdapterPosition(targetIndex) == null) {
            grid.scrollToPosition(targetIndex);
        }
    }

    public void cancelPending() {
        requestGeneration++;
    }

    /**
     * Has the same effect as cancelPending(): bumping the generation makes every posted retry see
     * itself as stale.
     */
    public void dispose() {
        requestGeneration++;
    }

    private void requestFocusInternal(@NonNull VerticalGridView grid,
                                      int targetIndex,
                                      int attempt,
                                      int generation) {
        if (!isRequestAlive(generation)) {
            return;
        }
        // Selection is set on every attempt, so the grid's selected position already points at the
        // target before its view is bound.
        grid.setSelectedPosition(targetIndex);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(targetIndex);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        // The scroll runs before the attempt limit check, so the final try still brings the row
        // into view before the grid takes focus.
        grid.scrollToPosition(targetIndex);
        if (attempt >= MAX_ATTEMPTS) {
            grid.requestFocus();
            return;
        }
        grid.postDelayed(
                () -> {
                    // Checked again when the runnable fires, because a newer request or the
                    // activity's end may have come during the delay.
                    if (isRequestAlive(generation)) {
                        requestFocusInternal(grid, targetIndex, attempt + 1, generation);
                    }
                },
                RETRY_DELAY_MS);
    }

    private boolean isRequestAlive(int generation) {
        if (generation != requestGeneration) {
            return false;
        }
        Activity activity = activityRef.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
