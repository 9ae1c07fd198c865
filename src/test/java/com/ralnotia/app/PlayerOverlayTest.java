/*
 * Runs PlayerActivity in a Robolectric TV configuration with leanback enabled. Remote keys go
 * through the window's ViewRootImpl, and the main looper is idled in short slices while real time
 * passes, so network threads and looper tasks both progress. A shared BackendStandIn starts lazily
 * on a copied data directory that has no entry ad, and tests rewrite its JSON files to trigger
 * live config and catalog updates. start marks the device paid, waits for the paywall and loading
 * overlays to hide and for channel data, then sends one key to leave touch mode; tearDown closes
 * the controller.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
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

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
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
    /**
     * The directory the backend serves from. Tests edit its files in place, and with one server
     * per class those edits stay for the tests that run after.
     */
    private static Path data;
    /**
     * Set by start and closed in tearDown. It stays null in a test that builds no activity.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private String installationId;

    @Before
    public void setUp() {
        // Frames advance the clock only when the test idles it (UiJankTracker asks for every frame).
        ShadowChoreographer.setPaused(true);
        // The id the backend keys paid state, favourites and commands on.
        installationId = SubscriptionManager.getOrCreateInstallationId(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The socket test never starts an activity, hence the null check.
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
        // The russian section holds two channels, and focus lands on the row that is now playing.
        await(() -> channels.hasFocus() && channels.getAdapter().getItemCount() == 2
                && focusedText(channels).contains("Stand-in Russia Two"));

        // LEFT moves focus from the channel list to the country list.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> view(R.id.player_country_list).hasFocus());
        // Moving between sections swaps the channel list: four channels in the section above, two
        // in the russian one.
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> channels.getAdapter().getItemCount() == 4);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> channels.getAdapter().getItemCount() == 2);
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> channels.getAdapter().getItemCount() == 4);
        // RIGHT returns focus to the channel list of the section now shown. DOWN and CENTER then
        // play its second channel and close the overlay.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> view(R.id.player_channel_list).hasFocus());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, view(R.id.player_channel_overlay).getVisibility());
        // The toast counts the section now played (four channels), not the one played before.
        await(() -> "02/04 • Stand-in Two".equals(text(R.id.channel_toast)));

        // CENTER reopens the overlay. BACK closes it without finishing the activity.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, view(R.id.player_channel_overlay).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, view(R.id.player_channel_overlay).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void channelKeysStepThroughTheListAndToastTheName() throws Exception {
        start();
        // From am-1, CHANNEL_DOWN plays the second channel and toasts its name.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(View.VISIBLE, view(R.id.channel_toast).getVisibility());
        assertTrue(text(R.id.channel_toast), text(R.id.channel_toast).contains("Stand-in Two"));
        // The first up returns to the first channel. The second wraps to the last channel of the
        // list.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(text(R.id.channel_toast), text(R.id.channel_toast).contains("Stand-in YouTube Live"));
    }

    @Test
    public void overlaySearchFiltersChannelsWithStatusTexts() throws Exception {
        start();
        // CENTER opens the overlay, and UP from the channel list moves focus to the search field.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_UP);
        TextView input = (TextView) view(R.id.player_channel_search_input);
        assertTrue(input.hasFocus());
        RecyclerView channels = (RecyclerView) view(R.id.player_channel_list);

        // A single letter is too short to search and shows the need-more status.
        input.setText("T");
        await(() -> activity.getString(R.string.channel_search_need_more).equals(text(R.id.player_channel_search_status)));
        // "Two" narrows the list to some channels but not all four.
        input.setText("Two");
        await(() -> channels.getAdapter().getItemCount() > 0 && channels.getAdapter().getItemCount() < 4);
        input.setText("zzz");
        await(() -> activity.getString(R.string.channel_search_no_results).equals(text(R.id.player_channel_search_status)));
        // Clearing the query brings back all four channels.
        input.setText("");
        await(() -> channels.getAdapter().getItemCount() == 4);
    }

    @Test
    public void channelPlayedFromSearchResultsIsWhereChannelKeysStepFrom() throws Exception {
        start();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_UP);
        TextView input = (TextView) view(R.id.player_channel_search_input);
        RecyclerView channels = (RecyclerView) view(R.id.player_channel_list);
        // "Missing" matches exactly one channel, and its row must be bound before DOWN can focus
        // it.
        input.setText("Missing");
        await(() -> channels.getAdapter().getItemCount() == 1 && channels.findViewHolderForAdapterPosition(0) != null);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> focusedText(channels).contains("Stand-in Missing"));
        // The only result is the third channel of the list played, so the next one is the fourth,
        // also before the view model has answered the switch.
        View decor = activity.getWindow().getDecorView();
        // Both keys go in with no idle between them, unlike key(). The channel-down is handled
        // before any looper work posted by the selection has run.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_CHANNEL_DOWN}) {
            decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        ShadowLooper.idleMainLooper();
        assertTrue(text(R.id.channel_toast), text(R.id.channel_toast).contains("Stand-in YouTube Live"));
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheFavouritesList() throws Exception {
        start();
        RecyclerView countries = (RecyclerView) view(R.id.player_country_list);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The number of sections before any favourite exists.
        int plain = countries.getAdapter().getItemCount();
        // RIGHT on the focused channel row brings up a confirmation dialog.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        confirmDialog();
        // The favourites list appears as one extra section, and the backend has received a
        // favorites body with exactly one entry.
        await(() -> countries.getAdapter().getItemCount() == plain + 1
                && backend.devices().received(installationId, "favorites").stream()
                .anyMatch(body -> body.getAsJsonArray("favorites").size() == 1));

        // The same toggle on the same row removes the favourite and its section.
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
        // postUpdate returns the id of the queued command. The ack the app sends must carry that
        // id.
        String command = backend.devices().postUpdate(installationId, "Operator notice", "", "");
        await(() -> banner.getVisibility() == View.VISIBLE && "Operator notice".equals(banner.getText())
                && backend.devices().received(installationId, "command-ack").stream()
                .anyMatch(body -> body.toString().contains(command)));
        // The repeated ticker text is wider than the banner and is laid out whole, not cut to it,
        // also when the ticker is measured again.
        TextView ticker = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        // Forces a second measure pass, which must not shrink the ticker to the banner's width.
        ticker.requestLayout();
        await(() -> ticker.getWidth() > banner.getWidth()
                && ticker.getWidth() >= (int) ticker.getPaint().measureText(ticker.getText().toString()));
        // A command announced while the app's device-state call (with its ack) still runs joins
        // that call and waits for the next poll, so the clear is posted once it has ended.
        idle(1000);
        backend.devices().postClear(installationId);
        await(() -> banner.getVisibility() == View.GONE);

        // Edits app-config.json in place: it overrides the overlay title string, raises
        // maxBufferMs from 20000 to 30000, and turns textPrimary green.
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
                // The fingerprint holds the buffer size between pipes, so "|30000|" shows the
                // rebuild used the new value.
                return String.valueOf(applied.get(activity)).contains("|30000|");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // A channel whose stream alone changes under the same id reaches the browser's rows.
        Path channels = data.resolve("channels.json");
        // Changes only am-2's stream from media.m3u8 to master.m3u8. {{base}} is the template the
        // data file uses for the server address.
        Files.write(channels, new String(Files.readAllBytes(channels), StandardCharsets.UTF_8)
                .replace("\"Stand-in Two\", \"stream\": \"{{base}}/hls/main/media.m3u8\"",
                        "\"Stand-in Two\", \"stream\": \"{{base}}/hls/main/master.m3u8\"")
                .getBytes(StandardCharsets.UTF_8));
        PlayerScreenViewModel viewModel = new ViewModelProvider(activity).get(PlayerScreenViewModel.class);
        // The browse rows in the view model's state must carry the new stream for the same channel
        // id.
        await(() -> viewModel.getUiState().getValue().getBrowse().getChannels().stream()
                .anyMatch(row -> "am-2".equals(row.getChannelId()) && row.getStream().endsWith("/hls/main/master.m3u8")));
    }

    @Test
    public void socketThatOpensOnlyAfterStopIsClosedNotKept() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        CountDownLatch closing = new CountDownLatch(1);
        try (MockWebServer host = new MockWebServer()) {
            // The socket's host answers the upgrade only after the app has stopped the socket.
            host.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    // Signals that the upgrade request has arrived, then holds the response until
                    // the app has stopped the socket or 5 seconds have passed.
                    arrived.countDown();
                    stopped.await(5, TimeUnit.SECONDS);
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            closing.countDown();
                            // Answers the client's close frame with a normal closure code, 1000.
                            webSocket.close(1000, null);
                        }
                    });
                }
            });
            host.start(InetAddress.getLoopbackAddress(), 0);
            // The anonymous subclass points the socket at the local host and ignores incoming
            // text.
            BackendSocket<Object> socket = new BackendSocket<Object>("RalnoTia.Test", "late") {
                @Override
                String buildUrlBlocking() {
                    return "ws://127.0.0.1:" + host.getPort() + "/ws/device";
                }

                @Override
                void onText(Object listener, String text) {
                }
            };
            socket.start(new Object());
            // Runs the main-looper work that start posted before the test waits for the request.
            ShadowLooper.idleMainLooper();
            assertTrue(arrived.await(5, TimeUnit.SECONDS));
            // stop() is called while the upgrade is still unanswered, and only then is the
            // response released.
            socket.stop();
            stopped.countDown();
            // onClosing fires only if the client sends a close frame after the late upgrade, which
            // proves the socket was closed and not kept.
            assertTrue(closing.await(5, TimeUnit.SECONDS));
        }
    }

    private static BackendStandIn backend() throws Exception {
        if (backend == null) {
            // Data without the entry ad, so no ad overlay takes the keys when a test starts.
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
        // backend() runs first, so the field is set before it is used directly on the next line.
        backend().devices().setPaid(installationId, true);
        backend.served().clear();
        // With the leanback feature on, the player takes its TV path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        idle(100);
        // Window focus lets key events reach the focused views.
        controller.windowFocusChanged(true);
        // Playback is ready only when neither the paywall nor the loading overlay is visible and
        // the repository holds channel data.
        await(() -> view(R.id.paywall_overlay).getVisibility() != View.VISIBLE
                && view(R.id.player_loading_overlay).getVisibility() != View.VISIBLE
                && ChannelRepository.getInstance(activity).hasData());
        idle(500);
        // The first remote key only leaves touch mode, as on a device woken by a touch.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    /**
     * Dispatching through ViewRootImpl sends keys through the focus system as hardware keys would,
     * and 300 ms of idling lets the result settle.
     */
    private void key(int code) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    private void confirmDialog() throws InterruptedException {
        // Takes the most recent dialog, which is the one the favourite key just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void idle(long millis) throws InterruptedException {
        // Each 50 ms step idles the looper and sleeps in real time, so background threads keep
        // pace. A value that is not a multiple of 50 rounds up; 120 runs three steps, 150 ms.
        for (long left = millis; left > 0; left -= 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        StandIns.awaitUntil(() -> {
            // Each poll moves the looper clock by 20 ms before it checks the condition.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The name on the channel row that holds the focus. */
    private static String focusedText(RecyclerView list) {
        // Maps the focused descendant to its row. With no focus, or a focus outside any row, the
        // result is an empty string.
        View row = list.findFocus() == null ? null : list.findContainingItemView(list.findFocus());
        return row == null ? "" : String.valueOf(((TextView) row.findViewById(R.id.channel_name)).getText());
    }

    private String text(int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) view(id)).getText());
    }
}
