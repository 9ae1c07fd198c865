// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A progressive (video with audio) or video-only stream. Height and fps are -1 when unknown. */
public final class VideoStream extends Stream {

    private final String resolution;
    private final int height;
    private final int fps;
    private final boolean videoOnly;

    VideoStream(String url, MediaFormat format, String codec, int bitrate, String resolution, int height, int fps,
                boolean videoOnly) {
        super(url, format, codec, bitrate);
        this.resolution = resolution;
        this.height = height;
        this.fps = fps;
        this.videoOnly = videoOnly;
    }

    public String getResolution() {
        return resolution;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
