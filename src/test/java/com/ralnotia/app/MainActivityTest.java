package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher screen started as a user would, with the backend bootstrap pointing at a port
 * where nothing listens: the splash stays and the config dialog offers Retry and Exit.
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
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
