/*
 * Holds the now and till values of a video session ping. For example, toString prints
 * VideoSessionPingResponse(now=5, till=9).
 */
package pl.prilatro.obvolor.portal.models;

public class VideoSessionPingResponse {
    long now;
    long till;

    public long getNow() {
        return now;
    }

    public long getTill() {
        return till;
    }

    @Override
    public String toString() {
        return "VideoSessionPingResponse(now=" + now + ", till=" + till + ")";
    }
}
