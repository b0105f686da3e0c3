/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.drm.DrmInitData (ExoPlayer r1 is not
 * served by any registry): per DRM scheme UUID, the data a licence request is made from (PSSH) and
 * the licence server URL the content names. */
package com.google.android.exoplayer.drm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DrmInitData {

    public static final class SchemeInitData {
        public final String mimeType;
        public final byte[] data;
        public final String licenseUrl;

        public SchemeInitData(String mimeType, byte[] data, String licenseUrl) {
            this.mimeType = mimeType;
            this.data = data;
            this.licenseUrl = licenseUrl;
        }
    }

    private final Map<UUID, SchemeInitData> schemeData = new HashMap<>();

    public void put(UUID schemeUuid, SchemeInitData data) {
        schemeData.put(schemeUuid, data);
    }

    public SchemeInitData get(UUID schemeUuid) {
        return schemeData.get(schemeUuid);
    }
}
