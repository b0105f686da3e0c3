/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.SingleSampleSource (ExoPlayer r1 is not
 * served by any registry): a track whose whole file is one sample (a subtitle file). Once enabled
 * it reads the file through its DataSource (which keeps it) on a background thread, one load at a
 * time per DataSource, so sources sharing one DataSource take turns. A failed load is logged. */
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

import timber.log.Timber;

public final class SingleSampleSource {

    private final Uri uri;
    private final DataSource dataSource;
    private final MediaFormat format;

    public SingleSampleSource(Uri uri, DataSource dataSource, MediaFormat format) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.format = format;
    }

    public SingleSampleSource register() {
        return this;
    }

    public boolean prepare(long positionUs) {
        return true;
    }

    public void enable(int track, long positionUs) {
        new Thread("SingleSampleSource") {
            @Override
            public void run() {
                synchronized (dataSource) {
                    try {
                        load();
                    } catch (IOException e) {
                        Timber.w(e, "loading %s (%s) failed", uri, format);
                    }
                }
            }
        }.start();
    }

    private void load() throws IOException {
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[16 * 1024];
            while (dataSource.read(buffer, 0, buffer.length) != -1) {
                // The sample is only read through; the DataSource keeps it.
            }
        } finally {
            dataSource.close();
        }
    }
}
