/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.OfflineManifestFetcher
 * (not served by any registry): parses a manifest saved on disk, against the base URL saved beside
 * it, and hands it to onFinished (at once, from the constructor). A manifest that cannot be read
 * throws IllegalStateException. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class OfflineManifestFetcher {

    public OfflineManifestFetcher(File manifestFile, File baseUrlFile) {
        MediaPresentationDescription mpd;
        try {
            String baseUrl = FileUtils.readFileToString(baseUrlFile, "UTF-8").trim();
            InputStream in = new FileInputStream(manifestFile);
            try {
                mpd = new MediaPresentationDescriptionParser().parse(baseUrl, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("saved manifest cannot be read: " + manifestFile, e);
        }
        onFinished(mpd);
    }

    public abstract void onFinished(MediaPresentationDescription mpd);
}
