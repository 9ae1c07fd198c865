// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.exceptions;

/** The video is unknown to the page source or cannot be played. */
public class ContentNotAvailableException extends ExtractionException {

    public ContentNotAvailableException(String message) {
        super(message);
    }
}
