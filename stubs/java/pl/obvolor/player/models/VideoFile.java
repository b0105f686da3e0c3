/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * what to play or record. The app gives the playlist URI and its type (10: from the start, 11: from
 * a position); ObvoLorMediaUrlResolver fills in the manifest URI, the content id and the subtitles. */
package pl.obvolor.player.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoFile {

    public static final int TYPE_PLAYLIST = 10;
    public static final int TYPE_PLAYLIST_POSITION = 11;

    private final Uri uri;
    private final int type;
    private Map<String, String> requestHeaders;
    private Integer position;
    private String videoSessionId;

    private Uri contentUri;
    private String contentId;
    private List<Subtitle> subtitles = new ArrayList<>();

    public VideoFile(Uri uri, int type) {
        this.uri = uri;
        this.type = type;
    }

    public Uri getUri() {
        return uri;
    }

    public int getType() {
        return type;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getVideoSessionId() {
        return videoSessionId;
    }

    public void setVideoSessionId(String videoSessionId) {
        this.videoSessionId = videoSessionId;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /** Adds a subtitle track found in the manifest (Subtitle's fields are package-visible). */
    public void addSubtitle(String label, String language, String url) {
        Subtitle subtitle = new Subtitle();
        subtitle.label = label;
        subtitle.language = language;
        subtitle.url = url;
        subtitles.add(subtitle);
    }

    @Override
    public String toString() {
        return "VideoFile{uri=" + uri + ", type=" + type + ", position=" + position + ", contentUri=" + contentUri
                + ", contentId=" + contentId + ", subtitles=" + subtitles.size() + "}";
    }
}
