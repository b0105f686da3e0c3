package pl.obvolor.recorder;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for renewing the licence of a recorded item, made only through Builder, since the
 * constructor is private. The fields are those of LrmItemOptions without the bitrate.
 */
public class DrmRequestOptions {
    private Long licenseTimeout;
    private Integer playlistPosition;
    private String playlistUrl;
    private Map<String, String> requestHeaders;
    private String videoSessionId;

    private DrmRequestOptions() { }

    public static Builder builder() {
        return new DrmRequestOptions().buildUpon();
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

    public Map<String, String> getRequestHeaders() {
        return this.requestHeaders;
    }

    public Long getLicenseTimeout() {
        return this.licenseTimeout;
    }

    /**
     * Copies every field into a fresh Builder. The header map is copied, so edits made through the
     * builder never reach this instance.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();

        builder.playlistUrl = this.playlistUrl;
        builder.playlistPosition = this.playlistPosition;

        if (this.requestHeaders != null) {
            builder.requestHeaders = new HashMap<>(this.requestHeaders);
        }

        builder.videoSessionId = this.videoSessionId;
        builder.licenseTimeout = this.licenseTimeout;

        return builder;
    }

    public class Builder {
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

        public Builder licenseTimeout(Long timeout) {
            this.licenseTimeout = timeout;
            return this;
        }

        public DrmRequestOptions build() {
            DrmRequestOptions drmRequestOptions = new DrmRequestOptions();

            drmRequestOptions.playlistUrl = this.playlistUrl;
            drmRequestOptions.playlistPosition = this.playlistPosition;
            drmRequestOptions.requestHeaders = this.requestHeaders == null ? null : new HashMap<>(this.requestHeaders);
            drmRequestOptions.videoSessionId = this.videoSessionId;
            drmRequestOptions.licenseTimeout = this.licenseTimeout;
            return drmRequestOptions;
        }
    }
}
