/*
 * Runs PlayerActivity under Robolectric against a BackendStandIn server that is shared by the
 * whole class, starting it with catalog channel extras. Each test then steps the paused main
 * looper in 250 ms slices until backend requests or view visibility show the expected outcome.
 * setUp pauses frames, starts the server once, clears its served-request log and marks this
 * installation unpaid, so a test that wants playback calls setPaid(true) before starting. The
 * tests cover the paywall, HLS loading, error overlays for missing streams, failed TLS and bad
 * YouTube links, decoder retry, YouTube extractor caching and WebView fallback, entry-ad handling,
 * and saved state with release on BACK.
 */
package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.backend.BackendStandIn;

/**
 * PlayerActivity started as MainActivity starts it, with channels from the backend stand-in's
 * catalog: the access gate, playback of the channel's HLS stream, a YouTube channel through the
 * extractor stand-in, and leaving. Frames run only when a test moves the clock, so the loading
 * spinner cannot keep the looper busy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Application context used to build intents and to read shared preferences and the clipboard.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /** One stand-in for the class: the app's singletons keep the device token it issued. */
    private static BackendStandIn backend;
    /**
     * The device identity the backend keys paid state and received messages on; read again before
     * each test.
     */
    private String installationId;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Port 0 lets the OS pick a free port, so only the first test starts the server and later
        // tests reuse it.
        if (backend == null) backend = StandIns.startBackend(0);
        // Clearing the log makes each contains() or count check see only the requests made by the
        // current test.
        backend.served().clear();
        installationId = SubscriptionManager.getOrCreateInstallationId(app);
        // Every test begins unpaid; the tests that need playback override this before calling
        // start.
        backend.devices().setPaid(installationId, false);
    }

    @AfterClass
    public static void tearDown() {
        // Closes the shared server once, after the last test of the class.
        backend.close();
    }

    @Test
    public void unpaidDeviceStopsAtPaywallUntilTheTestMarksItPaid() throws Exception {
        // Try-with-resources closes the controller and destroys the activity, even when an
        // assertion fails.
        try (ActivityController<PlayerActivity> controller = start("am-1", "/hls/main/master.m3u8", null)) {
            PlayerActivity activity = controller.get();
            ImageView qr = activity.findViewById(R.id.paywall_qr);
            // Waits in real time without moving the looper clock for the identifier text, the QR
            // bitmap and the payment-intent request. These come from background work, not from
            // looper ticks.
            StandIns.awaitUntil(() -> installationId.equals(text(activity, R.id.paywall_identifier))
                    && qr.getDrawable() != null && !backend.devices().received(installationId, "payment-intent").isEmpty());

            assertEquals(View.VISIBLE, activity.findViewById(R.id.paywall_overlay).getVisibility());
            assertEquals("Բաժանորդագրություն", text(activity, R.id.paywall_title));
            assertEquals("Դիտելու համար ակտիվացրեք բաժանորդագրությունը՝ 1000 AMD / ամիս", text(activity, R.id.paywall_subtitle));
            assertEquals("Գրեք մեզ https://t.me/standin_helpdesk կամ զանգահարեք +374 00 000000", text(activity, R.id.paywall_contact));
            assertEquals("Սպասում է վճարման", text(activity, R.id.paywall_state));
            assertEquals("Գրել Telegram-ով", text(activity, R.id.paywall_telegram_button));
            // The copy button must place exactly the installation id on the primary clip, which is
            // read back through the clipboard service.
            activity.findViewById(R.id.paywall_copy_button).performClick();
            assertEquals(installationId, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString());

            // The device turns paid while the paywall is up. The player sees this only through
            // work scheduled on the looper, so the clock has to advance.
            backend.devices().setPaid(installationId, true);
            advanceUntil(() -> activity.findViewById(R.id.paywall_overlay).getVisibility() == View.GONE);
            // After the overlay hides, a request for the master playlist shows that playback
            // started without a restart.
            advanceUntil(() -> backend.served().contains("GET /hls/main/master.m3u8"));
        }
    }

    @Test
    public void paidDeviceLoadsTheChannelStreamWhileTheLoadingOverlayShows() throws Exception {
        backend.devices().setPaid(installationId, true);
        try (ActivityController<PlayerActivity> controller = start("am-1", "/hls/main/master.m3u8", null)) {
            View loading = controller.get().findViewById(R.id.player_loading_overlay);
            // The clock moves 250 ms a step, faster than the stream loads over the loopback, so the
            // connecting overlay that the player schedules 800 ms into preparing shows first.
            boolean[] loadingWhilePreparing = {false};
            advanceUntil(() -> {
                // The flag is latched with |= because the overlay may hide again before seg0 is
                // fetched, and a single final check would miss it.
                loadingWhilePreparing[0] |= loading.getVisibility() == View.VISIBLE;
                return backend.served().contains("GET /hls/main/seg0.ts");
            });

            // The media playlist is fetched between the master playlist and the first segment, so
            // it must already be in the log.
            assertTrue(backend.served().contains("GET /hls/main/media.m3u8"));
            assertTrue(loadingWhilePreparing[0]);
            assertEquals(View.GONE, controller.get().findViewById(R.id.paywall_overlay).getVisibility());
        }
    }

    @Test
    public void missingStreamEndsInTheErrorOverlay() throws Exception {
        backend.devices().setPaid(installationId, true);
        // The backend does not serve this path, so every playlist request fails.
        try (ActivityController<PlayerActivity> controller = start("am-missing", "/hls/missing/master.m3u8", null)) {
            PlayerActivity activity = controller.get();
            advanceUntil(() -> activity.findViewById(R.id.player_error_overlay).getVisibility() == View.VISIBLE);

            assertFalse(text(activity, R.id.player_error_message).isEmpty());
            // More than one request for the master playlist proves the player retried before it
            // gave up and showed the error.
            assertTrue(backend.served().stream().filter("GET /hls/missing/master.m3u8"::equals).count() > 1);
        }
    }

    @Test
    public void streamWhoseTlsHandshakeFailsShowsTheErrorAndIsNeverRetriedOverHttp() throws Exception {
        backend.devices().setPaid(installationId, true);
        // A stream host that hangs up after the first bytes of each connection: a TLS handshake
        // record (0x16) fails there, and the player shows its error without trying plain HTTP.
        List<String> openings = new CopyOnWriteArrayList<>();
        // Backlog 50 on loopback only. Closing this socket at the end makes the blocked accept()
        // throw, and that ends the thread.
        try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Each connection reads at most four bytes and is then closed by try-with-resources,
            // so no handshake can ever complete.
            Thread accept = new Thread(() -> {
                while (true) {
                    try (Socket connection = host.accept()) {
                        byte[] head = new byte[4];
                        int read = connection.getInputStream().read(head);
                        // ISO-8859-1 maps each byte to one char, so charAt(0) later is the first
                        // byte the client sent. Math.max turns a -1 end-of-stream read into an
                        // empty string.
                        openings.add(new String(head, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if it is still blocked in
            // accept().
            accept.setDaemon(true);
            accept.start();
            // The https scheme makes the client open with TLS to a host that never completes it.
            String stream = "https://127.0.0.1:" + host.getLocalPort() + "/hls/main/master.m3u8";
            try (ActivityController<PlayerActivity> controller = start("am-1", stream, null)) {
                PlayerActivity activity = controller.get();
                advanceUntil(() -> activity.findViewById(R.id.player_error_overlay).getVisibility() == View.VISIBLE);
            }
        }
        // At least one connection must have reached the host. A plain HTTP retry would begin with
        // a method name such as GET and fail the allMatch below.
        assertFalse(openings.isEmpty());
        assertTrue(openings.stream().allMatch(opening -> opening.charAt(0) == 0x16));
    }

    @Test
    public void decoderThatFailsToStartIsRetriedWithSoftwarePreferredDecoders() throws Exception {
        backend.devices().setPaid(installationId, true);
        // The device's one AAC decoder, a hardware one, fails its first start.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.standin.aac.decoder").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1)).build())
                .build());
        // A one-element array lets the anonymous codec below count configure calls, since a local
        // int could not be changed from inside it.
        int[] starts = {0};
        // 8192-byte input and output buffers. The codec swallows each input buffer and emits 1024
        // zero bytes.
        ShadowMediaCodec.addDecoder("OMX.standin.aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[1024]); // silence
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Only the first configure throws. Once the counter passes 1, a second
                        // start was attempted and succeeded.
                        if (starts[0]++ == 0) throw new IllegalStateException("decoder failed to start");
                    }
                }));
        try (ActivityController<PlayerActivity> controller = start("am-1", "/hls/main/master.m3u8", null)) {
            advanceUntil(() -> starts[0] > 1);
            // The profile is stored under the full stream URL and defaults to 0. A value of 1
            // records that the player switched to software-preferred decoders after the failed
            // start.
            assertEquals(1, app.getSharedPreferences("ralnotia", Context.MODE_PRIVATE)
                    .getInt("player.stream_profile." + backend.baseUrl() + "/hls/main/master.m3u8", 0));
            assertEquals(View.GONE, controller.get().findViewById(R.id.player_error_overlay).getVisibility());
        } finally {
            // Clears the configured decoders in finally, so the failing decoder cannot affect
            // later tests in the same JVM.
            ShadowMediaCodec.clearCodecs();
        }
    }

    @Test
    public void youtubeChannelResolvesThroughTheExtractorOnceAndThenFromItsCache() throws Exception {
        backend.devices().setPaid(installationId, true);
        String embed = "https://www.youtube.com/embed/standinLive";
        // With a null stream path the streamUrl extra is empty, so the player has only the embed
        // link to work from.
        try (ActivityController<PlayerActivity> controller = start("am-youtube", null, embed)) {
            // The extractor resolves the video to the backend's main HLS stream, so a request for
            // the master playlist marks success.
            advanceUntil(() -> backend.served().contains("GET /hls/main/master.m3u8"));
        }
        // The video id comes from the last path segment of the embed URL, standinLive here.
        assertTrue(backend.served().contains("GET /youtube/watch?v=standinLive"));
        // The resolved URL is cached per video id in the ralnotia preferences.
        assertEquals(backend.baseUrl() + "/hls/main/master.m3u8", app.getSharedPreferences("ralnotia", Context.MODE_PRIVATE)
                .getString("player.youtube_stream_url.standinLive", null));

        // Clearing the log means a watch request after this point could only come from the second
        // start.
        backend.served().clear();
        try (ActivityController<PlayerActivity> controller = start("am-youtube", null, embed)) {
            advanceUntil(() -> backend.served().contains("GET /hls/main/master.m3u8"));
        }
        // The second start must use the cached URL and make no extractor call.
        assertFalse(backend.served().contains("GET /youtube/watch?v=standinLive"));
    }

    @Test
    public void youtubeStreamRefusedAsForbiddenFallsBackToTheWebViewAndKeepsItForTheVideo() throws Exception {
        backend.devices().setPaid(installationId, true);
        String embed = "https://www.youtube.com/embed/standinExpired";
        // A video page whose stream URL has expired: its host answers 403.
        try (MockWebServer youtube = new MockWebServer()) {
            // The watch endpoint answers with JSON that points hlsUrl back at this server. Every
            // other path answers 403, so the stream itself is always refused.
            youtube.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return request.getPath().startsWith("/youtube/watch")
                            ? new MockResponse().setBody("{\"live\": true, \"hlsUrl\": \"" + youtube.url("/expired.m3u8") + "\"}")
                            : new MockResponse().setResponseCode(403);
                }
            });
            youtube.start(InetAddress.getLoopbackAddress(), 0);
            // Redirects the extractor to this server. The finally block restores the backend's
            // URL, so later tests reach the shared server again.
            System.setProperty("ralnotia.youtubeBaseUrl", "http://127.0.0.1:" + youtube.getPort());
            try (ActivityController<PlayerActivity> controller = start("am-youtube", null, embed)) {
                View webView = controller.get().findViewById(R.id.youtube_webview_host);
                advanceUntil(() -> webView.getVisibility() == View.VISIBLE);
            }
            // The number of requests after the first run. An unchanged count after the second run
            // shows it went straight to the WebView, with neither an extractor call nor a stream
            // fetch.
            int requests = youtube.getRequestCount();
            try (ActivityController<PlayerActivity> controller = start("am-youtube", null, embed)) {
                View webView = controller.get().findViewById(R.id.youtube_webview_host);
                advanceUntil(() -> webView.getVisibility() == View.VISIBLE);
            }
            assertEquals(requests, youtube.getRequestCount());
        } finally {
            System.setProperty("ralnotia.youtubeBaseUrl", backend.baseUrl());
        }
    }

    @Test
    public void youtubeLinkNamingAChannelInsteadOfAVideoShowsTheLinkError() throws Exception {
        backend.devices().setPaid(installationId, true);
        // The embed names a channel through a query parameter instead of a video id.
        String embed = "https://www.youtube.com/embed/live_stream?channel=UCstandin";
        try (ActivityController<PlayerActivity> controller = start("am-youtube", null, embed)) {
            PlayerActivity activity = controller.get();
            advanceUntil(() -> activity.findViewById(R.id.player_error_overlay).getVisibility() == View.VISIBLE);
        }
        // No request containing live_stream reached the backend, so the link was rejected before
        // any extractor call.
        assertFalse(backend.served().stream().anyMatch(request -> request.contains("live_stream")));
    }

    @Test
    public void entryAdClosesOnlyForItsOwnPageAndFollowsItsRedirects() throws Exception {
        backend.devices().setPaid(installationId, true);
        try (ActivityController<PlayerActivity> controller = start("am-1", "/hls/main/master.m3u8", null)) {
            PlayerActivity activity = controller.get();
            View overlay = activity.findViewById(R.id.ad_overlay_root);
            // With the default data the entry ad shows once the clock moves; the WebView is the
            // first child of its host.
            advanceUntil(() -> overlay.getVisibility() == View.VISIBLE);
            WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.ad_webview_host)).getChildAt(0);
            // The ad WebView never loads http content inside an https page.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
            // The shadow exposes the installed client, so the test can call its callbacks
            // directly.
            WebViewClient client = shadowOf(page).getWebViewClient();
            // A 404 with no headers and no body, reused for both the subresource error and the
            // main-frame error below.
            WebResourceResponse notFound = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);

            // A missing icon and a server redirect of the ad page leave the ad on screen.
            client.onReceivedHttpError(page, request("https://ads.example/icon.png", false, false), notFound);
            // Errors on resources that are not the main frame leave the ad on screen.
            assertEquals(View.VISIBLE, overlay.getVisibility());
            // Returning false lets the WebView follow the redirect itself, and no other activity
            // is started for it.
            assertFalse(client.shouldOverrideUrlLoading(page, request("https://ads.example/landing", true, true)));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // A failed ad page ends the ad, and the channel plays.
            client.onReceivedHttpError(page, request("https://ads.example/", true, false), notFound);
            assertEquals(View.GONE, overlay.getVisibility());
            advanceUntil(() -> backend.served().contains("GET /hls/main/master.m3u8"));
        }
    }

    @Test
    public void hardwareDecoderFailureTextMatchesTheIonAllocatorOnlyAsAWord() {
        assertFalse(DeviceCompatibility.matchesHardwareDecoderFailure("Source error: connection exception", null));
        assertTrue(DeviceCompatibility.matchesHardwareDecoderFailure("alloc failed on /dev/ion", null));
    }

    @Test
    public void savedStateKeepsTheSearchDraftAndBackFromThePaywallFinishesAndReleases() throws Exception {
        // Not in try-with-resources, because this controller is destroyed by hand right after its
        // state is saved. The device is unpaid here, so the paywall shows.
        ActivityController<PlayerActivity> controller = start("am-1", "/hls/main/master.m3u8", null);
        StandIns.awaitUntil(() -> controller.get().findViewById(R.id.paywall_overlay).getVisibility() == View.VISIBLE);
        ((EditText) controller.get().findViewById(R.id.player_channel_search_input)).setText("Stand");
        PlayerScreenViewModel viewModel = new ViewModelProvider(controller.get()).get(PlayerScreenViewModel.class);
        // The draft reaches the view model asynchronously from the input's text.
        StandIns.awaitUntil(() -> "Stand".equals(viewModel.getDraftQuery()));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        // A newly built activity gets its own ViewModelStore, so the draft can come back only
        // through the saved Bundle.
        ActivityController<PlayerActivity> recreated = start("am-1", "/hls/main/master.m3u8", null, saved);
        PlayerActivity activity = recreated.get();
        StandIns.awaitUntil(() -> "Stand".equals(text(activity, R.id.player_channel_search_input)));
        // An entry ad chosen before the paywall came up closes on its own timeout; BACK would close it first.
        advanceUntil(() -> activity.findViewById(R.id.paywall_overlay).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.ad_overlay_root).getVisibility() != View.VISIBLE);

        // BACK is sent as a down and up pair, as a remote would send it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // BACK from the paywall finishes the player and does not open another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        recreated.pause().stop().destroy();
        // After destroy, the player and both sockets must be released and their fields set to
        // null. Reflection reads the private fields.
        for (String field : new String[]{"exoPlayer", "deviceCommandSocket", "contentUpdatesSocket"}) {
            java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            assertNull(field, f.get(activity));
        }
    }

    /** Starts the player with a catalog channel's extras, as MainActivity's channel press does. */
    private ActivityController<PlayerActivity> start(String channelId, String streamPath, String youtubeEmbed) {
        // Same as the full start, without saved state.
        return start(channelId, streamPath, youtubeEmbed, null);
    }

    /**
     * Builds the intent with the channel id doubling as its name, in the armenia list. A
     * streamPath that starts with "/" is resolved against the backend, null becomes "", and any
     * other value is used as a full URL.
     */
    private ActivityController<PlayerActivity> start(String channelId, String streamPath, String youtubeEmbed, Bundle saved) {
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("channelId", channelId)
                .putExtra("channelName", channelId)
                .putExtra("streamUrl", streamPath == null ? "" : streamPath.startsWith("/") ? backend.baseUrl() + streamPath : streamPath)
                .putExtra("youtubeEmbed", youtubeEmbed)
                .putExtra("countryCode", "armenia")
                .putExtra("listCode", "armenia");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent);
        // setup runs create through resume, and setup(saved) also restores the Bundle into the new
        // activity.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the first frame attaches the window
        return controller;
    }

    /** A WebView request as the ad page's client receives it. */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean redirect) {
        // Implements only the request members the ad client reads in these tests, with no gesture
        // and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Moves the clock in quarter seconds (tickers, polls, ad timeout, retries) until the condition holds. */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // Each poll moves the looper clock by 250 ms before it checks the condition, so timers
        // fire between checks.
        StandIns.awaitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /**
     * Fails the test if the view is missing, instead of throwing a NullPointerException.
     */
    private static String text(PlayerActivity activity, int id) {
        TextView view = activity.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
