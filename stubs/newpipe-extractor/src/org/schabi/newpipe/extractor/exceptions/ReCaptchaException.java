// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.exceptions;

/** A Downloader throws this when the host answers with a challenge instead of the page. */
public class ReCaptchaException extends ExtractionException {

    public ReCaptchaException(String message) {
        super(message);
    }
}
