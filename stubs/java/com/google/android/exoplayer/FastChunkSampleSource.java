/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.FastChunkSampleSource
 * (not served by any registry): a chunk sample source for recording, which loads its track's
 * chunks one after another as fast as they come, without waiting for playback. Each chunk is read
 * to its end on a background thread (through the chunk source's DataSource, into buffers from the
 * LoadControl's allocator); the outcome is handled on the event handler's thread: the buffered
 * position moves to the chunk's end (END_OF_TRACK_US after the last chunk), onLoadCompleted is
 * reported and the next chunk is started. disable() stops loading and reports onLoadCanceled at
 * once (unless the track was already loaded to its end); a failed chunk is reported with
 * onLoadError and loading stops. readData gives the track's format (with its DRM init data) once
 * the first chunk is loaded; samples are not extracted. States as in ExoPlayer: 0 idle, 1 registered, 2 prepared,
 * 3 enabled. */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

import timber.log.Timber;

public class FastChunkSampleSource {

    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_ENABLED = 3;

    public static final long END_OF_TRACK_US = -3;

    public static final int END_OF_STREAM = -1;
    public static final int NOTHING_READ = -2;
    public static final int FORMAT_READ = -4;

    private static final int TRIGGER_INITIAL = 0;

    private final DashChunkSource chunkSource;
    private final LoadControl loadControl;
    private final Handler eventHandler;
    private final ChunkSampleSource.EventListener eventListener;
    private final int eventSourceId;

    public int state = STATE_IDLE;

    private long bufferedPositionUs;
    private boolean loadingFinished;
    private boolean formatRead;
    private boolean anyChunkLoaded;
    private Load currentLoad;

    private int chunksLoaded;
    private long bytesLoaded;

    public FastChunkSampleSource(DashChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, ChunkSampleSource.EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    public FastChunkSampleSource register() {
        state = STATE_INITIALIZED;
        return this;
    }

    public boolean prepare(long positionUs) {
        chunkSource.prepare();
        state = STATE_PREPARED;
        return true;
    }

    public void enable(int track, long positionUs) {
        chunkSource.enable(track);
        state = STATE_ENABLED;
        bufferedPositionUs = positionUs;
        loadingFinished = false;
        formatRead = false;
        startLoading(chunkSource.getChunk(null, positionUs));
    }

    public boolean isEnabled() {
        return state == STATE_ENABLED;
    }

    public long getBufferedPositionUs() {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException("sampleSource is not enabled");
        }
        return loadingFinished ? END_OF_TRACK_US : bufferedPositionUs;
    }

    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        if (!formatRead && anyChunkLoaded) {
            formatHolder.format = chunkSource.getMediaFormat();
            formatHolder.drmInitData = chunkSource.getDrmInitData();
            formatRead = true;
            return FORMAT_READ;
        }
        return loadingFinished ? END_OF_STREAM : NOTHING_READ;
    }

    /**
     * Stops loading. onLoadCanceled is posted at once (not when the loading thread has stopped), so
     * the cancels of sources disabled together arrive together; what the stopped load still does
     * is not reported.
     */
    public void disable(int track) {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException("sampleSource is not enabled");
        }
        state = STATE_PREPARED;
        chunkSource.disable();
        if (currentLoad != null) {
            currentLoad.canceled = true;
            currentLoad = null;
        }
        if (!loadingFinished) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadCanceled(eventSourceId, 0);
                }
            });
        }
    }

    public void release() {
        if (state == STATE_ENABLED) {
            throw new IllegalStateException("sampleSource is enabled");
        }
        state = STATE_IDLE;
    }

    public void stats() {
        Timber.i("source %d: %d chunks, %d bytes loaded, buffered to %d us%s", eventSourceId, chunksLoaded,
                bytesLoaded, bufferedPositionUs, loadingFinished ? " (end of track)" : "");
    }

    private static final class Load {
        final Chunk chunk;
        volatile boolean canceled;

        Load(Chunk chunk) {
            this.chunk = chunk;
        }
    }

    private void startLoading(final Chunk chunk) {
        if (chunk == null) {
            loadingFinished = true;
            return;
        }
        final Load load = new Load(chunk);
        currentLoad = load;
        final DataSource dataSource = chunkSource.getDataSource();
        final byte[] buffer = loadControl.getAllocator().allocate();
        eventListener.onLoadStarted(eventSourceId, -1, chunk.type, TRIGGER_INITIAL, chunk.format,
                chunk.startTimeUs / 1000, chunk.endTimeUs / 1000);
        new Thread("FastChunkSampleSource:" + eventSourceId) {
            @Override
            public void run() {
                final long start = SystemClock.elapsedRealtime();
                long loaded = 0;
                IOException error = null;
                try {
                    try {
                        dataSource.open(chunk.dataSpec);
                        int read;
                        while (!load.canceled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                            loaded += read;
                        }
                    } finally {
                        dataSource.close();
                    }
                } catch (IOException e) {
                    error = e;
                }
                final long bytes = loaded;
                final IOException loadError = error;
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadEnded(load, bytes, loadError, start);
                    }
                });
            }
        }.start();
    }

    private void onLoadEnded(Load load, long bytes, IOException error, long start) {
        if (load.canceled) {
            return;
        }
        currentLoad = null;
        Chunk chunk = load.chunk;
        if (error != null) {
            eventListener.onLoadError(eventSourceId, error);
            return;
        }
        chunksLoaded++;
        bytesLoaded += bytes;
        anyChunkLoaded = true;
        bufferedPositionUs = chunk.endTimeUs;
        loadingFinished = chunk.last;
        long now = SystemClock.elapsedRealtime();
        eventListener.onLoadCompleted(eventSourceId, bytes, chunk.type, TRIGGER_INITIAL, chunk.format,
                chunk.startTimeUs / 1000, chunk.endTimeUs / 1000, now, now - start);
        if (state == STATE_ENABLED && !loadingFinished) {
            startLoading(chunkSource.getChunk(chunk, bufferedPositionUs));
        }
    }
}
