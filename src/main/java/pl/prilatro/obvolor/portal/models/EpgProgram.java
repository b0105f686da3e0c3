/*
 * Describes one scheduled programme on a channel: title, description, start and end, genres,
 * screenshot and slide images keyed by device, the channel itself, and flags for availability,
 * catch-up, network recording and recording. Images are read only from the "pc" list, taking its
 * first cover. The title and the times can be changed after creation; everything else is
 * read-only. getRecording never returns null, because it hands out a new empty Recording when none
 * is set.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class EpgProgram {
    int id;
    private String title;
    private String description;
    private Date since;
    private Date till;
    private List<ProductDetails.Genre> genres;
    private Map<String, List<Cover>> screenshots;
    private Map<String, List<Cover>> slides;
    private boolean npvrAvailable;
    private boolean available;
    private boolean catchupAvailable;
    private boolean recordingAvailable;
    /**
     * Integer, so a programme without a recording event can hold null.
     */
    private Integer recordingEventId;
    private Epg live;
    private Recording recording;

    @Override
    public String toString() {
        return "EpgProgram(id=" + this.getId() + ", title=" + this.getTitle() + ", description=" + this.getDescription() + ", since=" + this.getSince() + ", till=" + this.getTill() + ", genres=" + this.getGenres() + ", slides=" + this.getSlides() + ", screenshots=" + this.getScreenshots() + ", npvrAvailable=" + this.isNpvrAvailable() + ", available=" + this.isAvailable() + ", catchupAvailable=" + this.isCatchupAvailable() + ", recordingAvailable=" + this.isRecordingAvailable() + ", recordingEventId=" + this.getRecordingEventId() + ", recording=" + this.getRecording() + ", live=" + this.getLive() + ")";
    }

    public int getId() {
        return this.id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setSince(Date since) {
        this.since = since;
    }

    public void setTill(Date till) {
        this.till = till;
    }

    public Date getSince() {
        return this.since;
    }

    public Date getTill() {
        return this.till;
    }

    public List<ProductDetails.Genre> getGenres() {
        return this.genres;
    }

    public Map<String, List<Cover>> getScreenshots() {
        return this.screenshots;
    }

    public Map<String, List<Cover>> getSlides() {
        return this.slides;
    }

    public boolean isNpvrAvailable() {
        return this.npvrAvailable;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public boolean isCatchupAvailable() {
        return this.catchupAvailable;
    }

    public boolean isRecordingAvailable() {
        return this.recordingAvailable;
    }

    public Integer getRecordingEventId() {
        return this.recordingEventId;
    }

    public Epg getLive() {
        return this.live;
    }

    /**
     * Example: slides null gives false, {"pc": []} gives false, and {"pc": [s]} gives true.
     */
    public boolean hasSlides() {
        boolean hasSlides = false;
        if (slides == null) {
            hasSlides = false;
        } else if (!slides.containsKey("pc")) {
            hasSlides = false;
        } else if (slides.get("pc").size() > 0) {
            hasSlides = true;
        }

        return hasSlides;
    }

    /**
     * Indexes without any checks, so it throws unless hasSlides returns true.
     */
    public String getFirstSlide() {
        return slides.get("pc").get(0).getMainUrl();
    }

    /**
     * Returns null for a null or empty map, a missing "pc" entry, or an empty "pc" list. Otherwise it returns the first
     * "pc" screenshot link.
     */
    @Nullable
    public String getFirstScreenshot() {
        if (screenshots == null) {
            return null;
        }

        if (screenshots.isEmpty() || screenshots.get("pc") == null) {
            return null;
        }

        if (screenshots.get("pc").isEmpty()) {
            return null;
        }

        return screenshots.get("pc").get(0).getMainUrl();
    }

    /**
     * Whether the programme can be recorded follows npvrAvailable, not recordingAvailable.
     */
    public boolean canRecord() {
        return npvrAvailable;
    }

    /**
     * Each call without a recording builds a new object, so changes made to it are lost and two
     * calls return different instances.
     */
    public Recording getRecording() {
        if (recording == null) {
            return new Recording();
        }
        return recording;
    }
}
