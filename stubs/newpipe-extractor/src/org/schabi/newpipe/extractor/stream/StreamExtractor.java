// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * Fetches one video's page through the Downloader given to {@link NewPipe#init} and reads its streams.
 * The page source is the backend named by the system property {@value #BASE_URL_PROPERTY}:
 * GET {base}/youtube/watch?v={id} answers JSON
 * {"live":bool,"hlsUrl":"…","dashMpdUrl":"…",
 *  "videoStreams":[{"url","format","codec","bitrate","resolution","height","fps"}],
 *  "videoOnlyStreams":[same fields],
 *  "audioStreams":[{"url","format","codec","bitrate","averageBitrate","audioTrackType"}]};
 * 404 means the video is not available. Formats and track types are enum constant names.
 */
public final class StreamExtractor {

    public static final String BASE_URL_PROPERTY = "ralnotia.youtubeBaseUrl";

    private final String videoId;
    private StreamType streamType;
    private String hlsUrl;
    private String dashMpdUrl;
    private List<VideoStream> videoStreams;
    private List<VideoStream> videoOnlyStreams;
    private List<AudioStream> audioStreams;

    public StreamExtractor(String videoId) {
        this.videoId = videoId;
    }

    public void fetchPage() throws IOException, ExtractionException {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            throw new ExtractionException("YouTube page source is not configured (system property "
                    + BASE_URL_PROPERTY + ")");
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String pageUrl = base + "/youtube/watch?v=" + URLEncoder.encode(videoId, "UTF-8");
        Response response = NewPipe.getDownloader().execute(new Request("GET", pageUrl,
                Collections.emptyMap(), null, NewPipe.getPreferredLocalization()));
        if (response.responseCode() == 404) {
            throw new ContentNotAvailableException("Video " + videoId + " is not available");
        }
        if (response.responseCode() != 200) {
            throw new ExtractionException("Page " + response.latestUrl() + " answered HTTP "
                    + response.responseCode() + " " + response.responseMessage());
        }
        try {
            JSONObject page = new JSONObject(response.responseBody());
            streamType = page.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM;
            hlsUrl = text(page, "hlsUrl");
            dashMpdUrl = text(page, "dashMpdUrl");
            videoStreams = videoStreams(page.optJSONArray("videoStreams"), false);
            videoOnlyStreams = videoStreams(page.optJSONArray("videoOnlyStreams"), true);
            audioStreams = new ArrayList<>();
            JSONArray audio = page.optJSONArray("audioStreams");
            for (int i = 0; audio != null && i < audio.length(); i++) {
                JSONObject s = audio.getJSONObject(i);
                audioStreams.add(new AudioStream(text(s, "url"), enumOf(MediaFormat.class, text(s, "format")),
                        text(s, "codec"), s.optInt("bitrate", -1), s.optInt("averageBitrate", -1),
                        enumOf(AudioTrackType.class, text(s, "audioTrackType"))));
            }
        } catch (JSONException e) {
            throw new ExtractionException("Could not read the page of video " + videoId, e);
        }
    }

    /**
     * Called before fetchPage, these getters return null in this stub, while the library's
     * extractor checks that the page was fetched and throws IllegalStateException.
     */
    public StreamType getStreamType() {
        return streamType;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public String getDashMpdUrl() {
        return dashMpdUrl;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    private static List<VideoStream> videoStreams(JSONArray array, boolean videoOnly) throws JSONException {
        List<VideoStream> streams = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            streams.add(new VideoStream(text(s, "url"), enumOf(MediaFormat.class, text(s, "format")),
                    text(s, "codec"), s.optInt("bitrate", -1), text(s, "resolution"), s.optInt("height", -1),
                    s.optInt("fps", -1), videoOnly));
        }
        return streams;
    }

    /** A string field, or null when absent or JSON null. */
    private static String text(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    /** The constant with that name, or null for a name this stand-in does not know. */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
