// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** What video and audio streams share: where to fetch them, container, codec and bitrate (bits/s, -1 unknown). */
public abstract class Stream {

    private final String url;
    private final MediaFormat format;
    private final String codec;
    private final int bitrate;

    Stream(String url, MediaFormat format, String codec, int bitrate) {
        this.url = url;
        this.format = format;
        this.codec = codec;
        this.bitrate = bitrate;
    }

    /** True when the stream is delivered by a URL the player can open. */
    public boolean isUrl() {
        return url != null && !url.isEmpty();
    }

    public String getUrl() {
        return url;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getCodec() {
        return codec;
    }

    public int getBitrate() {
        return bitrate;
    }
}
