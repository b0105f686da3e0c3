/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.NonAdaptiveEvaluator
 * (not served by any registry): always the same format, whatever the bandwidth: the one with the
 * highest bitrate not above the bitrate given (bits per second), or the lowest when all are above. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.upstream.BandwidthMeter;

public class NonAdaptiveEvaluator implements FormatEvaluator {

    private final int bitrate;

    public NonAdaptiveEvaluator(BandwidthMeter bandwidthMeter, int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public Format evaluate(Format[] formats) {
        Format best = null;
        Format lowest = null;
        for (Format format : formats) {
            if (format.bitrate <= bitrate && (best == null || format.bitrate > best.bitrate)) {
                best = format;
            }
            if (lowest == null || format.bitrate < lowest.bitrate) {
                lowest = format;
            }
        }
        return best != null ? best : lowest;
    }
}
