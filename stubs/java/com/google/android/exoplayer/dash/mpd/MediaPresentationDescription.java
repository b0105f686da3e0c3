/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.mpd.MediaPresentationDescription,
 * with the maker's fork additions getRawManifest() and getBaseUrl() (not served by any registry):
 * a parsed MPD (duration in ms, periods), the bytes it was parsed from and the URL its relative
 * references were resolved against, so the same manifest can be saved and parsed again offline. */
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class MediaPresentationDescription {

    public final long duration;
    private final List<Period> periods;
    private final byte[] rawManifest;
    private final String baseUrl;

    public MediaPresentationDescription(long duration, List<Period> periods, byte[] rawManifest, String baseUrl) {
        this.duration = duration;
        this.periods = periods;
        this.rawManifest = rawManifest;
        this.baseUrl = baseUrl;
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }

    public byte[] getRawManifest() {
        return rawManifest;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
