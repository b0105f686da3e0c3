/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaFormat (ExoPlayer r1 is not served
 * by any registry): the format of a track as a sample source reports it. */
package com.google.android.exoplayer;

/**
 * Unlike ExoPlayer's MediaFormat, which compares its fields in equals and hashCode, this stub
 * keeps Object's identity equality, so formats with equal values differ.
 */
public class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final long durationUs;
    public final int width;
    public final int height;
    public final String language;

    private MediaFormat(String trackId, String mimeType, int bitrate, long durationUs, int width, int height,
            String language) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate, long durationUs,
            String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE, language);
    }

    public static MediaFormat createFormat(String trackId, String mimeType, int bitrate, long durationUs,
            int width, int height, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, width, height, language);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + durationUs + ", " + width + "x"
                + height + ", " + language + ")";
    }
}
