/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.chunk.Format (ExoPlayer r1 is not served
 * by any registry): what a DASH representation declares about its stream. */
package com.google.android.exoplayer.chunk;

public class Format {

    public final String id;
    public final String mimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;

    public Format(String id, String mimeType, String codecs, int bitrate, int width, int height, String language) {
        this.id = id;
        this.mimeType = mimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + mimeType + ", " + bitrate + " b/s, " + width + "x" + height + ")";
    }
}
