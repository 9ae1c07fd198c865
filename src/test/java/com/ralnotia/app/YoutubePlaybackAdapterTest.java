package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlaybackAdapterTest {

    private HttpServer server;
    private String hlsUrl;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void startPageSource() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        hlsUrl = base + "/hls/live1/index.m3u8";
        server.createContext("/youtube/watch", exchange -> {
            pageRequests.incrementAndGet();
            boolean known = "v=live1".equals(exchange.getRequestURI().getRawQuery());
            byte[] body = (known
                    ? "{\"live\":true,\"hlsUrl\":\"" + hlsUrl + "\",\"dashMpdUrl\":\"\",\"videoStreams\":[],"
                        + "\"videoOnlyStreams\":[],\"audioStreams\":[]}"
                    : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("ralnotia.youtubeBaseUrl", base);
    }

    @After
    public void stopPageSource() {
        System.clearProperty("ralnotia.youtubeBaseUrl");
        server.stop(0);
    }

    @Test
    public void liveVideoResolvesToItsHlsManifest() throws Exception {
        YoutubePlaybackAdapter adapter = new YoutubePlaybackAdapter(new OkHttpClient());

        YoutubePlaybackAdapter.PlaybackPlan plan = adapter.resolve("live1", 720);

        assertEquals(YoutubePlaybackAdapter.Mode.SINGLE_URL, plan.mode);
        assertEquals(hlsUrl, plan.videoUrl);
        assertNull(plan.audioUrl);
        assertEquals("newpipe-live-hls", plan.detail);
    }

    @Test
    public void unavailableVideoThrowsOnceThenIsSkipped() throws Exception {
        YoutubePlaybackAdapter adapter = new YoutubePlaybackAdapter(new OkHttpClient());

        assertThrows(ContentNotAvailableException.class, () -> adapter.resolve("gone1", 720));
        assertTrue(adapter.isKnownUnavailable("gone1"));
        assertNull(adapter.resolve("gone1", 720));
        assertEquals(1, pageRequests.get());
    }
}
