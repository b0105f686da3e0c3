/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.mpd.ContentProtection (ExoPlayer r1
 * is not served by any registry): one ContentProtection element of an MPD: the DRM system UUID
 * when its scheme is "urn:uuid:...", the PSSH data of its cenc:pssh child and the licence
 * server URL of its laurl child (dashif:laurl text or ms:laurl@licenseUrl). */
package com.google.android.exoplayer.dash.mpd;

import java.util.UUID;

public class ContentProtection {

    public final UUID uuid;
    public final byte[] data;
    public final String licenseUrl;

    public ContentProtection(UUID uuid, byte[] data, String licenseUrl) {
        this.uuid = uuid;
        this.data = data;
        this.licenseUrl = licenseUrl;
    }
}
