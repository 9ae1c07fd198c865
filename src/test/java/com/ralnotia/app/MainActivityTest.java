package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import standin.backend.BackendStandIn;

/**
 * The launcher screen started as a user would: against a port where nothing listens, and against
 * the backend stand-in with the device unpaid (the gate) and marked paid by this test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        System.setProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY,
                "http://127.0.0.1:1/repos/o/r/contents/bootstrap.json");
    }

    @After
    public void tearDown() {
        System.clearProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY);
    }

    @Test
    public void unpaidDeviceStopsAtLaunchBlockedDialog() throws Exception {
        try (BackendStandIn backend = StandIns.startBackend(0);
             ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            AlertDialog dialog = awaitDialog();

            assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.splash_overlay).getVisibility());
            assertTrue(controller.get().findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void paidDeviceBrowsesChannelsAndPressOpensPlayer() throws Exception {
        try (BackendStandIn backend = StandIns.startBackend(0)) {
            backend.devices().setPaid(SubscriptionManager.getOrCreateInstallationId(
                    RuntimeEnvironment.getApplication()), true);
            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
                MainActivity activity = controller.get();
                View splash = activity.findViewById(R.id.splash_overlay);
                RecyclerView channels = activity.findViewById(R.id.channel_list);
                StandIns.awaitUntil(() -> splash.getVisibility() == View.GONE
                        && channels.findViewHolderForAdapterPosition(0) != null
                        && !((ChannelListAdapter) channels.getAdapter()).getItem(0).isPlaceholder());

                channels.findViewHolderForAdapterPosition(0).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
                assertEquals("am-1", started.getStringExtra("channelId"));
                assertEquals("armenia", started.getStringExtra("listCode"));
            }
        }
    }

    @Test
    public void unreachableBackendShowsConfigDialogWhoseExitClosesTheScreen() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            AlertDialog dialog = awaitDialog();

            assertTrue(dialog.isShowing());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_overlay).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        StandIns.awaitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
