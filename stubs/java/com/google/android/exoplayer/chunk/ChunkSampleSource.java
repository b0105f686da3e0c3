/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.chunk.ChunkSampleSource (ExoPlayer r1 is
 * not served by any registry): only its EventListener is used here (by the fork's
 * FastChunkSampleSource, which stands for the sample source itself). */
package com.google.android.exoplayer.chunk;

import java.io.IOException;

public final class ChunkSampleSource {

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    private ChunkSampleSource() {
    }
}
