/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.DashChunkSource (ExoPlayer r1 is not
 * served by any registry): the chunks of one DASH track of an on-demand manifest (first period).
 * prepare() takes the manifest the ManifestFetcher holds and the tracks the track selector gives;
 * enable(track) fixes the representation (the only one, else the one the evaluator picks, else the
 * first) and reports the available range; getChunk gives the initialization segment first, then
 * the media segments from the one that ends after the start position, to the last. Chunks are read
 * through the DataSource given. */
package com.google.android.exoplayer.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.util.List;

public class DashChunkSource {

    public interface EventListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    private final ManifestFetcher<MediaPresentationDescription> manifestFetcher;
    private final DefaultDashTrackSelector trackSelector;
    private final DataSource dataSource;
    private final FormatEvaluator formatEvaluator;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    private long durationUs;
    private List<AdaptationSet> tracks;
    private AdaptationSet enabledTrack;
    private Representation representation;

    /** liveEdgeLatencyMs and elapsedRealtimeOffsetMs are for live manifests, which are not handled. */
    public DashChunkSource(ManifestFetcher<MediaPresentationDescription> manifestFetcher,
            DefaultDashTrackSelector trackSelector, DataSource dataSource, FormatEvaluator formatEvaluator,
            long liveEdgeLatencyMs, long elapsedRealtimeOffsetMs, Handler eventHandler, EventListener eventListener,
            int eventSourceId) {
        this.manifestFetcher = manifestFetcher;
        this.trackSelector = trackSelector;
        this.dataSource = dataSource;
        this.formatEvaluator = formatEvaluator;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    public void prepare() {
        MediaPresentationDescription manifest = manifestFetcher.getManifest();
        durationUs = manifest.duration * 1000;
        tracks = trackSelector.selectTracks(manifest.getPeriod(0));
    }

    public void enable(int track) {
        enabledTrack = tracks.get(track);
        List<Representation> representations = enabledTrack.representations;
        representation = representations.get(0);
        if (representations.size() > 1 && formatEvaluator != null) {
            Format[] formats = new Format[representations.size()];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = representations.get(i).format;
            }
            Format chosen = formatEvaluator.evaluate(formats);
            representation = representations.get(indexOf(formats, chosen));
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onAvailableRangeChanged(eventSourceId, new TimeRange(0, durationUs));
            }
        });
    }

    public void disable() {
        enabledTrack = null;
        representation = null;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public MediaFormat getMediaFormat() {
        Format format = representation.format;
        return MediaFormat.createFormat(format.id, format.mimeType, format.bitrate, durationUs, format.width,
                format.height, format.language);
    }

    /** The init data of the enabled track's DRM schemes, or null when it names none. */
    public DrmInitData getDrmInitData() {
        DrmInitData drmInitData = null;
        for (ContentProtection protection : enabledTrack.contentProtections) {
            if (protection.uuid != null) {
                if (drmInitData == null) {
                    drmInitData = new DrmInitData();
                }
                drmInitData.put(protection.uuid, new DrmInitData.SchemeInitData(representation.format.mimeType,
                        protection.data, protection.licenseUrl));
            }
        }
        return drmInitData;
    }

    /**
     * The chunk after previous, or, when previous is null, the first chunk to load for a start at
     * positionUs; null when previous was the last.
     */
    public Chunk getChunk(Chunk previous, long positionUs) {
        List<Representation.Segment> segments = representation.segments;
        int index;
        if (previous == null && representation.initializationUri != null) {
            return new Chunk(new DataSpec(Uri.parse(representation.initializationUri)), Chunk.TYPE_MEDIA_INITIALIZATION,
                    representation.format, -1, positionUs, positionUs, segments.isEmpty());
        } else if (previous == null || previous.type == Chunk.TYPE_MEDIA_INITIALIZATION) {
            index = 0;
            while (index < segments.size() - 1 && segments.get(index).endTimeUs <= positionUs) {
                index++;
            }
        } else {
            index = previous.segmentIndex + 1;
        }
        if (index >= segments.size()) {
            return null;
        }
        Representation.Segment segment = segments.get(index);
        return new Chunk(new DataSpec(Uri.parse(segment.uri)), Chunk.TYPE_MEDIA, representation.format, index,
                segment.startTimeUs, segment.endTimeUs, index == segments.size() - 1);
    }

    private static int indexOf(Format[] formats, Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] == format) {
                return i;
            }
        }
        return 0;
    }
}
