/*
 * String constants naming five content types and two list filters, plus a major and minor API
 * version pair of integers.
 */
package pl.prilatro.obvolor.portal.contract;

public interface Protocol {
    String TYPE_MOVIE = "MOVIE";
    String TYPE_LIVE = "LIVE";
    String TYPE_TRAILER = "TRAILER";
    String TYPE_CATCHUP = "CATCHUP";
    String TYPE_RECORDING = "RECORDING";

    String FILTER_FAVOURITE = "FAVOURITE";
    String FILTER_AVAILABLE = "AVAILABLE";

    int SupportedApiVersionMajor = 102;
    int SupportedApiVersionMinor = 0;
}
