// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.localization;

public final class Localization {

    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
