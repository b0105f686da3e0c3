/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.UriDataSource (ExoPlayer r1 is
 * not served by any registry): a DataSource that knows the URI it finally read from. */
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {

    /** The URI read from after redirects, or null when the source is not open. */
    String getUri();
}
