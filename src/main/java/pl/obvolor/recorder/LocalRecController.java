/*
 * Downloads a DASH stream with its Widevine key to local storage for offline playback, so that an
 * interrupted download can resume. The start methods set up state and call resumeDownload. That
 * method either rebuilds the manifest from the saved manifest and base URL files, or resolves the
 * playlist URL, fetches the manifest, saves it and sets up a DRM session manager. Both paths end
 * in downloadStreams, which starts a video sample source, at most one audio source and subtitle
 * sources. Load callbacks store buffered positions and per-stream complete flags through
 * ChunkNameUtil, so a later resumeDownload continues from them. Errors go through markAsFatal or
 * downloadFailed, then stop, and the final outcome is reported to LocalRecordManager.onQuit.
 */
package pl.obvolor.recorder;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.CacheDataSourceRecAudio;
import com.google.android.exoplayer.CacheDataSourceRecText;
import com.google.android.exoplayer.CacheDataSourceRecVideo;
import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.FastChunkSampleSource;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.NonAdaptiveEvaluator;
import com.google.android.exoplayer.OfflineManifestFetcher;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.WidevineStoringDrmCallback;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.exceptions.NotifyDeveloperException;
import pl.obvolor.player.models.Subtitle;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.players.exo.WidevineDrmCallback;
import pl.obvolor.player.utils.PlayOptions;
import pl.obvolor.player.utils.ObvoLorMediaUrlResolver;

import timber.log.Timber;

class LocalRecController {

    /**
     * Allocation unit of the shared allocator; the buffer limits below are multiples of it, so
     * video gets 80 × 65,536 = 5,242,880 bytes and audio gets 24 × 65,536 = 1,572,864 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    // Buffer size requirements
    private static final int VIDEO_BUFFER_SEGMENTS = 80;
    private static final int AUDIO_BUFFER_SEGMENTS = 24;
    private static final int TEXT_BUFFER_SEGMENTS = 2;
    /**
     * Passed as the live edge latency to both the audio and the video DashChunkSource.
     */
    private static final int LIVE_EDGE_LATENCY_MS = 5000;
    private static final long WATCH_DELAY = 1000L;

    /**
     * Sent as the user agent on the manifest request and on every chunk request.
     */
    private static final String USER_AGENT = "OfflineAndroidRecorder";

    /**
     * Values that getWidevineSecurityLevel maps the "securityLevel" property to; only
     * SECURITY_LEVEL_1 turns HD filtering off.
     */
    private static final int SECURITY_LEVEL_UNKNOWN = -1;
    private static final int SECURITY_LEVEL_1 = 1;
    private static final int SECURITY_LEVEL_3 = 3;


    /**
     * Filled by putAll in start, so headers accumulate across starts on the same instance; handed
     * to the VideoFile for URL resolution.
     */
    private Map<String, String> requestHeaders = new HashMap<>();

