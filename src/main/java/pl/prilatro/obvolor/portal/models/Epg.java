/*
 * Models a live channel with its logos, slides, programme list, status and packets, and answers
 * what views ask: which logo or slide image to show, how many programmes or packets there are, and
 * whether the channel is paid or a favourite. Images are kept in maps keyed by device name, and
 * only the "pc" list is read, taking its first cover. Most helpers treat a null map, list or
 * status as empty or false instead of throwing. getPacket indexes directly and needs a valid
 * index. Instances come from builder() or direct field assignment within the package, and only the
 * programmes and the status can be replaced afterwards.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;
import java.util.Map;

public class Epg {
    /**
     * Key of the image list read by getLogo, hasSlides and getFirstSlide; lists under any other
     * key are ignored.
     */
    private static final String PC_COVERS = "pc";
    int id;
    String title;
    int rank;
    Map<String, List<Cover>> logos;
    List<EpgProgram> epgProgrammes;
    boolean active;
    Map<String, List<Cover>> slides;
    private Status status;
    private List<Packet> packets;

    /**
     * Package-private; code outside the package builds channels through builder().
     */
    Epg(int id, String title, int rank, Map<String, List<Cover>> logos, List<EpgProgram> epgProgrammes, boolean active, Map<String, List<Cover>> slides, Status status, List<Packet> packets) {
        this.id = id;
        this.title = title;
        this.rank = rank;
        this.logos = logos;
        this.epgProgrammes = epgProgrammes;
        this.active = active;
        this.slides = slides;
        this.status = status;
        this.packets = packets;
    }

    public static EpgBuilder builder() {
        return new EpgBuilder();
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getRank() {
        return this.rank;
    }

    public Map<String, List<Cover>> getLogos() {
        return this.logos;
    }

    public void setEpgProgrammes(List<EpgProgram> epgProgrammes) {
        this.epgProgrammes = epgProgrammes;
    }

    public List<EpgProgram> getEpgProgrammes() {
        return this.epgProgrammes;
    }

    public boolean isActive() {
        return this.active;
    }


    public Map<String, List<Cover>> getSlides() {
        return this.slides;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }


    public List<Packet> getPackets() {
        return this.packets;
    }

    /**
     * Returns zero when the programme list was never set, so callers need no null check.
     */
    public int countPrograms() {
        if (epgProgrammes == null) {return 0;}
        return epgProgrammes.size();
    }

    /**
     * Example: logos {"pc": [coverA, coverB]} gives coverA's link. A null map, a missing "pc" key
     * or an empty "pc" list each give null.
     */
    public String getLogo() {
        if (logos == null) {return null;}
        List<Cover> covers = logos.get(PC_COVERS);
        if (covers == null) {return null;}
        if (covers.size() == 0) { return null; }
        return covers.get(0).getMainUrl();
    }

    /**
     * A channel without a status counts as unpaid.
     */
    public boolean isPaid() {
        if (status == null){
            return false;
        } 
        return status.paid;
    }

    /**
     * True only when a "pc" list exists and holds at least one cover, which is the case where
     * getFirstSlide returns a link.
     */
    public boolean hasSlides() {
        return slides != null && slides.containsKey(PC_COVERS) && slides.get(PC_COVERS).size() > 0;
    }

    /**
     * Falls back to the logo only when the whole slides map is missing. A map without a "pc" list,
     * or with an empty one, gives null, not the logo. Example: slides null with logos {"pc": [L]}
     * gives L's link, while slides {} gives null.
     */
    public String getFirstSlide() {
        if (slides == null) {
            return getLogo();
        }

        List<Cover> covers = slides.get(PC_COVERS);

        if (covers == null) {return null;}
        if (covers.size() == 0) { return null; }
        return covers.get(0).getMainUrl();
    }

    /**
     * Asks the status, and treats a missing status as not a favourite.
     */
    public boolean isFavorite() {
        if (status == null) {return false;}
        return status.isFavourite();
    }

    public int countPacket() {
        if (packets == null) {
            return 0;
        }

        return packets.size();
    }

    /**
     * Throws when packets is null or i is outside 0 to countPacket()-1, so check countPacket
     * first.
     */
    public Packet getPacket(int i) {
        return packets.get(i);
    }

    public static class EpgBuilder {
        private int id;
        private String title;
        private int rank;
        private Map<String, List<Cover>> logos;
        private List<EpgProgram> epgProgrammes;
        private boolean active;
        private Map<String, List<Cover>> slides;
        private Status status;
        private List<Packet> packets;

        EpgBuilder() {
        }

        public EpgBuilder active(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * Builder fields that were never set reach the channel as 0, null or false.
         */
        public Epg build() {
            return new Epg(id, title, rank, logos, epgProgrammes, active, slides, status, packets);
        }

        public EpgBuilder epgProgrammes(List<EpgProgram> epgProgrammes) {
            this.epgProgrammes = epgProgrammes;
            return this;
        }

        public EpgBuilder id(int id) {
            this.id = id;
            return this;
        }

        public EpgBuilder logos(Map<String, List<Cover>> logos) {
            this.logos = logos;
            return this;
        }

        public EpgBuilder packets(List<Packet> packets) {
            this.packets = packets;
            return this;
        }

        public EpgBuilder rank(int rank) {
            this.rank = rank;
            return this;
        }

        public EpgBuilder slides(Map<String, List<Cover>> slides) {
            this.slides = slides;
            return this;
        }

        public EpgBuilder status(Status status) {
            this.status = status;
            return this;
        }

        public EpgBuilder title(String title) {
            this.title = title;
            return this;
        }

        public String toString() {
            return "Epg.EpgBuilder(id=" + this.id + ", title=" + this.title + ", rank=" + this.rank + ", logos=" + this.logos + ", epgProgrammes=" + this.epgProgrammes + ", active=" + this.active + ", slides=" + this.slides + ", status=" + this.status + ", packets=" + this.packets + ")";
        }
    }
}
