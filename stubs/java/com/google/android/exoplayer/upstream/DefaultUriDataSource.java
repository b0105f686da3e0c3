/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultUriDataSource (ExoPlayer
 * r1 is not served by any registry): reads http(s) URIs with HttpURLConnection, sending the user
 * agent and following redirects; a response code of 400 or above fails the open. Transfers are
 * reported to the bandwidth meter when one is given. close() may come from another thread than
 * the reads: a read after it fails. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements UriDataSource {

    private static final int TIMEOUT_MS = 8000;

    private final BandwidthMeter bandwidthMeter;
    private final String userAgent;

    private HttpURLConnection connection;
    private volatile InputStream inputStream;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
        this.bandwidthMeter = bandwidthMeter;
        this.userAgent = userAgent;
    }

    @Override
    public synchronized long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", userAgent);
        int responseCode = connection.getResponseCode();
        if (responseCode >= 400) {
            connection.disconnect();
            connection = null;
            throw new IOException("Response code: " + responseCode + " for " + dataSpec.uri);
        }
        inputStream = connection.getInputStream();
        if (bandwidthMeter != null) {
            bandwidthMeter.onTransferStart();
        }
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        InputStream in = inputStream;
        if (in == null) {
            throw new IOException("closed");
        }
        int read = in.read(buffer, offset, readLength);
        if (read > 0 && bandwidthMeter != null) {
            bandwidthMeter.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public String getUri() {
        return connection == null ? null : connection.getURL().toString();
    }

    @Override
    public synchronized void close() throws IOException {
        if (connection == null) {
            return;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
            connection = null;
            inputStream = null;
            if (bandwidthMeter != null) {
                bandwidthMeter.onTransferEnd();
            }
        }
    }
}
