// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** An audio-only stream. Average bitrate is -1 when unknown; the track type is null when not given. */
public final class AudioStream extends Stream {

    private final int averageBitrate;
    private final AudioTrackType audioTrackType;

    AudioStream(String url, MediaFormat format, String codec, int bitrate, int averageBitrate,
                AudioTrackType audioTrackType) {
        super(url, format, codec, bitrate);
        this.averageBitrate = averageBitrate;
        this.audioTrackType = audioTrackType;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }
}
