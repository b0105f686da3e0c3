/* Stand-in for the common part of the maker's ExoPlayer r1 fork classes CacheDataSourceRecAudio,
 * CacheDataSourceRecVideo and CacheDataSourceRecText (not served by any registry): a DataSource that
 * keeps every chunk it reads in the file ChunkNameUtil.getChunkFile names. A chunk already kept is
 * read from its file; otherwise it is read from upstream and written to a ".part" file that becomes
 * the chunk file once upstream reaches its end (a chunk closed before its end is thrown away, so
 * only whole chunks are kept). */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class CacheDataSourceRec implements DataSource {

    private final DataSource upstream;
    private final File chunkDir;
    private final String contentId;
    private final String type;

    private File chunkFile;
    private File partFile;
    private FileInputStream cached;
    private FileOutputStream out;

    CacheDataSourceRec(DataSource upstream, File chunkDir, String contentId, String type) {
        this.upstream = upstream;
        this.chunkDir = chunkDir;
        this.contentId = contentId;
        this.type = type;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        chunkFile = ChunkNameUtil.getChunkFile(chunkDir, contentId, type, dataSpec.uri);
        if (chunkFile.exists()) {
            cached = new FileInputStream(chunkFile);
            return chunkFile.length();
        }
        long length = upstream.open(dataSpec);
        chunkFile.getParentFile().mkdirs();
        // Each load writes its own part file: a stopped load may still be writing when the same
        // chunk is loaded again.
        partFile = File.createTempFile(chunkFile.getName() + ".", ".part", chunkFile.getParentFile());
        out = new FileOutputStream(partFile);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (cached != null) {
            return cached.read(buffer, offset, readLength);
        }
        int read = upstream.read(buffer, offset, readLength);
        if (read > 0) {
            out.write(buffer, offset, read);
        } else if (read == -1 && out != null) {
            out.close();
            out = null;
            if (!partFile.renameTo(chunkFile)) {
                throw new IOException("cannot keep chunk " + chunkFile);
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (cached != null) {
            cached.close();
            cached = null;
            return;
        }
        try {
            if (out != null) {
                out.close();
                out = null;
                partFile.delete();
            }
        } finally {
            upstream.close();
        }
    }
}
