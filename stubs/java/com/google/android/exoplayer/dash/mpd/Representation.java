/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.mpd.Representation (ExoPlayer r1 is
 * not served by any registry): a representation's format, the absolute URI of its initialization
 * segment (null when it has none) and its media segments in order. */
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;

import java.util.List;

public class Representation {

    public static class Segment {
        public final String uri;
        public final long startTimeUs;
        public final long endTimeUs;

        public Segment(String uri, long startTimeUs, long endTimeUs) {
            this.uri = uri;
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
        }
    }

    public final Format format;
    public final String initializationUri;
    public final List<Segment> segments;

    public Representation(Format format, String initializationUri, List<Segment> segments) {
        this.format = format;
        this.initializationUri = initializationUri;
        this.segments = segments;
    }
}
