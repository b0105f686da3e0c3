/*
 * Exposes a single pong string through its getter.
 */
package pl.prilatro.obvolor.portal.models;

/**
 * Mobile authorization response
 */
public class MobileAuthResponse {


    private String pong;

    public String getPong() {
        return pong;
    }
}
