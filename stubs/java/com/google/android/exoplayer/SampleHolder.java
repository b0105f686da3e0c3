/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.SampleHolder (ExoPlayer r1 is not served
 * by any registry): holds one sample read from a sample source; only its size is kept here, since
 * the recorder's sources read formats, not samples. */
package com.google.android.exoplayer;

public final class SampleHolder {

    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public int size;

    public SampleHolder(int bufferReplacementMode) {
    }

    public void clearData() {
        size = 0;
    }
}
