/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.WidevineStoringDrmCallback
 * (not served by any registry): the licence callback of a download. A key request is POSTed (its
 * data as the body, the player's licence server headers, contentId and videoSessionId as query
 * parameters, and licenseDuration when a timeout is given) to the licence server URL the content
 * names; an answer other than 200 fails the request. storeKeySetId keeps the offline key set id in
 * the drm file with its expiration time (now + timeout seconds, 0 when no timeout was given);
 * getHeaders gives the headers the request was sent with. */
package com.google.android.exoplayer;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.players.exo.WidevineDrmCallback;

public class WidevineStoringDrmCallback extends WidevineDrmCallback implements MediaDrmCallback {

    private static final int TIMEOUT_MS = 15000;

    private final String videoSessionId;
    private final Long timeout;
    private final File drmFile;
    private final Map<String, String> headers = new HashMap<>();

    public WidevineStoringDrmCallback(String contentId, String videoSessionId, Long timeout, File drmFile) {
        super(contentId);
        this.videoSessionId = videoSessionId;
        this.timeout = timeout;
        this.drmFile = drmFile;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, KeyRequest request) throws Exception {
        if (request.getDefaultUrl() == null) {
            throw new IOException("the content names no licence server");
        }
        Uri.Builder url = Uri.parse(request.getDefaultUrl()).buildUpon();
        if (contentId != null) {
            url.appendQueryParameter("contentId", contentId);
        }
        if (videoSessionId != null) {
            url.appendQueryParameter("videoSessionId", videoSessionId);
        }
        if (timeout != null) {
            url.appendQueryParameter("licenseDuration", timeout.toString());
        }
        synchronized (headers) {
            headers.clear();
            if (ObvoLorPlayer.getLicenceServerHeaders() != null) {
                headers.putAll(ObvoLorPlayer.getLicenceServerHeaders());
            }
            headers.put("Content-Type", "application/octet-stream");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request.getData() == null ? new byte[0] : request.getData());
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("licence request refused: HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public Map<String, String> getHeaders() {
        synchronized (headers) {
            return new HashMap<>(headers);
        }
    }

    public void storeKeySetId(byte[] keySetId) {
        Properties drm = new Properties();
        drm.setProperty("keySetId", Base64.encodeToString(keySetId, Base64.NO_WRAP));
        drm.setProperty("expiration", Long.toString(timeout == null ? 0 : System.currentTimeMillis() + timeout * 1000));
        try {
            drmFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(drmFile);
            try {
                drm.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The expiration time (epoch ms) kept in a drm file by storeKeySetId; 0 when none is known. */
    public static long getExpirationTime(File drmFile) {
        if (!drmFile.exists()) {
            return 0;
        }
        Properties drm = new Properties();
        try {
            InputStream in = new FileInputStream(drmFile);
            try {
                drm.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Long.parseLong(drm.getProperty("expiration", "0"));
    }
}
