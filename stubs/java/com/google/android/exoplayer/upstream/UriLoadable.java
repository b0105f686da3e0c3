/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.UriLoadable (ExoPlayer r1 is not
 * served by any registry): only its Parser interface, which turns loaded bytes into an object. */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface UriLoadable {

    interface Parser<T> {
        /** connectionUrl is the URL the data was read from, for resolving relative references. */
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}
