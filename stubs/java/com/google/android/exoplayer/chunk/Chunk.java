/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.chunk.Chunk (ExoPlayer r1 is not served
 * by any registry): one piece of a stream to load: an initialization segment or the media segment
 * with the given index, its media times and whether it is the stream's last. */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSpec;

public final class Chunk {

    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_MEDIA_INITIALIZATION = 2;

    public final DataSpec dataSpec;
    public final int type;
    public final Format format;
    public final int segmentIndex;
    public final long startTimeUs;
    public final long endTimeUs;
    public final boolean last;

    public Chunk(DataSpec dataSpec, int type, Format format, int segmentIndex, long startTimeUs, long endTimeUs,
            boolean last) {
        this.dataSpec = dataSpec;
        this.type = type;
        this.format = format;
        this.segmentIndex = segmentIndex;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.last = last;
    }
}
