/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.TimeRange (ExoPlayer r1 is not served by
 * any registry): the span of media time a source can provide. */
package com.google.android.exoplayer;

public final class TimeRange {

    public final long startTimeUs;
    public final long endTimeUs;

    public TimeRange(long startTimeUs, long endTimeUs) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }
}
