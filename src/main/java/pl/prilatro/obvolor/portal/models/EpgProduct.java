/*
 * Extends Product with a programme description, its start and end times, and the live channel it
 * airs on. The cover, the first slide and the logo all come from that channel.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class EpgProduct extends Product {
    private String description;
    Epg live;
    Date since;
    Date till;

    public Epg getLive() {
        return live;
    }

    public Date getSince() {
        return since;
    }

    public Date getTill() {
        return till;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Uses the channel's first slide, which falls back to the logo when the channel has no slides
     * map; live must be set.
     */
    @Override
    public String getCover() {
        return live.getFirstSlide();
    }

    public String getFirstSlide() {
        return live.getFirstSlide();
    }

    public String getLogoUrl() {
        return live.getLogo();
    }
}
