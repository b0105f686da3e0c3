/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * the options of one playback or recording, made with PlayOptions.builder(). */
package pl.obvolor.player.utils;

import java.util.concurrent.TimeUnit;

import pl.obvolor.player.models.VideoFile;

public class PlayOptions {

    /** The decoding mode of the last options built; the app reports it with decoder errors. */
    private static boolean hardwareDecoding = true;

    private Boolean hasTimeshift;
    private Long maxBitrate;
    private boolean rootCheck;
    private boolean timberLog;
    private boolean adaptiveSeek;
    private String videoSessionId;
    private String localContentId;
    private String[] localFileStorage;
    private long timeshiftDurationMs;
    private VideoFile videoFile;

    private PlayOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static boolean isHardwareDecoding() {
        return hardwareDecoding;
    }

    public boolean hasTimeshift() {
        return hasTimeshift != null && hasTimeshift;
    }

    public Long getMaxBitrate() {
        return maxBitrate;
    }

    public boolean isRootCheck() {
        return rootCheck;
    }

    public String getVideoSessionId() {
        return videoSessionId;
    }

    public String getLocalContentId() {
        return localContentId;
    }

    public String[] getLocalFileStorage() {
        return localFileStorage;
    }

    public long getTimeshiftDurationMs() {
        return timeshiftDurationMs;
    }

    public VideoFile getVideoFile() {
        return videoFile;
    }

    @Override
    public String toString() {
        return "PlayOptions{videoFile=" + videoFile + ", localContentId=" + localContentId + ", timeshift=" + hasTimeshift
                + ", timeshiftDurationMs=" + timeshiftDurationMs + ", maxBitrate=" + maxBitrate + ", rootCheck=" + rootCheck
                + ", adaptiveSeek=" + adaptiveSeek + ", timberLog=" + timberLog + "}";
    }

    public static class Builder {

        private final PlayOptions options = new PlayOptions();
        private boolean hardware = true;

        public Builder withHasTimeshift(Boolean hasTimeshift) {
            options.hasTimeshift = hasTimeshift;
            return this;
        }

        public Builder withMaxBitrate(Long maxBitrate) {
            options.maxBitrate = maxBitrate;
            return this;
        }

        public Builder withRootCheck(boolean rootCheck) {
            options.rootCheck = rootCheck;
            return this;
        }

        public Builder withTimberLog(boolean timberLog) {
            options.timberLog = timberLog;
            return this;
        }

        public Builder withHardwareDecoding(boolean hardwareDecoding) {
            hardware = hardwareDecoding;
            return this;
        }

        public Builder withAdaptiveSeek(boolean adaptiveSeek) {
            options.adaptiveSeek = adaptiveSeek;
            return this;
        }

        public Builder withVideoSessionId(String videoSessionId) {
            options.videoSessionId = videoSessionId;
            return this;
        }

        public Builder withLocalContentId(String localContentId) {
            options.localContentId = localContentId;
            return this;
        }

        public Builder withLocalFileStorage(String[] localFileStorage) {
            options.localFileStorage = localFileStorage;
            return this;
        }

        public Builder withTimeshiftDuration(Integer duration, TimeUnit unit) {
            options.timeshiftDurationMs = duration == null ? 0 : unit.toMillis(duration);
            return this;
        }

        public Builder withVideoFile(VideoFile videoFile) {
            options.videoFile = videoFile;
            return this;
        }

        public PlayOptions build() {
            hardwareDecoding = hardware;
            return options;
        }
    }
}
