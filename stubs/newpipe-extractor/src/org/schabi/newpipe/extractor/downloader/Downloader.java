// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** The app supplies the HTTP transport; the extractor sends every page request through it. */
public abstract class Downloader {

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
