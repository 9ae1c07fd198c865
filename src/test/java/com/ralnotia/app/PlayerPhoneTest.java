package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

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
 * close it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
public class PlayerPhoneTest {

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
        PlayerActivity activity = controller.get();
        View open = activity.findViewById(R.id.player_mobile_open_channels_button);
        View close = activity.findViewById(R.id.player_mobile_close_overlay_button);
        View back = activity.findViewById(R.id.player_mobile_back_to_categories_button);
        View countryPanel = activity.findViewById(R.id.player_country_panel);
        View channelPanel = activity.findViewById(R.id.player_channel_panel);
        RecyclerView countries = activity.findViewById(R.id.player_country_list);
        RecyclerView channels = activity.findViewById(R.id.player_channel_list);
        await(() -> open.isShown() && ChannelRepository.getInstance(activity).hasData());

        open.performClick();
        await(() -> countries.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.VISIBLE, countryPanel.getVisibility());
        assertEquals(View.GONE, channelPanel.getVisibility());
        assertFalse(back.isShown());
        assertTrue(close.isShown());

        countries.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> channelPanel.getVisibility() == View.VISIBLE && channels.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, countryPanel.getVisibility());
        assertTrue(back.isShown() && close.isShown());

        back.performClick();
        await(() -> countryPanel.getVisibility() == View.VISIBLE && back.getVisibility() == View.GONE);
        assertEquals(View.GONE, channelPanel.getVisibility());

        close.performClick();
        await(open::isShown);
        assertEquals(View.GONE, activity.findViewById(R.id.player_channel_overlay).getVisibility());
        controller.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        StandIns.awaitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
