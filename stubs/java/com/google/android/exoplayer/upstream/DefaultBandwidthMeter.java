/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultBandwidthMeter (ExoPlayer
 * r1 is not served by any registry): the bitrate of the last finished transfer (bytes it moved over
 * the time from its start to its end). */
package com.google.android.exoplayer.upstream;

import android.os.SystemClock;

public class DefaultBandwidthMeter implements BandwidthMeter {

    private long startTimeMs;
    private long bytes;
    private long bitrateEstimate = NO_ESTIMATE;

    @Override
    public synchronized void onTransferStart() {
        startTimeMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        this.bytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        long elapsedMs = SystemClock.elapsedRealtime() - startTimeMs;
        if (elapsedMs > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
