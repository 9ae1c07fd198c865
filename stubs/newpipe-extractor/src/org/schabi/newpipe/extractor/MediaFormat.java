// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor;

/** Container formats; the backend page names them by these constant names. */
public enum MediaFormat {
    MPEG_4,
    v3GPP,
    M4A
}
