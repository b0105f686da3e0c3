/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSource (ExoPlayer r1 is not
 * served by any registry): a source of bytes that is opened on a DataSpec, read until -1, closed. */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /** Opens the source; returns the length in bytes, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes into buffer at offset; -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
