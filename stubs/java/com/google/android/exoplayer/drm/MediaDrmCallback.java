/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.drm.MediaDrmCallback (ExoPlayer r1 is not
 * served by any registry): performs the licence (key) request a DRM session makes. The request is
 * this stand-in's own KeyRequest (the data to send and the licence server URL the content names),
 * since android.media.MediaDrm.KeyRequest cannot be made outside a device's DRM framework. */
package com.google.android.exoplayer.drm;

import java.util.UUID;

public interface MediaDrmCallback {

    final class KeyRequest {
        private final byte[] data;
        private final String defaultUrl;

        public KeyRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        /** The licence server URL the content names, or null when it names none. */
        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    /** Sends the key request for the DRM scheme uuid and returns the licence server's response. */
    byte[] executeKeyRequest(UUID uuid, KeyRequest request) throws Exception;
}
