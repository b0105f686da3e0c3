/* Stand-in for the maker's ExoPlayer r1 fork class com.google.android.exoplayer.ChunkNameUtil (not
 * served by any registry): names the files an offline download keeps, all under
 * <storage dir>/<content id>/, and reads and writes the small ones (one value each, as text):
 * bitrate, duration (ms), subs (JSON), mime, pssh, audio_progress and video_progress (µs), the
 * flags complete, audio_complete, video_complete and fatal, drm (the stored licence), manifest.mpd
 * and base_url. Downloaded chunks are kept under <chunk dir>/<content id>/chunks/<type>/, named
 * after the path and query of their URL. A value not stored yet reads as 0 (bitrate, progress),
 * -1 (duration) or null. */
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import pl.obvolor.player.models.Subtitle;

public final class ChunkNameUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ChunkNameUtil() {
    }

    private static File file(File storageDir, String contentId, String name) {
        return new File(new File(storageDir, contentId), name);
    }

    public static File getManifestFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "manifest.mpd");
    }

    public static File getBaseUrlFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "base_url");
    }

    public static File getDrmFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "drm");
    }

    public static File getCompleteFlagFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "complete");
    }

    public static File getAudioCompleteFlagFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "audio_complete");
    }

    public static File getVideoCompleteFlagFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "video_complete");
    }

    public static File getFatalFile(File storageDir, String contentId) {
        return file(storageDir, contentId, "fatal");
    }

    /** Where the chunk read from uri is kept; type is "audio", "video" or "text". */
    public static File getChunkFile(File chunkDir, String contentId, String type, Uri uri) {
        String name = uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        return new File(new File(new File(new File(chunkDir, contentId), "chunks"), type),
                name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public static int getBitrate(File storageDir, String contentId) {
        String value = read(file(storageDir, contentId, "bitrate"));
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static void setBitrate(File storageDir, String contentId, int bitrate) {
        write(file(storageDir, contentId, "bitrate"), Integer.toString(bitrate));
    }

    public static long getDuration(File storageDir, String contentId) {
        String value = read(file(storageDir, contentId, "duration"));
        return value == null ? -1 : Long.parseLong(value);
    }

    public static void setDuration(File storageDir, String contentId, long durationMs) {
        write(file(storageDir, contentId, "duration"), Long.toString(durationMs));
    }

    public static void setSubs(File storageDir, String contentId, List<Subtitle> subtitles) {
        write(file(storageDir, contentId, "subs"), new Gson().toJson(subtitles));
    }

    public static String getMime(File storageDir, String contentId) {
        return read(file(storageDir, contentId, "mime"));
    }

    public static void setMime(File storageDir, String contentId, String mimeType) {
        write(file(storageDir, contentId, "mime"), mimeType);
    }

    public static byte[] getPssh(File storageDir, String contentId) {
        File file = file(storageDir, contentId, "pssh");
        try {
            return file.exists() ? FileUtils.readFileToByteArray(file) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setPssh(File storageDir, String contentId, byte[] pssh) {
        try {
            FileUtils.writeByteArrayToFile(file(storageDir, contentId, "pssh"), pssh == null ? new byte[0] : pssh);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static long getAudioProgress(File storageDir, String contentId) {
        String value = read(file(storageDir, contentId, "audio_progress"));
        return value == null ? 0 : Long.parseLong(value);
    }

    public static void setAudioProgress(File storageDir, String contentId, long positionUs) {
        write(file(storageDir, contentId, "audio_progress"), Long.toString(positionUs));
    }

    public static long getVideoProgress(File storageDir, String contentId) {
        String value = read(file(storageDir, contentId, "video_progress"));
        return value == null ? 0 : Long.parseLong(value);
    }

    public static void setVideoProgress(File storageDir, String contentId, long positionUs) {
        write(file(storageDir, contentId, "video_progress"), Long.toString(positionUs));
    }

    private static String read(File file) {
        try {
            return file.exists() ? FileUtils.readFileToString(file, UTF8).trim() : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(File file, String value) {
        try {
            FileUtils.writeStringToFile(file, value == null ? "" : value, UTF8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
