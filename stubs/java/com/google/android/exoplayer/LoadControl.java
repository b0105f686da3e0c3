/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.LoadControl (ExoPlayer r1 is not served
 * by any registry): what the sample sources sharing it take their load buffers from. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public interface LoadControl {

    DefaultAllocator getAllocator();
}
