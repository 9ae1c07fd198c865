// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {

    private static volatile Downloader downloader;
    private static volatile Localization preferredLocalization;

    private NewPipe() {
    }

    /**
     * Unlike the library, this init sets no content country from the localization.
     */
    public static void init(Downloader d, Localization l) {
        downloader = d;
        preferredLocalization = l;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return preferredLocalization;
    }
}
