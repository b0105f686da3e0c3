/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.BandwidthMeter (ExoPlayer r1 is
 * not served by any registry): told about every transfer of the data sources it is given to, it
 * estimates the bitrate they get. */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {

    long NO_ESTIMATE = -1;

    void onTransferStart();

    void onBytesTransferred(int bytes);

    void onTransferEnd();

    /** Bits per second, or NO_ESTIMATE before the first transfer ended. */
    long getBitrateEstimate();
}
