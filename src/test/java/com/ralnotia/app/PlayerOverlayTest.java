package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendStandIn;

/**
 * The player's channel overlay, channel keys, search, favourites and live updates, started as
 * MainActivity starts it (a channel's extras, am-1 unless a test names another) against the backend stand-in with the device marked
 * paid by the test, on a TV (leanback).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlayerOverlayTest {

    /**
     * One stand-in for the class, on a copy of its data: the app's singletons (backend address,
     * repositories) outlive a test, and this class runs in one JVM.
     */
    private static BackendStandIn backend;
    private static Path data;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private String installationId;

    @Before
    public void setUp() {
        // Frames advance the clock only when the test idles it (UiJankTracker asks for every frame).
        ShadowChoreographer.setPaused(true);
        installationId = SubscriptionManager.getOrCreateInstallationId(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.close();
    }

    @Test
    public void remoteOpensOverlayMovesBetweenPanelsSwitchesAndCloses() throws Exception {
        // Started on the catalog's second section, then zapped to its second channel.
        start(StandIns.playerIntent(backend()).putExtra("channelId", "ru-1").putExtra("channelName", "Stand-in Russia One")
                .putExtra("countryCode", "russian").putExtra("listCode", "russian"));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, view(R.id.player_channel_overlay).getVisibility());
        RecyclerView channels = (RecyclerView) view(R.id.player_channel_list);
        await(() -> channels.hasFocus() && channels.getAdapter().getItemCount() == 2
                && focusedText(channels).contains("Stand-in Russia Two"));

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> view(R.id.player_country_list).hasFocus());
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> channels.getAdapter().getItemCount() == 4);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> channels.getAdapter().getItemCount() == 2);
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> channels.getAdapter().getItemCount() == 4);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> view(R.id.player_channel_list).hasFocus());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, view(R.id.player_channel_overlay).getVisibility());
        // The toast counts the section now played (four channels), not the one played before.
        await(() -> "02/04 • Stand-in Two".equals(text(R.id.channel_toast)));

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, view(R.id.player_channel_overlay).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, view(R.id.player_channel_overlay).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void channelKeysStepThroughTheListAndToastTheName() throws Exception {
        start();
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(View.VISIBLE, view(R.id.channel_toast).getVisibility());
        assertTrue(text(R.id.channel_toast), text(R.id.channel_toast).contains("Stand-in Two"));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(text(R.id.channel_toast), text(R.id.channel_toast).contains("Stand-in YouTube Live"));
    }

    @Test
    public void overlaySearchFiltersChannelsWithStatusTexts() throws Exception {
        start();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_UP);
        TextView input = (TextView) view(R.id.player_channel_search_input);
        assertTrue(input.hasFocus());
        RecyclerView channels = (RecyclerView) view(R.id.player_channel_list);

        input.setText("T");
        await(() -> activity.getString(R.string.channel_search_need_more).equals(text(R.id.player_channel_search_status)));
        input.setText("Two");
        await(() -> channels.getAdapter().getItemCount() > 0 && channels.getAdapter().getItemCount() < 4);
        input.setText("zzz");
        await(() -> activity.getString(R.string.channel_search_no_results).equals(text(R.id.player_channel_search_status)));
        input.setText("");
        await(() -> channels.getAdapter().getItemCount() == 4);
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheFavouritesList() throws Exception {
        start();
        RecyclerView countries = (RecyclerView) view(R.id.player_country_list);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        int plain = countries.getAdapter().getItemCount();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        confirmDialog();
        await(() -> countries.getAdapter().getItemCount() == plain + 1
                && backend.devices().received(installationId, "favorites").stream()
                .anyMatch(body -> body.getAsJsonArray("favorites").size() == 1));

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        confirmDialog();
        await(() -> countries.getAdapter().getItemCount() == plain);
    }

    @Test
    public void liveUpdatesShowAndClearAdminPostAndApplyChangedConfig() throws Exception {
        start();
        AdminPostBannerView banner = (AdminPostBannerView) view(R.id.admin_post_banner);
        // The stand-in announces a queued command only on an open device socket.
        await(() -> backend.served().stream().anyMatch(request -> request.startsWith("GET /ws/device")));
        String command = backend.devices().postUpdate(installationId, "Operator notice", "", "");
        await(() -> banner.getVisibility() == View.VISIBLE && "Operator notice".equals(banner.getText())
                && backend.devices().received(installationId, "command-ack").stream()
                .anyMatch(body -> body.toString().contains(command)));
        // A command announced while the app's device-state call (with its ack) still runs joins
        // that call and waits for the next poll, so the clear is posted once it has ended.
        idle(1000);
        backend.devices().postClear(installationId);
        await(() -> banner.getVisibility() == View.GONE);

        Path config = data.resolve("app-config.json");
        String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        Files.write(config, json
                .replace("\"schemaVersion\": 2,", "\"schemaVersion\": 2, \"strings\": { \"playerChannelsTitle\": \"Live list\" },")
                .replace("\"maxBufferMs\": 20000", "\"maxBufferMs\": 30000")
                .replace("\"textPrimary\": \"#FFFFFF\"", "\"textPrimary\": \"#00FF00\"")
                .getBytes(StandardCharsets.UTF_8));
        // The player is rebuilt with the new buffer size (its settings' fingerprint holds it).
        java.lang.reflect.Field applied = PlayerActivity.class.getDeclaredField("appliedPlayerConfigFingerprint");
        applied.setAccessible(true);
        await(() -> "Live list".equals(text(R.id.player_channel_overlay_title))
                && ((TextView) view(R.id.player_channel_overlay_title)).getCurrentTextColor() == 0xFF00FF00);
        await(() -> {
            try {
                return String.valueOf(applied.get(activity)).contains("|30000|");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static BackendStandIn backend() throws Exception {
        if (backend == null) {
            data = StandIns.dataWithoutEntryAd();
            backend = StandIns.startBackend(0, data);
        }
        return backend;
    }

    /** Starts the player with channel am-1 on a paid device and waits for the catalog. */
    private void start() throws Exception {
        start(StandIns.playerIntent(backend()));
    }

    private void start(Intent intent) throws Exception {
        backend().devices().setPaid(installationId, true);
        backend.served().clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        idle(100);
        controller.windowFocusChanged(true);
        await(() -> view(R.id.paywall_overlay).getVisibility() != View.VISIBLE
                && view(R.id.player_loading_overlay).getVisibility() != View.VISIBLE
                && ChannelRepository.getInstance(activity).hasData());
        idle(500);
        // The first remote key only leaves touch mode, as on a device woken by a touch.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    private void key(int code) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    private void confirmDialog() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void idle(long millis) throws InterruptedException {
        for (long left = millis; left > 0; left -= 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        StandIns.awaitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The name on the channel row that holds the focus. */
    private static String focusedText(RecyclerView list) {
        View row = list.findFocus() == null ? null : list.findContainingItemView(list.findFocus());
        return row == null ? "" : String.valueOf(((TextView) row.findViewById(R.id.channel_name)).getText());
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }
}
