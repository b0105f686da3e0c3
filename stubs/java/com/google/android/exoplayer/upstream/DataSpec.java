/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSpec (ExoPlayer r1 is not
 * served by any registry): the URI of the data to read. */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
