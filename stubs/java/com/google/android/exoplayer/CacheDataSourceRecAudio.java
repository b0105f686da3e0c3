/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.CacheDataSourceRecAudio
 * (not served by any registry): the audio chunks of a download, kept under the chunk dir by content id
 * (see CacheDataSourceRec). */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;

public class CacheDataSourceRecAudio extends CacheDataSourceRec {

    public CacheDataSourceRecAudio(DataSource upstream, File chunkDir, String contentId) {
        super(upstream, chunkDir, contentId, "audio");
    }
}
