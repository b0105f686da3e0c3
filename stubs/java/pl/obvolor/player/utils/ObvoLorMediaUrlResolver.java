/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * resolves the playlist of a VideoFile. The playlist URL (http(s) with the file's request headers,
 * or a local file) answers a DASH manifest (MPD XML); the resolver reads it on a background thread and
 * fills in the VideoFile's manifest URI, content id (the cenc:default_KID of its ContentProtection)
 * and subtitle tracks (text AdaptationSets), then answers on the main thread. */
package pl.obvolor.player.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.obvolor.player.models.VideoFile;

public class ObvoLorMediaUrlResolver {

    public interface MediaUrlResolverListener {
        void onUrl(PlayOptions playOptions);

        void onUrlError(Exception e);
    }

    public static void getVideo(Context context, final PlayOptions playOptions, final MediaUrlResolverListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoFile videoFile = playOptions.getVideoFile();
                    Manifest manifest = Manifest.load(videoFile.getUri(), videoFile.getRequestHeaders());
                    videoFile.setContentUri(Uri.parse(manifest.url));
                    videoFile.setContentId(manifest.defaultKid);
                    for (Manifest.Text text : manifest.texts) {
                        videoFile.addSubtitle(text.label, text.language, text.url);
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUrl(playOptions);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUrlError(e);
                        }
                    });
                }
            }
        }, "playlist-resolver").start();
    }

    /** An HTTP answer other than 200. */
    public static class ResponseCodeException extends IOException {
        public final int responseCode;

        ResponseCodeException(String url, int responseCode) {
            super("HTTP " + responseCode + " for " + url);
            this.responseCode = responseCode;
        }
    }

    /** What the player and the resolver read from a DASH manifest. */
    public static class Manifest {

        public static class Text {
            public String label, language, url;
        }

        /** Where the manifest came from (after redirects); relative BaseURLs resolve against it. */
        public String url;
        /** type="dynamic": a live stream. */
        public boolean live;
        /** mediaPresentationDuration, -1 when absent. */
        public long durationMs = -1;
        /** timeShiftBufferDepth, 0 when absent. */
        public long timeShiftBufferDepthMs;
        /** Whether any ContentProtection element is declared. */
        public boolean contentProtection;
        public String defaultKid;
        /** The licence server the first ContentProtection names (dashif:laurl text or ms:laurl@licenseUrl), or null. */
        public String licenseUrl;
        /** The first cenc:pssh box, or an empty array. */
        public byte[] pssh = new byte[0];
        /** The video Representations: {bandwidth, width, height} each. */
        public final List<int[]> videos = new ArrayList<>();
        public final List<Text> texts = new ArrayList<>();

        public static Manifest load(Uri uri, Map<String, String> headers) throws Exception {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                File file = new File(uri.getPath());
                return parse(read(new FileInputStream(file)), file.toURI().toString());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new ResponseCodeException(uri.toString(), code);
                }
                return parse(read(connection.getInputStream()), connection.getURL().toString());
            } finally {
                connection.disconnect();
            }
        }

        public static Manifest parse(byte[] xml, String url) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            Element mpd = document.getDocumentElement();
            if (!"MPD".equals(mpd.getLocalName())) {
                throw new IOException("Not a DASH manifest: <" + mpd.getTagName() + "> at " + url);
            }
            Manifest manifest = new Manifest();
            manifest.url = url;
            manifest.live = "dynamic".equals(mpd.getAttribute("type"));
            if (mpd.hasAttribute("mediaPresentationDuration")) {
                manifest.durationMs = parseDuration(mpd.getAttribute("mediaPresentationDuration"));
            }
            if (mpd.hasAttribute("timeShiftBufferDepth")) {
                manifest.timeShiftBufferDepthMs = parseDuration(mpd.getAttribute("timeShiftBufferDepth"));
            }
            String base = resolve(url, mpd);
            NodeList protections = document.getElementsByTagNameNS("*", "ContentProtection");
            manifest.contentProtection = protections.getLength() > 0;
            for (int i = 0; i < protections.getLength(); i++) {
                Element protection = (Element) protections.item(i);
                String kid = protection.getAttributeNS("urn:mpeg:cenc:2013", "default_KID");
                if (manifest.defaultKid == null && !kid.isEmpty()) {
                    manifest.defaultKid = kid;
                }
                List<Element> laurl = children(protection, "laurl");
                if (manifest.licenseUrl == null && !laurl.isEmpty()) {
                    String license = laurl.get(0).hasAttribute("licenseUrl") ? laurl.get(0).getAttribute("licenseUrl") : laurl.get(0).getTextContent().trim();
                    manifest.licenseUrl = URI.create(base).resolve(license).toString();
                }
                List<Element> pssh = children(protection, "pssh");
                if (manifest.pssh.length == 0 && !pssh.isEmpty()) {
                    manifest.pssh = Base64.decode(pssh.get(0).getTextContent().trim(), Base64.DEFAULT);
                }
            }
            NodeList sets = document.getElementsByTagNameNS("*", "AdaptationSet");
            for (int i = 0; i < sets.getLength(); i++) {
                Element set = (Element) sets.item(i);
                String setBase = resolve(resolve(base, (Element) set.getParentNode()), set);
                for (Element representation : children(set, "Representation")) {
                    String mime = representation.hasAttribute("mimeType") ? representation.getAttribute("mimeType") : set.getAttribute("mimeType");
                    String contentType = set.getAttribute("contentType");
                    if (mime.startsWith("text/") || "text".equals(contentType)) {
                        Text text = new Text();
                        text.language = set.getAttribute("lang");
                        text.label = set.hasAttribute("label") ? set.getAttribute("label") : text.language;
                        text.url = resolve(setBase, representation);
                        manifest.texts.add(text);
                    } else if (mime.startsWith("video/") || "video".equals(contentType)) {
                        manifest.videos.add(new int[]{intAttribute(representation, "bandwidth"),
                                intAttribute(representation, "width", set), intAttribute(representation, "height", set)});
                    }
                }
            }
            return manifest;
        }

        /** The video Representation with the highest bandwidth within maxBitrate (0: no limit), else the lowest; null when there is no video. */
        public int[] pickVideo(long maxBitrate) {
            int[] best = null;
            for (int[] video : videos) {
                boolean fits = maxBitrate <= 0 || video[0] <= maxBitrate;
                boolean bestFits = best != null && (maxBitrate <= 0 || best[0] <= maxBitrate);
                if (best == null || (fits && (!bestFits || video[0] > best[0])) || (!fits && !bestFits && video[0] < best[0])) {
                    best = video;
                }
            }
            return best;
        }

        private static final Pattern DURATION = Pattern.compile(
                "P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

        /** An xs:duration such as PT1H30M12.5S, in milliseconds. */
        static long parseDuration(String value) throws IOException {
            Matcher m = DURATION.matcher(value.trim());
            if (!m.matches()) {
                throw new IOException("Bad duration " + value);
            }
            double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
                    + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                    + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
                    + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
            return Math.round(seconds * 1000);
        }

        private static List<Element> children(Element parent, String localName) {
            List<Element> list = new ArrayList<>();
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName.equals(n.getLocalName())) {
                    list.add((Element) n);
                }
            }
            return list;
        }

        /** The element's first BaseURL resolved against base, or base itself. */
        private static String resolve(String base, Element element) {
            List<Element> baseUrls = children(element, "BaseURL");
            return baseUrls.isEmpty() ? base : URI.create(base).resolve(baseUrls.get(0).getTextContent().trim()).toString();
        }

        private static int intAttribute(Element element, String name, Element... fallbacks) {
            if (element.hasAttribute(name)) {
                return Integer.parseInt(element.getAttribute(name));
            }
            return fallbacks.length > 0 ? intAttribute(fallbacks[0], name) : 0;
        }

        private static byte[] read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
