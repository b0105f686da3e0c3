/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser
 * (ExoPlayer r1 is not served by any registry): parses a static (on-demand) DASH MPD with the DOM
 * parser. Read: MPD@mediaPresentationDuration; Period@id/@start/@duration; AdaptationSet@id,
 * @contentType/@mimeType, @lang, its ContentProtection elements (@schemeIdUri, cenc:pssh child,
 * dashif:laurl or ms:laurl@licenseUrl child);
 * Representation@id/@mimeType/@codecs/@bandwidth/@width/@height; BaseURL at every level, resolved
 * against the URL the manifest was read from. Segments come from a SegmentTemplate (on the
 * representation or inherited from its adaptation set; @media and @initialization with
 * $RepresentationID$, $Number$ (also $Number%05d$), $Bandwidth$, $Time$; @startNumber, @timescale,
 * and either @duration or a SegmentTimeline of S@t/@d/@r, r=-1 up to the period end), from a SegmentList (Initialization@sourceURL,
 * SegmentURL@media, @duration/@timescale), or, with neither, the representation's BaseURL is one
 * segment spanning the period. */
package com.google.android.exoplayer.dash.mpd;

import android.util.Base64;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {

    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");
    private static final Pattern NUMBER_FORMAT = Pattern.compile("\\$Number(%0\\d+d)?\\$");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        byte[] raw = readAll(inputStream);
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            mpd = factory.newDocumentBuilder().parse(new ByteArrayInputStream(raw)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("manifest cannot be parsed: " + e.getMessage(), e);
        }
        if (!"MPD".equals(name(mpd))) {
            throw new IOException("not an MPD: " + name(mpd));
        }
        long durationMs = parseDurationMs(mpd.getAttribute("mediaPresentationDuration"), -1);
        String baseUrl = resolve(connectionUrl, mpd);

        List<Period> periods = new ArrayList<>();
        for (Element period : children(mpd, "Period")) {
            long startMs = parseDurationMs(period.getAttribute("start"), 0);
            long periodDurationMs = parseDurationMs(period.getAttribute("duration"), durationMs - startMs);
            if (durationMs < 0) {
                durationMs = startMs + periodDurationMs;
            }
            periods.add(parsePeriod(period, resolve(baseUrl, period), startMs, periodDurationMs));
        }
        if (periods.isEmpty()) {
            throw new IOException("MPD has no Period");
        }
        return new MediaPresentationDescription(durationMs, periods, raw, connectionUrl);
    }

    private Period parsePeriod(Element period, String baseUrl, long startMs, long durationMs) throws IOException {
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        int index = 0;
        for (Element set : children(period, "AdaptationSet")) {
            String setBaseUrl = resolve(baseUrl, set);
            Element setTemplate = child(set, "SegmentTemplate");
            List<ContentProtection> protections = new ArrayList<>();
            for (Element protection : children(set, "ContentProtection")) {
                protections.add(parseContentProtection(protection, setBaseUrl));
            }
            List<Representation> representations = new ArrayList<>();
            String setMime = set.getAttribute("mimeType");
            String firstMime = setMime;
            for (Element rep : children(set, "Representation")) {
                for (Element protection : children(rep, "ContentProtection")) {
                    protections.add(parseContentProtection(protection, setBaseUrl));
                }
                String mime = attr(rep, "mimeType", setMime);
                if (firstMime.isEmpty()) {
                    firstMime = mime;
                }
                Format format = new Format(rep.getAttribute("id"), mime, attr(rep, "codecs", set.getAttribute("codecs")),
                        intAttr(rep, "bandwidth"), intAttr(rep, "width"), intAttr(rep, "height"),
                        emptyToNull(set.getAttribute("lang")));
                representations.add(parseRepresentation(rep, format, resolve(setBaseUrl, rep), setTemplate, durationMs));
            }
            int id = set.hasAttribute("id") ? Integer.parseInt(set.getAttribute("id")) : index;
            adaptationSets.add(new AdaptationSet(id, parseType(set.getAttribute("contentType"), firstMime),
                    representations, protections));
            index++;
        }
        return new Period(emptyToNull(period.getAttribute("id")), startMs, adaptationSets);
    }

    private Representation parseRepresentation(Element rep, Format format, String baseUrl, Element setTemplate,
            long periodDurationMs) throws IOException {
        List<Representation.Segment> segments = new ArrayList<>();
        Element template = child(rep, "SegmentTemplate");
        Element list = child(rep, "SegmentList");
        if (list == null && template == null && setTemplate == null) {
            segments.add(new Representation.Segment(baseUrl, 0, periodDurationMs * 1000));
            return new Representation(format, null, segments);
        }
        if (list != null) {
            long timescale = longAttr(list, "timescale", 1);
            long duration = longAttr(list, "duration", 0);
            Element init = child(list, "Initialization");
            List<Element> urls = children(list, "SegmentURL");
            for (int i = 0; i < urls.size(); i++) {
                long start = i * duration * 1000000 / timescale;
                long end = i == urls.size() - 1 ? periodDurationMs * 1000 : (i + 1) * duration * 1000000 / timescale;
                segments.add(new Representation.Segment(resolve(baseUrl, urls.get(i).getAttribute("media")), start, end));
            }
            return new Representation(format,
                    init == null ? null : resolve(baseUrl, init.getAttribute("sourceURL")), segments);
        }

        String media = templateAttr(template, setTemplate, "media");
        String initialization = templateAttr(template, setTemplate, "initialization");
        long timescale = Long.parseLong(orDefault(templateAttr(template, setTemplate, "timescale"), "1"));
        long startNumber = Long.parseLong(orDefault(templateAttr(template, setTemplate, "startNumber"), "1"));
        Element timeline = template != null && child(template, "SegmentTimeline") != null
                ? child(template, "SegmentTimeline")
                : setTemplate != null ? child(setTemplate, "SegmentTimeline") : null;
        if (media == null) {
            throw new IOException("SegmentTemplate without @media in representation " + format.id);
        }
        if (timeline != null) {
            long number = startNumber;
            long time = 0;
            for (Element s : children(timeline, "S")) {
                time = longAttr(s, "t", time);
                long d = longAttr(s, "d", 0);
                long repeat = longAttr(s, "r", 0);
                if (repeat < 0) {
                    // A negative repeat count repeats up to the end of the period.
                    long periodEnd = periodDurationMs * timescale / 1000;
                    repeat = (periodEnd - time + d - 1) / d - 1;
                }
                for (long r = 0; r <= repeat; r++) {
                    segments.add(new Representation.Segment(
                            resolve(baseUrl, substitute(media, format, number, time)),
                            time * 1000000 / timescale, (time + d) * 1000000 / timescale));
                    number++;
                    time += d;
                }
            }
        } else {
            long duration = Long.parseLong(orDefault(templateAttr(template, setTemplate, "duration"), "0"));
            if (duration <= 0) {
                throw new IOException("SegmentTemplate without @duration or SegmentTimeline in representation " + format.id);
            }
            long periodUs = periodDurationMs * 1000;
            long segmentUs = duration * 1000000 / timescale;
            long count = (periodUs + segmentUs - 1) / segmentUs;
            for (long i = 0; i < count; i++) {
                segments.add(new Representation.Segment(
                        resolve(baseUrl, substitute(media, format, startNumber + i, i * duration)),
                        i * segmentUs, Math.min((i + 1) * segmentUs, periodUs)));
            }
        }
        return new Representation(format,
                initialization == null ? null : resolve(baseUrl, substitute(initialization, format, 0, 0)), segments);
    }

    private ContentProtection parseContentProtection(Element protection, String baseUrl) throws IOException {
        String scheme = protection.getAttribute("schemeIdUri");
        UUID uuid = null;
        if (scheme.toLowerCase().startsWith("urn:uuid:")) {
            uuid = UUID.fromString(scheme.substring("urn:uuid:".length()));
        }
        Element pssh = child(protection, "pssh");
        byte[] data = pssh == null ? null : Base64.decode(pssh.getTextContent().trim(), Base64.DEFAULT);
        Element laurl = child(protection, "laurl");
        String licenseUrl = null;
        if (laurl != null) {
            licenseUrl = resolve(baseUrl, laurl.hasAttribute("licenseUrl")
                    ? laurl.getAttribute("licenseUrl") : laurl.getTextContent().trim());
        }
        return new ContentProtection(uuid, data, licenseUrl);
    }

    private static int parseType(String contentType, String mimeType) {
        String type = !contentType.isEmpty() ? contentType : mimeType;
        if (type.startsWith("video")) {
            return AdaptationSet.TYPE_VIDEO;
        } else if (type.startsWith("audio")) {
            return AdaptationSet.TYPE_AUDIO;
        } else if (type.startsWith("text") || mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")) {
            return AdaptationSet.TYPE_TEXT;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    private static String substitute(String template, Format format, long number, long time) {
        Matcher matcher = NUMBER_FORMAT.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String formatted = matcher.group(1) == null ? Long.toString(number) : String.format(matcher.group(1), number);
            matcher.appendReplacement(out, Matcher.quoteReplacement(formatted));
        }
        matcher.appendTail(out);
        return out.toString()
                .replace("$RepresentationID$", format.id)
                .replace("$Bandwidth$", Integer.toString(format.bitrate))
                .replace("$Time$", Long.toString(time))
                .replace("$$", "$");
    }

    /** The BaseURL child of the element resolved against base, or base when it has none. */
    private static String resolve(String base, Element element) throws IOException {
        Element baseUrl = child(element, "BaseURL");
        return baseUrl == null ? base : resolve(base, baseUrl.getTextContent().trim());
    }

    private static String resolve(String base, String reference) throws IOException {
        return new URL(new URL(base), reference).toString();
    }

    static long parseDurationMs(String value, long defaultMs) {
        if (value == null || value.isEmpty()) {
            return defaultMs;
        }
        Matcher m = DURATION.matcher(value);
        if (!m.matches()) {
            return defaultMs;
        }
        double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
                + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
                + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
        return Math.round(seconds * 1000);
    }

    private static String templateAttr(Element template, Element setTemplate, String name) {
        if (template != null && template.hasAttribute(name)) {
            return template.getAttribute(name);
        }
        if (setTemplate != null && setTemplate.hasAttribute(name)) {
            return setTemplate.getAttribute(name);
        }
        return null;
    }

    private static String orDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static String attr(Element element, String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    private static int intAttr(Element element, String name) {
        return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : -1;
    }

    private static long longAttr(Element element, String name, long defaultValue) {
        return element.hasAttribute(name) ? Long.parseLong(element.getAttribute(name)) : defaultValue;
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(name(node))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
