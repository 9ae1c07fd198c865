/*
 * Drives the app's background work end to end against a local backend started by
 * StandIns.startBackend. It covers analytics snapshots and the switch to background after the
 * player stops, admin post acknowledgement with impression and click reports, bounded retries when
 * command acks are refused, favourites sync from a key press, and bitmap cache eviction on memory
 * trim. Most tests first mark the installation paid on the backend. They then poll with
 * StandIns.awaitUntil, often placing advance() inside the condition, so every poll also moves the
 * paused main looper clock and lets delayed posts run. Requests are checked per installation id
 * and request kind through devices().received.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import standin.backend.BackendStandIn;

/** The app's background jobs against the backend stand-in: analytics, reports, memory trim. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Test
    public void playerSendsAnalyticsSnapshotAndGoesBackground750msAfterStop() throws Exception {
        // While the Choreographer is paused, frames do not run by themselves; they run only when
        // advance() moves the looper clock, which keeps every timed step under the test's control.
        ShadowChoreographer.setPaused(true);
        try (BackendStandIn backend = StandIns.startBackend(0)) {
            AnalyticsManager analytics = AnalyticsManager.getInstance(app());
            String id = paidDevice(backend);
            Intent intent = new Intent(app(), PlayerActivity.class).putExtra("channelId", "am-1")
                    .putExtra("channelName", "Stand-in One").putExtra("countryCode", "armenia")
                    .putExtra("streamUrl", backend.baseUrl() + "/hls/main/master.m3u8");
            // setup() takes the player activity through create, start, resume and visible, so
            // playback startup and the heartbeat begin.
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
            // Each wait moves the clock a little, so the paused frames, and the posts queued behind
            // their barriers, run.
            StandIns.awaitUntil(() -> advance(20) && analytics.getSnapshot().foreground
                    && !backend.devices().received(id, "heartbeat").isEmpty());
            // The host counts as a weak device: its player's snapshot ticker runs every 120 s.
            advance(120_000);
            StandIns.awaitUntil(() -> advance(20) && !backend.devices().received(id, "analytics-snapshot").isEmpty());
            // A sessionCount of at least one shows that the session opened for this player is
            // included in the snapshot summary.
            assertTrue(last(backend.devices().received(id, "analytics-snapshot"))
                    .getAsJsonObject("summary").get("sessionCount").getAsInt() >= 1);

            // Stopping the activity starts the 750 ms delay named in the test before analytics
            // reports the app as background.
            player.pause().stop();
            // The clock moves 700 ms, short of the 750 ms delay, and 200 ms of wall time lets
            // background threads settle, so foreground must still be true at the next assertion.
            advance(700);
            Thread.sleep(200);
            assertTrue(analytics.getSnapshot().foreground);
            // Further 20 ms steps pass the 750 ms mark, after which foreground is expected to turn
            // false.
            StandIns.awaitUntil(() -> advance(20) && !analytics.getSnapshot().foreground);
            List<AnalyticsData.Session> sessions = analytics.getSnapshot().data.sessions;
            // Going background must close the latest session by setting its end.
            assertNotNull(sessions.get(sessions.size() - 1).end);
            player.destroy();
        }
    }

    @Test
    public void mainScreenAdminPostIsAckedAndReportsImpressionAndClick() throws Exception {
        try (BackendStandIn backend = StandIns.startBackend(0)) {
            String id = paidDevice(backend);
            try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
                // The splash going away marks the end of startup; by then the bootstrap request is
                // expected to have reached the backend.
                View splash = main.get().findViewById(R.id.splash_overlay);
                StandIns.awaitUntil(() -> splash.getVisibility() == View.GONE);
                JsonObject install = backend.devices().received(id, "bootstrap").get(0);
                assertEquals("android", install.get("platform").getAsString());
                // installationNotified is expected to be true once the bootstrap request has been
                // sent.
                assertTrue(SubscriptionManager.getInstance(app()).getSnapshot().installationNotified);

                // postUpdate queues an admin post command on the backend and returns its command
                // id, which must come back in the first ack.
                String commandId = backend.devices().postUpdate(id, "News", "https://t.me/standin", "Open");
                AdminPostBannerView banner = main.get().findViewById(R.id.admin_post_banner);
                StandIns.awaitUntil(() -> !backend.devices().received(id, "post-impression").isEmpty()
                        && !backend.devices().received(id, "command-ack").isEmpty());
                assertEquals(commandId, backend.devices().received(id, "command-ack").get(0)
                        .getAsJsonArray("acks").get(0).getAsJsonObject().get("commandId").getAsString());
                JsonObject impression = backend.devices().received(id, "post-impression").get(0);
                // The source tag records that the post was shown in the main screen banner.
                assertEquals("android_main_banner", impression.get("source").getAsString());
                assertEquals("https://t.me/standin", impression.get("url").getAsString());

                // performActionClick returns true only when the banner handles the click, and that
                // handling must send a post-click report.
                assertTrue(banner.performActionClick());
                StandIns.awaitUntil(() -> !backend.devices().received(id, "post-click").isEmpty());
                // The click and the impression carry the same delivery id, which ties both reports
                // to one delivery.
                assertEquals(impression.get("deliveryId"),
                        backend.devices().received(id, "post-click").get(0).get("deliveryId"));
            }
        }
    }

    @Test
    public void commandAckRefusedAfterReRegistrationFailsInsteadOfLooping() throws Exception {
        try (BackendStandIn backend = StandIns.startBackend(0)) {
            String id = paidDevice(backend);
            try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
                View splash = main.get().findViewById(R.id.splash_overlay);
                StandIns.awaitUntil(() -> splash.getVisibility() == View.GONE);
                // The ack endpoint refuses every token, also the one a fresh registration issues.
                backend.devices().refuse(id, "command-ack");
                // A post with an empty link and label still yields a command that the app must
                // ack.
                backend.devices().postUpdate(id, "News", "", "");
                // The clock moves on, so the device socket reconnects or the next poll fetches the command.
                StandIns.awaitUntil(() -> advance(100) && !backend.devices().received(id, "refused-command-ack").isEmpty());
                // With the clock held, only the calls under way go on: each re-registers the device
                // a bounded number of times and then fails, until a later reconnect or poll.
                Thread.sleep(2000);
                // The refusals are counted after 2 s of wall time with the looper clock held, so
                // only calls already in flight can add to the count.
                int refused = backend.devices().received(id, "refused-command-ack").size();
                // Twelve is the upper bound allowed for refusals from those calls; a retry loop
                // without a bound would keep growing the count.
                assertTrue("refused acks: " + refused, refused <= 12);
            }
        }
    }

    @Test
    public void rightKeyOnChannelRowSyncsFavourites() throws Exception {
        try (BackendStandIn backend = StandIns.startBackend(0)) {
            String id = paidDevice(backend);
            try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
                RecyclerView channels = main.get().findViewById(R.id.channel_list);
                // Waits until the first row is bound and holds a real channel rather than a
                // placeholder row.
                StandIns.awaitUntil(() -> channels.findViewHolderForAdapterPosition(0) != null
                        && !((ChannelListAdapter) channels.getAdapter()).getItem(0).isPlaceholder());
                // Focus must sit on the row so that the right key is handled as that row's
                // favourite action.
                channels.findViewHolderForAdapterPosition(0).itemView.requestFocus();
                main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                // The wait accepts any favourites post that holds exactly one entry, not only the
                // first post.
                StandIns.awaitUntil(() -> backend.devices().received(id, "favorites").stream()
                        .anyMatch(body -> body.getAsJsonArray("favorites").size() == 1));
                JsonObject favourite = last(backend.devices().received(id, "favorites"))
                        .getAsJsonArray("favorites").get(0).getAsJsonObject();
                // am-1 is the channel in the first row, the one focused when the key was sent.
                assertEquals("am-1", favourite.get("channelId").getAsString());
            }
        }
    }

    @Test
    public void trimMemoryRunningLowEvictsRemoteBitmaps() throws Exception {
        try (BackendStandIn backend = StandIns.startBackend(0)) {
            String url = backend.assetsBaseUrl() + "/images/channel-logo.png";
            Bitmap first = load(url);
            assertNotNull(first);
            // A cache hit hands back the same bitmap; after an eviction the file is fetched again.
            app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
            // A moderate trim keeps the cache, so the second load returns the very same Bitmap
            // instance.
            assertSame(first, load(url));
            // RUNNING_LOW is expected to empty the cache, so the next load fetches and decodes a
            // new Bitmap object.
            app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
            Bitmap reloaded = load(url);
            assertNotNull(reloaded);
            assertNotSame(first, reloaded);
        }
    }

    /** Created on first use, after StandIns has set the trust store the app's TLS setup reads. */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private String paidDevice(BackendStandIn backend) {
        // The app's installation id is marked paid so the backend lets this device past the
        // subscription gate.
        String id = SubscriptionManager.getOrCreateInstallationId(app());
        backend.devices().setPaid(id, true);
        return id;
    }

    private Bitmap load(String url) throws InterruptedException {
        // The callback can run on another thread or turn, so the result travels in an
        // AtomicReference and a one-element flag array that the lambda is able to write.
        AtomicReference<Bitmap> result = new AtomicReference<>();
        boolean[] done = new boolean[1];
        RemoteConfigAssetStore.loadBitmap(app(), url, null, bitmap -> {
            result.set(bitmap);
            done[0] = true;
        });
        // The flag, not the result, ends the wait, so a null bitmap still comes back and is caught
        // by the callers' assertNotNull.
        StandIns.awaitUntil(() -> done[0]);
        return result.get();
    }

    /**
     * idleFor moves the paused main looper clock by ms and runs everything that is due. Returning
     * true lets the call sit first in a && chain, so each poll advances time before the real
     * check.
     */
    private static boolean advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list; callers only use it after waiting for at
     * least one body.
     */
    private static JsonObject last(List<JsonObject> bodies) {
        return bodies.get(bodies.size() - 1);
    }
}
