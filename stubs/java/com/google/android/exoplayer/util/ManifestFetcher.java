/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.util.ManifestFetcher (ExoPlayer r1 is not
 * served by any registry): holds the current manifest. singleLoad reads the manifest URI through the
 * data source on a background thread, parses it against the URL it was read from, stores it and
 * reports it on the given looper; onSingleFetchCompleted stores a manifest obtained elsewhere.
 * Manifests are not refreshed (no live streams), so the EventListener is never called. */
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ManifestFetcher<T> {

    public interface EventListener {
        void onManifestRefreshStarted();

        void onManifestRefreshed();

        void onManifestError(IOException e);
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    private volatile T manifest;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser,
            Handler eventHandler, EventListener eventListener) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
        // eventHandler and eventListener are for refreshes of live manifests, which this stand-in
        // does not make.
    }

    public T getManifest() {
        return manifest;
    }

    public void onSingleFetchCompleted(T result, long loadTimestamp) {
        manifest = result;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                final long loadStart = SystemClock.elapsedRealtime();
                try {
                    final T result = load();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSingleFetchCompleted(result, loadStart);
                            callback.onSingleManifest(result);
                        }
                    });
                } catch (final IOException e) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }

    private T load() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String connectionUrl;
        try {
            uriDataSource.open(new DataSpec(Uri.parse(manifestUri)));
            connectionUrl = uriDataSource.getUri();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = uriDataSource.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            uriDataSource.close();
        }
        return parser.parse(connectionUrl, new ByteArrayInputStream(bytes.toByteArray()));
    }
}
