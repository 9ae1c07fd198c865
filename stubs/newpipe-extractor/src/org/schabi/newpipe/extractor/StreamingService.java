// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public final class StreamingService {

    StreamingService() {
    }

    /** Takes a watch URL (…?v=ID or …&v=ID); the id is what the page fetch asks the backend for. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        int query = url == null ? -1 : url.indexOf('?');
        if (query >= 0) {
            for (String param : url.substring(query + 1).split("&")) {
                if (param.startsWith("v=") && param.length() > 2) {
                    return new StreamExtractor(param.substring(2));
                }
            }
        }
        throw new ExtractionException("Not a watch URL: " + url);
    }
}
