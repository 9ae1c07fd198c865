// Stand-in for the NewPipe extractor library, written for this app's calls only (YoutubePlaybackAdapter).
package org.schabi.newpipe.extractor.downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.localization.Localization;

public final class Request {

    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;
    private final Localization localization;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend,
                   Localization localization) {
        this.httpMethod = httpMethod;
        this.url = url;
        // Keeps the given map as passed, null included, whereas the NewPipe library copies it into
        // an unmodifiable map that is empty for null.
        this.headers = headers;
        this.dataToSend = dataToSend;
        this.localization = localization;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public byte[] dataToSend() {
        return dataToSend;
    }

    public Localization localization() {
        return localization;
    }

    /** Accept-Language for a localization, e.g. en/US gives "en-US, en;q=0.9"; none gives no headers. */
    public static Map<String, List<String>> getHeadersFromLocalization(Localization localization) {
        if (localization == null) {
            return Collections.emptyMap();
        }
        String language = localization.getLanguageCode();
        String country = localization.getCountryCode();
        String value = country == null || country.isEmpty()
                ? language
                : language + "-" + country + ", " + language + ";q=0.9";
        return Collections.singletonMap("Accept-Language", Collections.singletonList(value));
    }
}
