/*
 * Holds the now and till values of an HTTP session ping. For example, toString prints
 * HttpSessionPingResponse(now=5, till=9).
 */
package pl.prilatro.obvolor.portal.models;

public class HttpSessionPingResponse {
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
        return "HttpSessionPingResponse(now=" + now + ", till=" + till + ")";
    }
}