    protected LocalRecordManager localRecordManager;
    private final Handler mainHandler = new Handler();
    /**
     * A single LoadControl and allocator shared by the audio and video sample sources, so both
     * draw buffer memory from the same pool.
     */
    private LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));


    /**
     * Stream duration in milliseconds taken from the manifest, -1 until a manifest has been read;
     * validateProgress and formatProgress compare buffered microseconds divided by 1000 against
     * it.
     */
    private long duration = -1;
    /**
     * Chosen bitrate in the unit NonAdaptiveEvaluator receives; start with options multiplies the
     * option value by 1000 and persists it, and start(contentId) reads it back when the field is
     * null or 0.
     */
    private Integer bitrate;
    private String contentId;
    private Integer playlistPosition;
    private String playlistUrl;

    MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();
    /**
     * Passed to the video track selector; after a manifest is fetched it ends true unless the
     * device reports security level L1, and the saved-manifest path leaves it unchanged.
     */
    boolean filterHdContent = true;

    /**
     * True from resumeDownload until downloadStreams has started the sources or markAsFatal clears
     * them; while either is set, stop returns without doing anything, so a stop during manifest or
     * DRM setup is ignored.
     */
    private boolean preparingAudio;
    private boolean preparingVideo;


    /**
     * Wall-clock time of the last progress notification, used by notifyProgressChanged to throttle
     * reports.
     */
    private long lastProgressUpdateTime;
    /**
     * First error recorded for this job; quit reports it to the manager.
     */
    private LrmError error;
    private String videoSessionId;
    private Long timeout;


    private UriDataSource manifestDataSource;
    private ManifestFetcher<MediaPresentationDescription> manifestFetcher;


    List<Subtitle> subtitles;


    /**
     * Running sources, or null when not started or after release; progress and stop logic test
     * these fields for null.
     */
    FastChunkSampleSource audioSampleSource;
    FastChunkSampleSource videoSampleSource;

    /**
     * Reused by the video load callback, which reads a sample into them to find DRM init data in
     * the format.
     */
    SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
    MediaFormatHolder formatHolder = new MediaFormatHolder();
    /**
     * Both flags only ever go from false to true, so the DRM key is requested at most once per
     * controller instance.
     */
    boolean hasDrmData;
    boolean drmKeyRequested;


    StreamingDrmSessionManager drmSessionManager;
    WidevineStoringDrmCallback drmCallback;

    public LocalRecController(LocalRecordManager localRecordManager) {
        this.localRecordManager = localRecordManager;
    }

    /**
     * Requires contentId to be set and at least six characters long, otherwise substring throws;
     * the message is only built in debuggable builds.
     */
    protected void log(String m) {
        if (localRecordManager.isDebuggable()) {
            Timber.i("LRM " + Thread.currentThread() + "/" + contentId.substring(0,6) + "..: " + m);
        }
    }



    // JOB

    public void start(String contentId) {
        // Resume overload: playlistUrl and the other options keep their earlier values, so without
        // a saved manifest and with no URL set earlier, resumeDownload fails with error 2.
        this.contentId = contentId;
        if (bitrate == null || bitrate == 0) {
            bitrate = ChunkNameUtil.getBitrate(localRecordManager.getStorageDir(), contentId);
        }
        resumeDownload();
    }

    /**
     * Fresh start overload: for example, an option bitrate of 3000 becomes 3,000,000, which is
     * stored so that start(contentId) can read it back after a restart.
     */
    public void start(String contentId, LrmItemOptions lrmItemOptions) {
        this.contentId = contentId;
        this.playlistUrl = lrmItemOptions.getPlaylistUrl();
        this.playlistPosition = lrmItemOptions.getPlaylistPosition();
        this.bitrate = lrmItemOptions.getBitrate() * 1000;

        if (lrmItemOptions.getRequestHeaders() != null) {
            this.requestHeaders.putAll(lrmItemOptions.getRequestHeaders());
        }
        this.videoSessionId = lrmItemOptions.getVideoSessionId();
        this.timeout = lrmItemOptions.getLicenseTimeout();

        ChunkNameUtil.setBitrate(localRecordManager.getStorageDir(), contentId, bitrate);

        resumeDownload();
    }

    protected void resumeDownload() {
        log("resume called");

        // Set before any asynchronous work, so a stop call that arrives while the manifest or DRM
        // setup is pending returns early.
        preparingAudio = true;
        preparingVideo = true;

        RecHelper.supposeUiThread();

        // A saved manifest means an earlier run already fetched it, so the network and the DRM
        // setup are skipped.
        if (localRecordManager.getManifestFile(contentId).exists()) {
            log("continue with offline manifest");
            // Created without a URL; onFinished feeds the parsed manifest in through
            // onSingleFetchCompleted so the DashChunkSources created later can read it from this
            // fetcher.
            manifestFetcher = new ManifestFetcher<>(null, manifestDataSource, parser, mainHandler, new LrmManifestFetcherListener());
            new OfflineManifestFetcher(localRecordManager.getManifestFile(contentId), getBaseUrlFile(contentId)) {
                @Override
                public void onFinished(MediaPresentationDescription mpd) {
                    // Duration comes from the saved manifest itself, not from the value stored by
                    // ChunkNameUtil.setDuration.
                    duration = mpd.duration;
                    manifestFetcher.onSingleFetchCompleted(mpd, SystemClock.elapsedRealtime());
                    downloadStreams(extractAudioTracks(mpd));
                }
            };

            return;
        }

        // Without a saved manifest a playlist URL is required; error code 2 is also used when URL
        // resolution fails below.
        if (playlistUrl == null) {
            markAsFatal(new LrmError(2));
            return;
        }

        log("get manifest and drm");

        final VideoFile videoFile;
        // A stored playlist position selects the position-based video file type; otherwise the
        // whole playlist URL is used.
        if (playlistPosition == null) {
            videoFile = new VideoFile(Uri.parse(playlistUrl), VideoFile.TYPE_PLAYLIST);
        } else {
            videoFile = new VideoFile(Uri.parse(playlistUrl), VideoFile.TYPE_PLAYLIST_POSITION);
            videoFile.setPosition(playlistPosition);
        }

        videoFile.setRequestHeaders(requestHeaders);
        videoFile.setVideoSessionId(videoSessionId);

        // Adaptive seek and the root check are turned off, and Timber logging follows the
        // manager's debuggable flag.
        PlayOptions playOptions = PlayOptions.builder()
                .withAdaptiveSeek(false)
                .withRootCheck(false)
                .withTimberLog(localRecordManager.isDebuggable())
                .withVideoFile(videoFile)
                .build();


        // Resolves asynchronously; on success the subtitles are stored in memory and on disk
        // before recording starts from the resolved video file.
        ObvoLorMediaUrlResolver.getVideo(getContext(), playOptions, new ObvoLorMediaUrlResolver.MediaUrlResolverListener() {
            @Override
            public void onUrl(PlayOptions playOptions) {
                log("on Url: " + playOptions);
                subtitles = playOptions.getVideoFile().getSubtitles();
                ChunkNameUtil.setSubs(localRecordManager.getStorageDir(), contentId, subtitles);
                startRecording(playOptions.getVideoFile());
            }

            @Override
            public void onUrlError(Exception e) {
                log("on url error " + e);
                markAsFatal(new LrmError(2, e));

            }
        });

    }

    private Context getContext() {
        return localRecordManager.getContext();
    }


    /**
     * Builds the DRM callback and manifest fetcher, loads the manifest once, saves it and its base
     * URL, sets up the Widevine session manager and then starts the downloads; every failure ends
     * in markAsFatal.
     */
    protected void startRecording(VideoFile videoFile) {
        RecHelper.supposeUiThread();

        log("getContentId " + videoFile.getContentId());
        log("getVideoSessionId " + videoFile.getVideoSessionId());

        // Without a content id, drmCallback keeps its previous value (null on a new instance), and
        // the video load callback then never requests a key.
        if (videoFile.getContentId() != null) {
            drmCallback = new WidevineStoringDrmCallback(
                    videoFile.getContentId(),
                    videoSessionId,
                    timeout,
                    ChunkNameUtil.getDrmFile(localRecordManager.getStorageDir(), contentId)
            );
        }



        // The manifest data source is kept in a field and shared with this fetcher.
        manifestDataSource = new DefaultUriDataSource(getContext(), USER_AGENT);
        manifestFetcher = new ManifestFetcher<>(videoFile.getContentUri().toString() , manifestDataSource, parser, mainHandler, new LrmManifestFetcherListener());

        log("load manifest...");

        // singleLoad runs on the main looper, so the callback below runs on the UI thread like the
        // rest of the controller.
        manifestFetcher.singleLoad(mainHandler.getLooper(), new ManifestFetcher.ManifestCallback<MediaPresentationDescription>() {
            @Override
            public void onSingleManifest(MediaPresentationDescription mpd) {
                log("onSingleManifest");


                log("raw manifest "+mpd.getRawManifest() +" " + mpd.getBaseUrl());

                log("rduration "+mpd.duration);
                // Duration is also persisted so it survives across runs.
                duration = mpd.duration;
                ChunkNameUtil.setDuration(localRecordManager.getStorageDir(), contentId, duration);
                log("manifest max time: " + duration);


                File manifestFile = ChunkNameUtil.getManifestFile(localRecordManager.getStorageDir(), contentId);
                // Parent directories must exist before FileUtils writes the file; a failed write
                // is only printed and recording continues.
                manifestFile.getParentFile().mkdirs();

                log("manifest file "+manifestFile.getAbsolutePath());
                try {
                    FileUtils.writeByteArrayToFile(manifestFile, mpd.getRawManifest(), false);
                    log("manifest saved ");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Read back by OfflineManifestFetcher in resumeDownload, together with the
                // manifest file, on the next run.
                File baseUrlFile = getBaseUrlFile(contentId);
                log("baseUrlFile file "+baseUrlFile.getAbsolutePath());
                try {
                    FileUtils.writeStringToFile(baseUrlFile, mpd.getBaseUrl(), "UTF8");
                    log("baseUrlFile saved ");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Handle DRM
                Period period = mpd.getPeriod(0);
                boolean forceServiceId = false;
                if (drmCallback instanceof WidevineDrmCallback) {
                    forceServiceId = ((WidevineDrmCallback) drmCallback).isContentId();
                }

                // Check drm support if necessary.
                boolean hasContentProtection = false;
                for (int i = 0; i < period.adaptationSets.size(); i++) {
                    AdaptationSet adaptationSet = period.adaptationSets.get(i);
                    if (adaptationSet.type != AdaptationSet.TYPE_UNKNOWN) {
                        hasContentProtection |= adaptationSet.hasContentProtection();
                    }
                }

                hasContentProtection = true;
                log("has content protection " + hasContentProtection);

                // Reset before DRM setup; on success the detected security level sets its final
                // value below.
                filterHdContent = false;


                drmSessionManager = null;
                // Widevine through MediaDrm needs API 18, so older devices fail with DRM error
                // code 4 before any download starts.
                if (Util.SDK_INT < 18) {
                    markAsFatal(new LrmError(4, new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)));
                    return;
                } else {
                    try {
                        // When a key is added, the key set id is stored through the callback and
                        // the callback's headers are saved by the manager for later offline use.
                        drmSessionManager = StreamingDrmSessionManager.newLocalWidevineInstance(mainHandler.getLooper(), drmCallback, null, mainHandler, new LrmDrmSessionManagerListener(), new StreamingDrmSessionManager.OnKeyAddedListener() {
                            @Override
                            public void keyAdded(byte[] keySetId) {
                                log("DRM !!! key added to store " +keySetId);
                                drmCallback.storeKeySetId(keySetId);
                                localRecordManager.storeHeaders(contentId, drmCallback.getHeaders());
                            }
                        });

                        Timber.i("securityLevel before" +  drmSessionManager.getPropertyString("securityLevel"));
                        // Devices with a known hardware decoder error are forced to L3.
                        if (ObvoLorPlayer.hasHardwareDecoderError(localRecordManager.getContext())) {
                            try {
                                drmSessionManager.setPropertyString("securityLevel", "L3");
                            } catch (IllegalStateException e) {
                                new NotifyDeveloperException("L3 refused", e).printStackTrace();
                            }
                        }
                        Timber.i("securityLevel after" +  drmSessionManager.getPropertyString("securityLevel"));
                        // security level detection
                        int securityLevel = getWidevineSecurityLevel(drmSessionManager);
                        filterHdContent = securityLevel != SECURITY_LEVEL_1;
                    } catch (UnsupportedDrmException e) {
                        e.printStackTrace();
                        markAsFatal(new LrmError(4, e));
                        return;
                    }
                }

                // Downloads start only after the session manager exists, because the video load
                // callback may call requestDrmKey, which opens a session on it.
                downloadStreams(extractAudioTracks(mpd));

            }

            @Override
            public void onSingleManifestError(IOException e) {
                log("onSingleManifestError");
                // Manifest fetch failures use error code 6, the same as
                // LrmManifestFetcherListener.onManifestError.
                markAsFatal(new LrmError(6, e));
            }

        });
    }



    /**
     * Looks only at the first period. Each audio adaptation set contributes the id of its first
     * representation, and sets without representations are skipped. Callers use only whether the
     * list is empty.
     */
    private List<String> extractAudioTracks(MediaPresentationDescription mpd) {
        List<String> trackIds = new ArrayList<>();
        Period period = mpd.getPeriod(0);
        for (int j = 0; j < period.adaptationSets.size(); j++) {
            // Get the list of representations for the period.
            AdaptationSet adaptationSet = period.adaptationSets.get(j);
            if (adaptationSet.type != AdaptationSet.TYPE_AUDIO) {
                continue;
            }
            if (adaptationSet.representations == null || adaptationSet.representations.isEmpty()) {
                continue;
            }
            Representation representation = adaptationSet.representations.get(0);
            Format format = representation.format;
            String audioId = format.id;
            Timber.i("found audio stream id=" + audioId);
            trackIds.add(audioId);
        }
        return trackIds;
    }


    public File getBaseUrlFile(String contentId) {
        return ChunkNameUtil.getBaseUrlFile(localRecordManager.getStorageDir(), contentId);
    }

    /**
     * Starts only the streams whose complete flag file is missing, each from its stored position,
     * and fetches subtitles on every call because they have no flag. It then clears the preparing
     * flags so that stop can act, and checks whether everything is already complete.
     */
    private void downloadStreams(List<String> audioTracksId) {


        boolean audioComplete = ChunkNameUtil.getAudioCompleteFlagFile(localRecordManager.getStorageDir(), contentId).exists();
        boolean videoComplete = ChunkNameUtil.getVideoCompleteFlagFile(localRecordManager.getStorageDir(), contentId).exists();

        //  video stream
        if (!videoComplete) {
            // Video starts with a retry count of 0 from the persisted buffered position.
            downloadVideo(0, getStoredVideoProgress());
        }

        //  audio streams
        if (!audioComplete) {
            // One audio source is kept, with one stored position and one complete flag, so the
            // first audio track is downloaded; a second source would replace the first unreleased.
            if (!audioTracksId.isEmpty()) {
                downloadAudio(0, getStoredAudioProgress(), 0);
            }
        }


        // Subtitles are filled only by the resolver in resumeDownload, so on the saved-manifest
        // path of a new instance no subtitles are fetched.
        if (subtitles != null && !subtitles.isEmpty()) {
            downloadSubtitles(subtitles);
        }

        preparingAudio = false;
        preparingVideo = false;

        // If both flags already existed, this writes the overall complete flag and quits, without
        // any source having been started.
        updateCompleteFlag();
    }

    /**
     * Both per-stream flags are needed: for example, an audio flag without a video flag deletes
     * the overall complete flag, and both together create it and end the job with quit.
     */
    private void updateCompleteFlag() {
        boolean audioComplete = ChunkNameUtil.getAudioCompleteFlagFile(localRecordManager.getStorageDir(), contentId).exists();
        boolean videoComplete = ChunkNameUtil.getVideoCompleteFlagFile(localRecordManager.getStorageDir(), contentId).exists();
        File completeFlag = ChunkNameUtil.getCompleteFlagFile(localRecordManager.getStorageDir(), contentId);

        if (audioComplete && videoComplete) {
            log("all complete!");
            mkfile(completeFlag);
            quit();
        } else {
            log("not all complete");
            completeFlag.delete();
        }
    }


    /**
     * Maps the "securityLevel" property: "L1" gives 1, "L3" gives 3, and anything else, such as
     * "L2", gives -1, which is filtered like L3.
     */
    private static int getWidevineSecurityLevel(StreamingDrmSessionManager sessionManager) {
        String securityLevelProperty = sessionManager.getPropertyString("securityLevel");
        return securityLevelProperty.equals("L1") ? SECURITY_LEVEL_1
                : securityLevelProperty.equals("L3") ? SECURITY_LEVEL_3
                : SECURITY_LEVEL_UNKNOWN;
    }



    // STATE, error ======

    private void setError(LrmError lrmError) {

        // A later error from a secondary failure during shutdown therefore cannot replace the one
        // that caused the stop.
        if (error != null) {
            // keep only the first error
            return;
        }
        error = lrmError;
    }


    /**
     * Reports the end of the job to the manager, with the first recorded error when there is one.
     */
    private void quit() {
        log("quit, error=" + error);
        if (error == null) {
            localRecordManager.onQuit(contentId);
        } else {
            localRecordManager.onQuit(contentId, error);
        }
    }



    // subs ============================================

    private void downloadSubtitles(List<Subtitle> subtitles) {
        log("text: playlist subs found");
        UriDataSource textUriDataSource = new DefaultUriDataSource(getContext(), getBandwidthMeter(), USER_AGENT);
        CacheDataSourceRecText textCacheDataSource = new CacheDataSourceRecText(textUriDataSource, localRecordManager.getChunkStorageDir(), contentId);


        for (Subtitle sub: subtitles) {
            MediaFormat textFormat = MediaFormat.createTextFormat("0", "text/vtt", MediaFormat.NO_VALUE, -2L, sub.getLanguage());
            SingleSampleSource textSampleSource = new SingleSampleSource(Uri.parse(sub.getUrl()), textCacheDataSource, textFormat);
            log("reg subtitles");
            textSampleSource.register();
            log("prepare subtitles");
            textSampleSource.prepare(0);
            log("enable subtitles from 0");
            textSampleSource.enable(0, 0);
        }
    }


    // audio ============================================

    private void downloadAudio(long minLoadableRetryCount, long downloadedPositionUs, int trackId) {
        log("audio, start download from " + downloadedPositionUs);
        DefaultUriDataSource uriDataSource = new DefaultUriDataSource(getContext(), getBandwidthMeter(), USER_AGENT);
        CacheDataSourceRecAudio cacheDataSource = new CacheDataSourceRecAudio(uriDataSource, localRecordManager.getChunkStorageDir(), contentId);
        DashChunkSource audioChunkSource = new DashChunkSource(manifestFetcher, DefaultDashTrackSelector.newAudioInstance(), cacheDataSource, null, LIVE_EDGE_LATENCY_MS, minLoadableRetryCount, mainHandler,
                new DashChunkSource.EventListener () {
                    @Override
                    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
                        log("audio onAvailableRangeChanged");
                    }
                },
                1);
        audioSampleSource = new FastChunkSampleSource(audioChunkSource, loadControl, AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler,
                new ChunkSampleSource.EventListener() {
                    @Override
                    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {

                    }

                    @Override
                    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
                        // Each completed chunk triggers a progress update, which is the only place
                        // the audio position is persisted.
                        updateAudioProgress();
                    }

                    @Override
                    public void onLoadCanceled(int sourceId, long bytesLoaded) {
                        log("audio onLoadCanceled");
                        // The source is released first, so updateWorkingState can see it as null
                        // and quit once video is gone too.
                        releaseAudio();
                        updateWorkingState();
                    }

                    @Override
                    public void onLoadError(int sourceId, IOException e) {
                        log("audio onLoadError");
                        // Errors are classified and stop the whole job, not just the audio stream.
                        downloadFailed(e);
                    }

                    @Override
                    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
                        log("audio onUpstreamDiscarded");
                    }

                    @Override
                    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
                        log("audio onDownstreamFormatChanged");
                    }
                },
                1);

        log("reg audio");
        audioSampleSource.register();
        log("prepare audio");
        audioSampleSource.prepare(downloadedPositionUs);
        log("enable audio from " + downloadedPositionUs);
        audioSampleSource.enable(trackId, downloadedPositionUs);
    }

    /**
     * Disabling moves the source from enabled to prepared, so the second check then releases it.
     * Returns true when a source existed, which tells stop that it released something. Nulling the
     * field makes later audio progress callbacks return early.
     */
    private boolean releaseAudio() {
        if (audioSampleSource == null) {
            return false;
        }

        log("release, audio state " + audioSampleSource.state);
        // 3 = enabled
        if (audioSampleSource.state == 3) {
            log("release, audio - disable");
            audioSampleSource.disable(0);
        }
        // 2 = prepared
        if (audioSampleSource.state == 2) {
            log("release, audio - release");
            audioSampleSource.release();
        }
        log("release, audio final state " + audioSampleSource.state);

        audioSampleSource = null;
        return true;
    }

    private BandwidthMeter getBandwidthMeter() {
        return localRecordManager.getBandwidthMeter();
    }

    /**
     * Quits only when both sources are gone; it is called from the load-cancel callbacks.
     */
    private void updateWorkingState() {
        log("ppaussed " + audioSampleSource + " / " + videoSampleSource);
        if (audioSampleSource == null && videoSampleSource == null) {
            quit();
        }
    }

    // update download progress state

    private void updateAudioProgress() {
        // Callbacks can still arrive after the source was released or disabled; these are ignored.
        if (audioSampleSource == null || !audioSampleSource.isEnabled()) {
            return;
        }
        long bufferedPositionUs = audioSampleSource.getBufferedPositionUs();
        log("audio progress " + bufferedPositionUs + "/" + duration + ", " + formatProgress(bufferedPositionUs));

        audioSampleSource.stats();

        // For example, a buffered position of 125,000,000 µs is 125,000 ms, which is past a
        // 120,000 ms duration and is marked fatal with error code 3.
        validateProgress(bufferedPositionUs);

        // -3 = end of track
        if (bufferedPositionUs == -3L) {
            log("audio stream downloaded - done!");

            mkfile(ChunkNameUtil.getAudioCompleteFlagFile(localRecordManager.getStorageDir(), contentId));
            updateCompleteFlag();
            releaseAudio();
        } else {
            // Persisted so the next resumeDownload prepares and enables audio from this position
            // instead of from 0.
            ChunkNameUtil.setAudioProgress(localRecordManager.getStorageDir(), contentId, bufferedPositionUs);
        }

        notifyProgressChanged();
    }

    /**
     * Throttles on wall-clock time: with a 1000 ms period and the last report at 5000, a call at
     * 5600 is dropped and a call at 6000 notifies.
     */
    private void notifyProgressChanged() {
        if (System.currentTimeMillis() - lastProgressUpdateTime < localRecordManager.getMinProgressUpdatePeriod()) {
            return;
        }
        RecHelper.supposeUiThread();
        lastProgressUpdateTime = System.currentTimeMillis();
        localRecordManager.onProgressChanged(contentId);
    }


    /**
     * For example, 30,000,000 µs with a 120,000 ms duration gives 30,000 / 120,000 × 1000 = 250,
     * then 25.0 %. An unknown duration or a negative position gives "una".
     */
    private String formatProgress(long bufferedPositionUs) {
        if (duration > 0 && bufferedPositionUs >= 0) {
            return ((int) ((bufferedPositionUs / 1000d) / duration * 1000) / 10f) + " %";
        }
        return "una";
    }

    /**
     * Same flow as updateAudioProgress, but there is no enabled check; a disabled source is
     * detected through the IllegalStateException below.
     */
    private void updateVideoProgress() {
        if (videoSampleSource == null) {
            return;
        }

        long bufferedPositionUs;
        try {
            bufferedPositionUs = videoSampleSource.getBufferedPositionUs();
        } catch (IllegalStateException e) {
            //  sometimes thrown: IllegalStateException sampleSource is not enabled
            if (localRecordManager.isDebuggable()) {
                e.printStackTrace();
            }
            return;
        }
        videoSampleSource.stats();
        validateProgress(bufferedPositionUs);
        log("video progress " + formatProgress(bufferedPositionUs));

        // -3 = end of track
        if (bufferedPositionUs == -3L) {
            log("video stream downloaded - done!");

            mkfile(ChunkNameUtil.getVideoCompleteFlagFile(localRecordManager.getStorageDir(), contentId));
            updateCompleteFlag();
            releaseVideo();
        } else {
            ChunkNameUtil.setVideoProgress(localRecordManager.getStorageDir(), contentId, bufferedPositionUs);
        }

        notifyProgressChanged();
    }

    /**
     * Compares in milliseconds, because duration comes from the manifest in ms and positions are
     * in µs.
     */
    private void validateProgress(long bufferedPositionUs) {
        long bufferedPositionMs = bufferedPositionUs / 1000;
        if (bufferedPositionMs > duration) {
            markAsFatal(new LrmError(3, new RuntimeException("stream time > duration: " + bufferedPositionMs + " > " + duration)));
        }

    }

    /**
     * Clears the preparing flags first so stop does not abort, records the error, leaves a fatal
     * flag file next to the content and then stops.
     */
    private void markAsFatal(LrmError lrmError) {
        log("create fatal error mark");
        preparingAudio = false;
        preparingVideo = false;
        setError(lrmError);
        mkfile(ChunkNameUtil.getFatalFile(localRecordManager.getStorageDir(), contentId));
        stop();
    }

    /**
     * createNewFile returns false for an existing file, so a flag that is already present makes
     * this throw RuntimeException in every build; an IOException is rethrown only in debuggable
     * builds.
     */
    private void mkfile(File file) {
        try {
            file.getParentFile().mkdirs();
            boolean created = file.createNewFile();
            if (!created) {
                throw new RuntimeException("cant create file: " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            if (localRecordManager.isDebuggable()) {
                throw new RuntimeException(e);
            }
        }
    }

    // video ============================================


    private long getStoredAudioProgress() {
        return ChunkNameUtil.getAudioProgress(localRecordManager.getStorageDir(), contentId);
    }

    private long getStoredVideoProgress() {
        return ChunkNameUtil.getVideoProgress(localRecordManager.getStorageDir(), contentId);
    }


    /**
     * Uses the video track selector with filterHdContent and a NonAdaptiveEvaluator fixed to the
     * stored bitrate, writing chunks through the video cache data source into the chunk storage
     * dir, with the same register, prepare and enable order as audio.
     */
    private void downloadVideo(long minLoadableRetryCount, long downloadedPositionUs) {


        DataSource uriDataSource = new DefaultUriDataSource(getContext(), getBandwidthMeter(), USER_AGENT);
        CacheDataSourceRecVideo cacheDataSource = new CacheDataSourceRecVideo(uriDataSource, localRecordManager.getChunkStorageDir(), contentId);

        DashChunkSource videoChunkSource = new DashChunkSource(manifestFetcher, DefaultDashTrackSelector.newVideoInstance(getContext(), true, filterHdContent),
                cacheDataSource, new NonAdaptiveEvaluator(getBandwidthMeter(), bitrate), LIVE_EDGE_LATENCY_MS, minLoadableRetryCount, mainHandler,
                new DashChunkSource.EventListener () {
                    @Override
                    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
                    }
                },
                0);


        videoSampleSource = new FastChunkSampleSource(videoChunkSource, loadControl, VIDEO_BUFFER_SEGMENTS
                * BUFFER_SEGMENT_SIZE, mainHandler,
                new ChunkSampleSource.EventListener() {
                    @Override
                    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {

                    }

                    @Override
                    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
                        // Reads from track 0 after each chunk only to fill formatHolder, so DRM
                        // init data in the format can be noticed.
                        int result = videoSampleSource.readData(0, 0, formatHolder, sampleHolder);
                        log("LLLOAD returned " + result);
                        if (!hasDrmData) {
                            hasDrmData = formatHolder.drmInitData != null;
                        }
                        if (result == -3) {
                            // a sample was read; clear out the sample holder
                            sampleHolder.clearData();
                        }

                        // The flag is set even when drmCallback is null, so no key request is
                        // attempted later in that case.
                        if (!drmKeyRequested && hasDrmData) {
                            drmKeyRequested = true;
                            if (drmCallback != null) {
                                requestDrmKey(formatHolder.format, formatHolder.drmInitData);
                            }
                        }

                        updateVideoProgress();
                    }

                    @Override
                    public void onLoadCanceled(int sourceId, long bytesLoaded) {
                        log("video onLoadCanceled");
                        try {
                            // Unlike audio, the video source is not released here, so
                            // updateWorkingState quits only if videoSampleSource is already null.
                            uriDataSource.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        updateWorkingState();
                    }

                    @Override
                    public void onLoadError(int sourceId, IOException e) {
                        log("video onLoadError");
                        downloadFailed(e);

                    }

                    @Override
                    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
                        log("video onUpstreamDiscarded");
                    }

                    @Override
                    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
                        log("video onDownstreamFormatChanged");
                    }
                },
                0);

        log("reg video");
        videoSampleSource.register();
        log("prepare video");
        videoSampleSource.prepare(downloadedPositionUs);
        log("enable video from " + downloadedPositionUs);
        videoSampleSource.enable(0, downloadedPositionUs);
    }

    /**
     * A message containing "space" in any case, such as "No space left on device", gives error
     * code 0; any other message, or none, gives code 1. The job is then stopped.
     */
    private void downloadFailed(IOException e) {
        log("download failed " + e.getMessage());
        if (localRecordManager.isDebuggable()) {
            e.printStackTrace();
        }

        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("space")) {
            setError(new LrmError(0, e));
        } else {
            setError(new LrmError(1, e));
        }
        stop();
    }

    /**
     * Mirror of releaseAudio: disable, then release when prepared, then null the field so later
     * video progress callbacks return early.
     */
    private boolean releaseVideo() {
        if (videoSampleSource == null) {
            return false;
        }

        log("release, video state " + videoSampleSource.state);
        // 3 = enabled
        if (videoSampleSource.state == 3) {
            log("release, video - disable");
            videoSampleSource.disable(0);
        }
        // 2 = prepared
        if (videoSampleSource.state == 2) {
            log("release, video - release");
            videoSampleSource.release();
        }
        log("release, video final state " + videoSampleSource.state);

        videoSampleSource = null;
        return true;
    }

    /**
     * The Widevine mime type and PSSH data are persisted before the session opens; the key set id
     * is stored later by the keyAdded listener.
     */
    private void requestDrmKey(MediaFormat format, DrmInitData drmInitData) {
        storeDrmInitData(drmInitData);

        drmSessionManager.open(drmInitData);
    }

    private void storeDrmInitData(DrmInitData drmInitData) {
        ChunkNameUtil.setMime(localRecordManager.getStorageDir(), contentId, drmInitData.get(StreamingDrmSessionManager.WIDEVINE_UUID).mimeType);
        ChunkNameUtil.setPssh(localRecordManager.getStorageDir(), contentId, drmInitData.get(StreamingDrmSessionManager.WIDEVINE_UUID).data);
    }



    /**
     * Aborts while setup is running or while a source exists but is not enabled. Otherwise it
     * releases both sources. It calls quit itself only when neither source existed; when at least
     * one was released, quit is not called here.
     */
    public void stop() {
        log("stop called\n" +
                        "preparingAudio=" + preparingAudio + ", audioSampleSource=" + (audioSampleSource == null ? "null" : audioSampleSource.state) + "\n" +
                        "preparingVideo=" + preparingVideo + ", videoSampleSource=" + (videoSampleSource == null ? "null" : videoSampleSource.state)
        );

        if (preparingAudio || (audioSampleSource != null && !audioSampleSource.isEnabled())) {
            log("audio not ready to stop, abort");
            return;
        }
        if (preparingVideo || (videoSampleSource != null && !videoSampleSource.isEnabled())) {
            log("video not ready to stop abort");
            return;
        }

        boolean stopping = false;
        stopping |= releaseAudio();
        stopping |= releaseVideo();
        if (!stopping) {
            quit();
        }
    }


    /**
     * Returns true only when disable succeeded; an IllegalStateException from a source that is not
     * enabled is printed in debuggable builds and gives false.
     */
    private boolean disableAudio() {
        if (audioSampleSource == null) {
            return false;
        }
        try {
            log("disable audio");
            audioSampleSource.disable(0);
            return true;
        } catch (IllegalStateException e) {
            if (localRecordManager.isDebuggable()) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Video counterpart of disableAudio with the same return rule.
     */
    private boolean disableVideo() {
        if (videoSampleSource == null) {
            return false;
        }
        try {
            log("disable video");
            videoSampleSource.disable(0);
            return true;
        } catch (IllegalStateException e) {
            if (localRecordManager.isDebuggable()) {
                e.printStackTrace();
            }
        }
        return false;
    }


    // LISTENERS ==========
    private class LrmManifestFetcherListener implements ManifestFetcher.EventListener {
        @Override
        public void onManifestRefreshStarted() {
            log("onManifestRefreshStarted");
        }

        @Override
        public void onManifestRefreshed() {
            log("onManifestRefreshed");
        }

        @Override
        public void onManifestError(IOException e) {
            // Refresh errors are fatal with error code 6, the same code as a failed single load.
            log("onManifestError");
            markAsFatal(new LrmError(6, e));
        }
    }

    private class LrmDrmSessionManagerListener implements StreamingDrmSessionManager.EventListener {
        @Override
        public void onDrmKeysLoaded() {
            log("DRM key loaded -----------------------------------");
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            log("DRM key load error -----------------------------------");
            e.printStackTrace();
            // DRM session errors use error code 4, the same code as an unsupported DRM scheme
            // during setup.
            markAsFatal(new LrmError(4, e));
        }
    }

}
