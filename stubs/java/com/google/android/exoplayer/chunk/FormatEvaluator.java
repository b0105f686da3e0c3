/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.chunk.FormatEvaluator (ExoPlayer r1 is
 * not served by any registry): picks which of a track's formats to load. */
package com.google.android.exoplayer.chunk;

public interface FormatEvaluator {

    Format evaluate(Format[] formats);
}
