/*
 * Describes one recording with its dates, a status string and an optional recording event id. The
 * status checks compare against the exact upper-case texts PENDING, READY and EXPIRED, so any
 * other value, or null, makes all three false. canPlay and hasFileToPlay both rest only on
 * recordingEventId being non-null. The screenshots reuse the gallery shape from product details.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class Recording {

    private int id;
    private String name;
    private Date since;
    private Date expiresAt;
    private Date till;

    private String status;
    private Integer recordingEventId;

    private Epg live;
    private ProductDetails.Gallery screenshots;
    private Platforms platforms;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getSince() {
        return since;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public Date getTill() {
        return till;
    }

    public String getStatus() {
        return status;
    }

    public Integer getRecordingEventId() {
        return recordingEventId;
    }

    public Epg getLive() {
        return live;
    }

    public ProductDetails.Gallery getScreenshots() {
        return screenshots;
    }

    public boolean canPlay() {
        return recordingEventId != null;
    }

    public boolean isPending() {
        return "PENDING".equals(status);
    }

    public boolean isReady() {
        return "READY".equals(status);
    }

    public boolean isExpired() {
        return "EXPIRED".equals(status);
    }

    public boolean hasFileToPlay() {
        return recordingEventId != null;
    }

    /**
     * A fresh empty Platforms stands in when none was set.
     */
    public Platforms getPlatforms() {
        return platforms == null ? new Platforms() : platforms;
    }
}
