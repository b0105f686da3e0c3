/*
 * Adds a channel logo link and a channel id to a programme; epgId starts at 1379 until setEpgId
 * replaces it.
 */
package pl.prilatro.obvolor.portal.models;

public class EpgProgramDetails extends EpgProgram {
    private String logo;
    private int epgId = 1379;

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return this.logo;
    }

    public void setEpgId(int id) {
        this.epgId = id;
    }

    public int getEpgId() {
        return this.epgId;
    }
}
