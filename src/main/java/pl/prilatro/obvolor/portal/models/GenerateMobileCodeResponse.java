/*
 * Holds the challenge and commid strings returned when a mobile code is generated, exposes both
 * through getters and prints both in toString.
 */
package pl.prilatro.obvolor.portal.models;

/**
 * Mobile code
 */
public class GenerateMobileCodeResponse {

    private String challenge;
    private String commid;

    @Override
    public String toString() {
        return "GenerateMobileCodeResponse(challenge=" + getChallenge() + ", commid=" + getCommid() + ")";
    }

    public String getChallenge() {
        return challenge;
    }

    public String getCommid() {
        return commid;
    }
}
