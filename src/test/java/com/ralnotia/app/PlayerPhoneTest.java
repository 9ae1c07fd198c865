package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendStandIn;

/**
 * The player on a phone held upright (its own class: the device class is kept for the JVM): the
 * mobile buttons open the channel overlay, step from a category to its channels and back, and
 * close it; a recreated player restores the overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
public class PlayerPhoneTest {
    private PlayerActivity activity;

    @Test
    public void mobileButtonsStepBetweenCategoriesAndChannels() throws Exception {
        // Frames advance the clock only when the test idles it (UiJankTracker asks for every frame).
        ShadowChoreographer.setPaused(true);
        BackendStandIn backend = StandIns.startBackend(0, StandIns.dataWithoutEntryAd());
        backend.devices().setPaid(SubscriptionManager.getOrCreateInstallationId(RuntimeEnvironment.getApplication()), true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        Intent intent = StandIns.playerIntent(backend);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        // The button opens nothing until the view model's sections have reached the activity.
        PlayerScreenViewModel viewModel = new ViewModelProvider(activity).get(PlayerScreenViewModel.class);
        await(() -> view(R.id.player_mobile_open_channels_button).isShown()
                && !viewModel.getUiState().getValue().getBrowse().getCountries().isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        view(R.id.player_mobile_open_channels_button).performClick();
        await(() -> countries().findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.VISIBLE, view(R.id.player_country_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.player_channel_panel).getVisibility());
        assertFalse(view(R.id.player_mobile_back_to_categories_button).isShown());
        assertTrue(view(R.id.player_mobile_close_overlay_button).isShown());

        countries().findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> view(R.id.player_channel_panel).getVisibility() == View.VISIBLE && channelRows() == 2);
        assertEquals(View.GONE, view(R.id.player_country_panel).getVisibility());
        assertTrue(view(R.id.player_mobile_back_to_categories_button).isShown());

        // Recreated from its saved state, the player opens the overlay again at the same step.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup(saved);
        activity = controller.get();
        await(() -> view(R.id.player_channel_overlay).isShown() && view(R.id.player_channel_panel).isShown()
                && channelRows() == 2);

        view(R.id.player_mobile_back_to_categories_button).performClick();
        await(() -> view(R.id.player_country_panel).isShown() && !view(R.id.player_mobile_back_to_categories_button).isShown());
        assertEquals(View.GONE, view(R.id.player_channel_panel).getVisibility());

        // One left swipe over the overlay's backdrop, off the panels, acts once: the step moves
        // to the channels (and the backdrop's tap closes the overlay), but no favourite is toggled.
        View overlay = view(R.id.player_channel_overlay);
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        swipe(at[0] + 380, at[0] + 40, at[1] + overlay.getHeight() - 4);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(FavoritesManager.getInstance(activity).getFavoriteKeys().isEmpty());

        view(R.id.player_mobile_close_overlay_button).performClick();
        await(() -> view(R.id.player_mobile_open_channels_button).isShown());
        assertEquals(View.GONE, view(R.id.player_channel_overlay).getVisibility());
        controller.close();
    }

    private void swipe(float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step < 5; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10L, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5f, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50L, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private RecyclerView countries() {
        return activity.findViewById(R.id.player_country_list);
    }

    private int channelRows() {
        return ((RecyclerView) activity.findViewById(R.id.player_channel_list)).getAdapter().getItemCount();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        StandIns.awaitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
