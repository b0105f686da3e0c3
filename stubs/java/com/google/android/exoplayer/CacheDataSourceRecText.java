/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.CacheDataSourceRecText
 * (not served by any registry): the text chunks of a download, kept under the chunk dir by content id
 * (see CacheDataSourceRec). */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;

public class CacheDataSourceRecText extends CacheDataSourceRec {

    public CacheDataSourceRecText(DataSource upstream, File chunkDir, String contentId) {
        super(upstream, chunkDir, contentId, "text");
    }
}
