/*
 * Holds playback settings: a bookmark, decoding and timeshift flags, an optional rating, tracking
 * data and a video session. getVideoSessionId reads through to the nested session, and the session
 * itself derives a remaining-time value from its now and till stamps.
 */
package pl.prilatro.obvolor.portal.models;

/**
 * Metadata for playing content
 */
public class PlayerConfiguration {

    private int bookmark;
    private boolean hardwareDecoding;
    private VideoSession videoSession;
    private boolean timeshiftAvailable;
    private boolean startOverAvailable;
    private int timeshiftDuration;
    private Integer displayRating;
    private Tracking tracking;

    @Override
    public String toString() {
        return "PlayerConfiguration(bookmark=" + getBookmark() + ", hardwareDecoding=" + isHardwareDecoding() + ", videoSession=" + getVideoSession() + ", timeshiftAvailable=" + isTimeshiftAvailable() + ", startOverAvailable=" + isStartOverAvailable() + ", timeshiftDuration=" + getTimeshiftDuration() + ", displayRating=" + getDisplayRating() + ", tracking=" + getTracking() + ")";
    }

    public int getBookmark() {
        return this.bookmark;
    }

    public boolean isHardwareDecoding() {
        return this.hardwareDecoding;
    }

    public VideoSession getVideoSession() {
        return this.videoSession;
    }

    public boolean isTimeshiftAvailable() {
        return this.timeshiftAvailable;
    }

    public boolean isStartOverAvailable() {
        return this.startOverAvailable;
    }

    public int getTimeshiftDuration() {
        return this.timeshiftDuration;
    }

    public Integer getDisplayRating() {
        return this.displayRating;
    }

    public Tracking getTracking() {
        return this.tracking;
    }

    /**
     * Returns null when no video session is present instead of failing, so callers can test the id
     * on its own.
     */
    public String getVideoSessionId() {
        if (this.videoSession == null) {
            return null;
        }

        return this.videoSession.getVideoSessionId();
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing PlayerConfiguration.
     */
    public class VideoSession {

        private long now;
        private long till;
        private String videoSessionId;

        public long getNow() {
            return this.now;
        }

        public long getTill() {
            return this.till;
        }

        public String getVideoSessionId() {
            return this.videoSessionId;
        }

        /**
         * Takes half of the span from now to till using long division, which drops the remainder
         * of odd spans: now 400 and till 1001 give 300.
         */
        public long getSessionTimeLeft() {
            return (this.till - this.now) / 2L;
        }
    }
}
