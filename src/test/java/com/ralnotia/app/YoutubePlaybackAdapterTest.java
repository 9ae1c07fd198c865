package com.ralnotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlaybackAdapterTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server pick a free port, so the expected URLs below come from
        // backend.baseUrl() rather than a fixed address.
        backend = StandIns.startBackend(0);
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void liveVideoResolvesToItsHlsManifest() throws Exception {
        YoutubePlaybackAdapter adapter = new YoutubePlaybackAdapter(new OkHttpClient());

        YoutubePlaybackAdapter.PlaybackPlan plan = adapter.resolve("standinLive", 720);

        assertEquals(YoutubePlaybackAdapter.Mode.SINGLE_URL, plan.mode);
        assertEquals(backend.baseUrl() + "/hls/main/master.m3u8", plan.videoUrl);
        assertNull(plan.audioUrl);
        assertEquals("newpipe-live-hls", plan.detail);
    }

    @Test
    public void unavailableVideoThrowsOnceThenIsSkipped() throws Exception {
        YoutubePlaybackAdapter adapter = new YoutubePlaybackAdapter(new OkHttpClient());

        // The first call lets the extractor's ContentNotAvailableException through; the adapter
        // then remembers the id, so the repeat call returns null without throwing.
        assertThrows(ContentNotAvailableException.class, () -> adapter.resolve("noSuchVideo", 720));
        assertTrue(adapter.isKnownUnavailable("noSuchVideo"));
        assertNull(adapter.resolve("noSuchVideo", 720));
    }
}
