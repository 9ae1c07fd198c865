/*
 * Runs MainActivity under Robolectric in a 1280x720 landscape television configuration. Before
 * each test, the bootstrap property points at port 1 of localhost. Some tests start a local
 * backend with StandIns.startBackend and either leave the device unpaid, which ends at a blocking
 * dialog, or mark it paid, which leads to browsing. Others start no backend and check the config
 * dialog's exit and retry buttons. Tests wait with StandIns.awaitUntil, send keys through the view
 * root's input path followed by a main looper idle, and read the visible text by walking the view
 * tree. One test drives ChannelListAdapter and CountryListAdapter directly to check which
 * submitted rows are finally installed.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.backend.BackendStandIn;

/**
 * The launcher screen started as a user would: against a port where nothing listens, and against
 * the backend stand-in with the device unpaid (the gate) and marked paid by this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MainActivityTest {

    @Before
    public void setUp() {
        // Port 1 is set before each test, so startup begins from a bootstrap URL where nothing is
        // expected to answer; tearDown clears it again.
        System.setProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY,
                "http://127.0.0.1:1/repos/o/r/contents/bootstrap.json");
    }

    @After
    public void tearDown() {
        System.clearProperty(BackendBootstrapResolver.BOOTSTRAP_URL_PROPERTY);
    }

    @Test
    public void unpaidDeviceStopsAtLaunchBlockedDialog() throws Exception {
        // The backend runs but the device is never marked paid, so startup must stop at the
        // launch-blocked dialog.
        try (BackendStandIn backend = StandIns.startBackend(0);
             ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            AlertDialog dialog = awaitDialog();

            // The launch-blocked dialog is expected to carry a neutral button.
            assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
            // The splash stays up behind the dialog, and the loading overlay must not remain
            // visible once the dialog is showing.
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.splash_overlay).getVisibility());
            StandIns.awaitUntil(() -> controller.get().findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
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
                // Browsing counts as ready once the splash is gone and the first channel row is
                // bound to a real channel, not a placeholder.
                StandIns.awaitUntil(() -> splash.getVisibility() == View.GONE
                        && channels.findViewHolderForAdapterPosition(0) != null
                        && !((ChannelListAdapter) channels.getAdapter()).getItem(0).isPlaceholder());
                // The banner ad's page loads no plain-http content into an https page.
                ViewGroup bannerHost = activity.findViewById(R.id.main_ad_banner_webview_host);
                // The banner WebView is added to its host asynchronously, so the test waits for a
                // child before it reads the settings.
                StandIns.awaitUntil(() -> bannerHost.getChildCount() > 0);
                assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                        ((WebView) bannerHost.getChildAt(0)).getSettings().getMixedContentMode());

                // idle runs the work posted by the click, so the started intent is recorded before
                // it is read.
                channels.findViewHolderForAdapterPosition(0).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
                assertEquals("am-1", started.getStringExtra("channelId"));
                // The player receives the list code of the country whose list held the row.
                assertEquals("armenia", started.getStringExtra("listCode"));
            }
        }
    }

    @Test
    public void channelAndCountryListsInstallOnlyTheLatestSubmittedRows() throws Exception {
        // The adapters are built with a null argument and run without any activity or
        // RecyclerView.
        ChannelListAdapter channels = new ChannelListAdapter(null);
        channels.submit(channelRows("am-1", "am-2"), 1L, 0);
        // drainDiffs waits for the diff executor and then the main looper, so the count reflects
        // the list actually installed.
        drainDiffs();
        assertEquals(2, channels.getItemCount());
        // A newer list is still being diffed when the list on screen is submitted again.
        channels.submit(channelRows("am-1", "am-2", "am-3"), 2L, 0);
        // This later call resubmits the two-row list; the three-row diff still pending must not be
        // installed over it, so the count stays 2.
        channels.submit(channelRows("am-1", "am-2"), 1L, 1);
        drainDiffs();
        assertEquals(2, channels.getItemCount());

        // The caller reuses its list right after submitting it, before the diff has run.
        CountryListAdapter countries = new CountryListAdapter(null);
        List<CountryRowModel> rows = new ArrayList<>();
        for (String code : new String[]{"armenia", "russian"}) {
            rows.add(new CountryRowModel(code.hashCode(), code, "", code, "", false, false, false, 0, 1));
        }
        // The latch task is queued on the diff executor before the country submit, so the country
        // diff can only run after rows has been cleared; two items then show that submit does not
        // read the caller's list later.
        CountDownLatch diffsHeld = new CountDownLatch(1);
        AppTaskSchedulers.adapterDiffExecutor().execute(() -> {
            try {
                diffsHeld.await();
            } catch (InterruptedException ignored) {
            }
        });
        countries.submit(rows, 1L, 0);
        rows.clear();
        diffsHeld.countDown();
        drainDiffs();
        assertEquals(2, countries.getItemCount());
    }

    @Test
    public void unreachableBackendShowsConfigDialogWhoseExitClosesTheScreen() throws Exception {
        // No backend is started here, so startup against port 1 fails and the config dialog
        // appears.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            AlertDialog dialog = awaitDialog();

            assertTrue(dialog.isShowing());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_overlay).getVisibility());
            // The loading overlay is hidden while the config dialog is shown.
            assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
            // The negative button is the exit action; idle runs its handler, which must finish the
            // activity.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void browseShowsTheCatalogAndDpadMovesTheCountryTheChannelsFollow() throws Exception {
        try (BackendStandIn backend = paidBackend();
             ActivityController<MainActivity> controller = startBrowsing()) {
            MainActivity activity = controller.get();
            // The backend's catalog gives three countries, and the first country holds four
            // channels.
            assertEquals(3, list(activity, R.id.country_list).getAdapter().getItemCount());
            assertEquals(4, list(activity, R.id.channel_list).getAdapter().getItemCount());
            assertTrue(texts(list(activity, R.id.channel_list)).contains("Stand-in YouTube Live"));

            // Focus starts in the country list, so DPAD_DOWN selects the second country and the
            // channel list follows with its two channels.
            press(controller, KeyEvent.KEYCODE_DPAD_DOWN);
            StandIns.awaitUntil(() -> list(activity, R.id.channel_list).getAdapter().getItemCount() == 2
                    && texts(list(activity, R.id.channel_list)).contains("Stand-in Russia Two"));
            // The subtitle must begin with the new channel count, 2.
            assertTrue(texts(activity.findViewById(R.id.channels_subtitle)).startsWith("2 "));
            // The country selection moved to position 1, not only the channel list contents.
            assertEquals(1, ((VerticalGridView) list(activity, R.id.country_list)).getSelectedPosition());
        }
    }

    @Test
    public void searchReportsShortAndUnmatchedQueriesAndListsOnlyMatches() throws Exception {
        try (BackendStandIn backend = paidBackend();
             ActivityController<MainActivity> controller = startBrowsing()) {
            MainActivity activity = controller.get();
            EditText input = activity.findViewById(R.id.channel_search_input);
            TextView status = activity.findViewById(R.id.channel_search_status);
            RecyclerView channels = list(activity, R.id.channel_list);

            // The status check uses isShown, so text left on a hidden view does not pass.
            input.setText("s");
            StandIns.awaitUntil(() -> status.isShown()
                    && status.getText().toString().equals(activity.getString(R.string.channel_search_need_more)));
            input.setText("zzz");
            StandIns.awaitUntil(() -> status.isShown()
                    && status.getText().toString().equals(activity.getString(R.string.channel_search_no_results)));
            // "russia" matches two channels, and the status view hides once results are listed.
            input.setText("russia");
            StandIns.awaitUntil(() -> !status.isShown() && channels.getAdapter().getItemCount() == 2
                    && texts(channels).contains("Stand-in Russia Two"));
            // The collected texts are the failure message, so a failure shows what the list held.
            assertTrue(texts(channels), !texts(channels).contains("Stand-in One"));
        }
    }

    @Test
    public void rightArrowAddsAFavouriteAndLongOkRemovesItBothSynced() throws Exception {
        try (BackendStandIn backend = paidBackend();
             ActivityController<MainActivity> controller = startBrowsing()) {
            MainActivity activity = controller.get();
            String id = SubscriptionManager.getOrCreateInstallationId(activity.getApplication());
            RecyclerView countries = list(activity, R.id.country_list);
            // DPAD_DOWN selects the second country; the first right key is expected to move focus
            // to a channel row and the second to add that channel as a favourite.
            press(controller, KeyEvent.KEYCODE_DPAD_DOWN);
            StandIns.awaitUntil(() -> texts(list(activity, R.id.channel_list)).contains("Stand-in Russia Two"));
            press(controller, KeyEvent.KEYCODE_DPAD_RIGHT);
            press(controller, KeyEvent.KEYCODE_DPAD_RIGHT);
            // A favourite adds a fourth country row marked with a star, and the first favourites
            // sync must list ru-1.
            StandIns.awaitUntil(() -> countries.getAdapter().getItemCount() == 4 && texts(countries).contains("★")
                    && lastFavorites(backend, id, 1).contains("ru-1"));
            // The channel list still shows the second country's channels after the favourite is
            // added.
            assertTrue(texts(list(activity, R.id.channel_list)).contains("Stand-in Russia Two"));

            // A long press is sent as a down, a repeat down with repeat count 1 and
            // FLAG_LONG_PRESS, then an up, as the window would deliver it.
            dispatch(controller, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            dispatch(controller, KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), 0, 1), KeyEvent.FLAG_LONG_PRESS));
            dispatch(controller, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            // Removing the only favourite drops the star row, and the second sync posts an empty
            // list.
            StandIns.awaitUntil(() -> countries.getAdapter().getItemCount() == 3
                    && lastFavorites(backend, id, 2).equals("[]"));
            // The long OK press must not also open the player.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void configDialogRetryRunsTheStartupAgainOnceTheBackendIsUp() throws Exception {
        // The backend is started only after the dialog appears, so the first startup fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            AlertDialog dialog = awaitDialog();
            try (BackendStandIn backend = paidBackend()) {
                // The positive button is retry; with the backend now up, the second startup is
                // expected to reach browsing.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                awaitBrowsing(controller.get());
                assertTrue(!dialog.isShowing());
            }
        }
    }

    private static BackendStandIn paidBackend() throws Exception {
        BackendStandIn backend = StandIns.startBackend(0);
        backend.devices().setPaid(SubscriptionManager.getOrCreateInstallationId(
                RuntimeEnvironment.getApplication()), true);
        return backend;
    }

    private static ActivityController<MainActivity> startBrowsing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Reports window focus to the activity, so focus can land on a list item before any key is
        // sent.
        controller.windowFocusChanged(true);
        awaitBrowsing(controller.get());
        View decor = controller.get().getWindow().getDecorView();
        RecyclerView countries = list(controller.get(), R.id.country_list);
        // Waits until the focused view lies inside a country row, where every key test starts.
        StandIns.awaitUntil(() -> decor.findFocus() != null && countries.findContainingItemView(decor.findFocus()) != null);
        return controller;
    }

    private static void awaitBrowsing(MainActivity activity) throws InterruptedException {
        RecyclerView channels = list(activity, R.id.channel_list);
        StandIns.awaitUntil(() -> activity.findViewById(R.id.splash_overlay).getVisibility() == View.GONE
                && channels.findViewHolderForAdapterPosition(0) != null
                && !((ChannelListAdapter) channels.getAdapter()).getItem(0).isPlaceholder());
    }

    private static RecyclerView list(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** A remote key press (down, up) through the window's input path. */
    private static void press(ActivityController<MainActivity> controller, int keyCode) {
        dispatch(controller, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dispatch(controller, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void dispatch(ActivityController<MainActivity> controller, KeyEvent event) {
        // dispatchInputEvent goes through the view root like real input, so key handling in the
        // activity and in focused views runs; idle then runs the work it posts.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The favourites list of the device's count-th or later sync, "" before it arrives. */
    private static String lastFavorites(BackendStandIn backend, String installationId, int count) {
        List<JsonObject> posted = backend.devices().received(installationId, "favorites");
        // The array is compared as JSON text, so contains finds a channel id anywhere inside it
        // and an empty list reads as []. Before the count-th post arrives, the empty string
        // matches neither check.
        return posted.size() >= count ? posted.get(posted.size() - 1).get("favorites").toString() : "";
    }

    private static String texts(View view) {
        // Each TextView adds its text plus a newline, so contains can match whole names and
        // startsWith reads the first line of a subtitle.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // Children are visited in order; a view that is neither text nor a group adds nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static List<ChannelRowModel> channelRows(String... ids) {
        List<ChannelRowModel> rows = new ArrayList<>();
        for (String id : ids) {
            // The hash of the id serves as the stable id, and the "id:" key matches the identity
            // key form seen in favourites.
            rows.add(new ChannelRowModel(id.hashCode(), "id:" + id, id, id, id, id, "", false, false,
                    true, true, true, 0, "armenia", "", "", 1));
        }
        return rows;
    }

    /** Lets every queued list diff finish and its result reach the main thread. */
    private static void drainDiffs() throws Exception {
        // get() on an empty task returns once the diff executor reaches it, and idle then runs the
        // results that were posted to the main thread.
        AppTaskSchedulers.adapterDiffExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // getLatestDialog is null, or some other dialog type, until the AlertDialog is shown.
        StandIns.awaitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
