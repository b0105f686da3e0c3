package pl.obvolor.recorder;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for a recorder item, made only through Builder, since the constructor is private.
 * licenseTimeout is the only field that can change after build().
 */
public class LrmItemOptions {
    public static final int BITRATE_MAX = 195225786;
    public static final int BITRATE_MIN = 0;
    public static final int BITRATE_TYPICAL_PHONE = 800;
    public static final int BITRATE_TYPICAL_TAB = 2000;
    private int bitrate;
    private Long licenseTimeout;
    private Integer playlistPosition;
    private String playlistUrl;
    private Map<String, String> requestHeaders;
    private String videoSessionId;

    private LrmItemOptions() { }

    public static Builder builder() {
        LrmItemOptions lrmItemOptions = new LrmItemOptions();
        // The default bitrate of 800 equals BITRATE_TYPICAL_PHONE; every other field starts as
        // null.
        lrmItemOptions.bitrate = 800;
        return lrmItemOptions.buildUpon();
    }

    public String getVideoSessionId() {
        return this.videoSessionId;
    }

    public String getPlaylistUrl() {
        return this.playlistUrl;
    }

    public Integer getPlaylistPosition() {
        return this.playlistPosition;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public Map<String, String> getRequestHeaders() {
        return this.requestHeaders;
    }

    public Long getLicenseTimeout() {
        return this.licenseTimeout;
    }

    public void setLicenseTimeout(Long licenseTimeout) {
        this.licenseTimeout = licenseTimeout;
    }

    /**
     * Copies every field into a fresh Builder. The header map is copied, so edits made through the
     * builder never reach this instance.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();

        builder.bitrate = this.bitrate;
        builder.playlistUrl = this.playlistUrl;
        builder.playlistPosition = this.playlistPosition;

        if (this.requestHeaders != null) {
            builder.requestHeaders = new HashMap<>(this.requestHeaders);
        }

        builder.videoSessionId = this.videoSessionId;
        builder.licenseTimeout = this.licenseTimeout;

        return builder;
    }

    /**
     * This is an inner, non-static class, so each Builder keeps a reference to the LrmItemOptions
     * that created it. Only builder() and buildUpon() can create one.
     */
    public class Builder {
        private int bitrate;
        private Long licenseTimeout;
        private Integer playlistPosition;
        private String playlistUrl;
        private Map<String, String> requestHeaders;
        private String videoSessionId;

        private Builder() { }

        public Builder playlistUrl(String playlistUrl) {
            this.playlistUrl = playlistUrl;
            return this;
        }

        public Builder playlistPosition(Integer playlistPosition) {
            this.playlistPosition = playlistPosition;
            return this;
        }

        public Builder bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * Stores a copy, so later changes to the caller's map are not seen. Null clears the
         * headers.
         */
        public Builder requestHeaders(Map<String, String> requestHeaders) {
            if (requestHeaders == null) {
                this.requestHeaders = null;
            } else {
                this.requestHeaders = new HashMap<>(requestHeaders);
            }

            return this;
        }

        public Builder videoSessionId(String videoSessionId) {
            this.videoSessionId = videoSessionId;
            return this;
        }

        /**
         * Always returns a new instance. The header map is handed over by reference, so the result
         * shares it with this builder.
         */
        public LrmItemOptions build() {
            LrmItemOptions lrmItemOptions = new LrmItemOptions();

            lrmItemOptions.bitrate = this.bitrate;
            lrmItemOptions.playlistUrl = this.playlistUrl;
            lrmItemOptions.playlistPosition = this.playlistPosition;
            lrmItemOptions.requestHeaders = this.requestHeaders;
            lrmItemOptions.videoSessionId = this.videoSessionId;
            lrmItemOptions.licenseTimeout = this.licenseTimeout;
            return lrmItemOptions;
        }

        public Builder licenseTimeout(Long timeout) {
            this.licenseTimeout = timeout;
            return this;
        }
    }
}
