// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.stream;

/** The kind of an audio track; the backend page names it by the constant name. */
public enum AudioTrackType {
    ORIGINAL
}
