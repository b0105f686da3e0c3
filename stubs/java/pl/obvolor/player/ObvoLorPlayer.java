/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry): the player
 * facade. It decodes nothing. playVideo reads the DASH manifest the VideoFile's playlist URL answers
 * (or, for an offline item, the manifest the download stored under one of the local storage dirs),
 * asks for a licence when the manifest declares ContentProtection (online: a POST to the licence
 * server the manifest names, with the licence server headers; offline: the licence the download
 * stored), and then plays on a clock: the position advances while playing, stops on pause, moves on
 * seek; a live stream (type="dynamic") runs on wall-clock time within its timeshift window, and
 * seekLive jumps to the live edge. Everything is reported to ObvoLorPlayerListener on the main thread,
 * and shown by the StyledMediaController it anchors over the surface container. */
package pl.obvolor.player;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.WidevineStoringDrmCallback;
import com.prilatro.obvolor.player.controller.StyledMediaController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import pl.obvolor.player.models.AtdsPlaybackError;
import pl.obvolor.player.models.PlaybackError;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.tracker.Tracker;
import pl.obvolor.player.tracker.TrackerConfig;
import pl.obvolor.player.utils.ObvoLorMediaUrlResolver;
import pl.obvolor.player.utils.ObvoLorMediaUrlResolver.Manifest;
import pl.obvolor.player.utils.ObvoLorPlayerUtils;
import pl.obvolor.player.utils.PlayOptions;
import pl.obvolor.player.utils.PlayerEventLogger;

import timber.log.Timber;

public class ObvoLorPlayer {

    private static final String PREFS = "obvolor_player";
    private static final String PREF_DECODER_ERROR = "hardwareDecoderError";
    private static final int BUFFERING_MS = 300;
    private static final int TICK_MS = 500;

    private static Map<String, String> licenceServerHeaders;

    private final Activity activity;
    private final StyledMediaController controller;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ObvoLorPlayerListener listener;
    private PlayerEventLogger eventLogger;
    private TrackerConfig trackerConfig;
    private Integer rating;

    private PlayOptions options;
    private Manifest manifest;
    private int[] video;
    private long bitrateCap;
    private boolean live;
    private long windowMs;
    private long durationMs;

    /** Bumped by release and each load, so answers of an older load are dropped. */
    private int generation;
    private boolean released;
    private boolean loaded;
    private boolean playing;
    private boolean stoppedByOnStop;
    /** Position at anchorRealtime: ms into the stream, or for live the wall-clock time (epoch ms) played. */
    private long anchorPosition;
    private long anchorRealtime;
    /** Where the next load starts: the bookmark, or where release left off. */
    private Long startPosition;

    public ObvoLorPlayer(Activity activity, SurfaceView surface, View surfaceContainer, StyledMediaController controller) {
        this.activity = activity;
        this.controller = controller;
        controller.setMediaPlayer(controls);
        controller.setAnchorView(surfaceContainer instanceof ViewGroup
                ? (ViewGroup) surfaceContainer : (ViewGroup) surfaceContainer.getParent());
    }

    public static void setLicenceServerHeader(Map<String, String> headers) {
        licenceServerHeaders = headers == null ? null : new HashMap<>(headers);
    }

    public static Map<String, String> getLicenceServerHeaders() {
        return licenceServerHeaders;
    }

    /** Whether this device already failed with a decoder error (error 13). */
    public static boolean hasHardwareDecoderError(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_DECODER_ERROR, false);
    }

    public void setPlayerListener(ObvoLorPlayerListener listener) {
        this.listener = listener;
    }

    public void setServerSideLogging(PlayerEventLogger eventLogger) {
        this.eventLogger = eventLogger;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void initTracker(TrackerConfig config) {
        trackerConfig = config;
        track("init");
    }

    public void releaseTracker() {
        track("release");
        trackerConfig = null;
    }

    /** Bookmark, in milliseconds (the app converts its seconds), the next playVideo starts from. */
    public void setPlayerPosition(int millis) {
        startPosition = (long) millis;
    }

    public StyledMediaController getMediaController() {
        return controller;
    }

    public MediaController.MediaPlayerControl getPlayerControls() {
        return controls;
    }

    /** For live, the wall-clock time (epoch ms) being played; otherwise ms into the stream. */
    public long getCurrentPosition() {
        return position();
    }

    /** Readies a released player again: playback resumes where release left off. */
    public void prepare() {
        if (released) {
            released = false;
            if (options != null) {
                load();
            }
        }
    }

    public void playVideo(PlayOptions options) {
        this.options = options;
        bitrateCap = options.getMaxBitrate() == null ? 0 : options.getMaxBitrate();
        VideoFile videoFile = options.getVideoFile();
        if (startPosition == null && videoFile.getType() == VideoFile.TYPE_PLAYLIST_POSITION && videoFile.getPosition() != null) {
            startPosition = videoFile.getPosition() * 1000L;
        }
        released = false;
        load();
    }

    public void seekLive() {
        if (loaded && live) {
            moveTo(System.currentTimeMillis());
        }
    }

    public void onPause(boolean isFinishing) {
        pauseClock();
        track(isFinishing ? "stop" : "pause");
    }

    public void onStart() {
        if (stoppedByOnStop && loaded && !released) {
            stoppedByOnStop = false;
            startClock();
        }
    }

    public void onStop() {
        if (playing) {
            stoppedByOnStop = true;
            pauseClock();
        }
    }

    public void release() {
        if (loaded) {
            startPosition = position();
        }
        generation++;
        pauseClock();
        loaded = false;
        released = true;
        main.removeCallbacksAndMessages(null);
        controller.hide();
    }

    // loading ==============================================================================

    private void load() {
        final int load = ++generation;
        final PlayOptions options = this.options;
        loaded = false;
        listener.onStateChange(ExoPlayer.STATE_BUFFERING);
        if (options.isRootCheck() && ObvoLorPlayerUtils.isRooted(activity)) {
            post(load, new Runnable() {
                @Override
                public void run() {
                    fail(0, 10, "Rooted device", new IllegalStateException("su found"), 0, AtdsPlaybackError.FAILED_PLAYBACK);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Manifest loadedManifest;
                File offlineDir = null;
                try {
                    if (options.getLocalContentId() != null) {
                        offlineDir = offlineDir(options);
                        loadedManifest = Manifest.load(Uri.fromFile(ChunkNameUtil.getManifestFile(offlineDir, options.getLocalContentId())), null);
                        if (loadedManifest.durationMs < 0) {
                            loadedManifest.durationMs = ChunkNameUtil.getDuration(offlineDir, options.getLocalContentId());
                        }
                    } else {
                        VideoFile videoFile = options.getVideoFile();
                        loadedManifest = Manifest.load(videoFile.getUri(), videoFile.getRequestHeaders());
                        videoFile.setContentUri(Uri.parse(loadedManifest.url));
                        videoFile.setContentId(loadedManifest.defaultKid);
                    }
                } catch (final Exception e) {
                    final int responseCode = e instanceof ObvoLorMediaUrlResolver.ResponseCodeException
                            ? ((ObvoLorMediaUrlResolver.ResponseCodeException) e).responseCode : 0;
                    post(load, new Runnable() {
                        @Override
                        public void run() {
                            fail(0, e instanceof IOException ? 1 : 2, "Can't load the playlist: " + e.getMessage(), e,
                                    responseCode, AtdsPlaybackError.FAILED_FETCH_PLAYLIST);
                        }
                    });
                    return;
                }
                post(load, new Runnable() {
                    @Override
                    public void run() {
                        listener.onUrl(loadedManifest.url, 0, loadedManifest.defaultKid);
                    }
                });
                if (loadedManifest.contentProtection) {
                    try {
                        if (offlineDir != null) {
                            checkStoredLicence(offlineDir, options.getLocalContentId());
                        } else {
                            requestLicence(loadedManifest, options);
                        }
                    } catch (final Exception e) {
                        post(load, new Runnable() {
                            @Override
                            public void run() {
                                logEvent("PlayerLicenceError", e.getMessage());
                                listener.onStateChange(ExoPlayer.STATE_IDLE);
                                listener.onDrmKeysLoadError(e);
                            }
                        });
                        return;
                    }
                    post(load, new Runnable() {
                        @Override
                        public void run() {
                            listener.onDrmKeysLoaded();
                        }
                    });
                }
                post(load, new Runnable() {
                    @Override
                    public void run() {
                        start(loadedManifest);
                    }
                });
            }
        }, "player-load").start();
    }

    private static File offlineDir(PlayOptions options) throws FileNotFoundException {
        if (options.getLocalFileStorage() != null) {
            for (String storage : options.getLocalFileStorage()) {
                File dir = new File(storage);
                if (ChunkNameUtil.getManifestFile(dir, options.getLocalContentId()).exists()) {
                    return dir;
                }
            }
        }
        throw new FileNotFoundException("No offline copy of " + options.getLocalContentId());
    }

    /** An offline item plays with the licence its download stored, while its known end is ahead. */
    private static void checkStoredLicence(File dir, String contentId) throws IOException {
        File drmFile = ChunkNameUtil.getDrmFile(dir, contentId);
        if (!drmFile.exists()) {
            throw new IOException("No stored licence for " + contentId);
        }
        long expiration = WidevineStoringDrmCallback.getExpirationTime(drmFile);
        if (expiration <= System.currentTimeMillis()) {
            throw new IOException("The stored licence of " + contentId + " has no known end or expired");
        }
    }

    /** POSTs the manifest's PSSH to the licence server it names; any answer but 200 refuses the licence. */
    private static void requestLicence(Manifest manifest, PlayOptions options) throws IOException {
        if (manifest.licenseUrl == null) {
            throw new IOException("The content names no licence server");
        }
        Uri.Builder url = Uri.parse(manifest.licenseUrl).buildUpon();
        if (manifest.defaultKid != null) {
            url.appendQueryParameter("contentId", manifest.defaultKid);
        }
        if (options.getVideoSessionId() != null) {
            url.appendQueryParameter("videoSessionId", options.getVideoSessionId());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (licenceServerHeaders != null) {
                for (Map.Entry<String, String> header : licenceServerHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(manifest.pssh);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Licence request refused: HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(final int load, final Runnable runnable) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (load == generation) {
                    runnable.run();
                }
            }
        });
    }

    private void fail(int type, int code, String msg, Exception e, int responseCode, AtdsPlaybackError kind) {
        logEvent("PlayerError", msg);
        listener.onStateChange(ExoPlayer.STATE_IDLE);
        listener.onError(new PlaybackError(type, msg, code, e, ObvoLorPlayerUtils.isRooted(activity), responseCode, kind));
    }

    // playback =============================================================================

    private void start(Manifest manifest) {
        if (MediaCodecTrackRenderer.forceDecoderError) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_DECODER_ERROR, true).apply();
            fail(0, 13, "Decoder initialisation failed", new IllegalStateException("forced decoder error"), 0,
                    AtdsPlaybackError.FAILED_PLAYBACK);
            return;
        }
        this.manifest = manifest;
        live = manifest.live;
        windowMs = live && options.hasTimeshift()
                ? (options.getTimeshiftDurationMs() > 0 ? options.getTimeshiftDurationMs() : manifest.timeShiftBufferDepthMs) : 0;
        durationMs = live ? 0 : Math.max(manifest.durationMs, 0);
        loaded = true;
        anchorPosition = startPosition != null ? startPosition : live ? System.currentTimeMillis() : 0;
        anchorPosition = clamp(anchorPosition);
        startPosition = null;
        controller.setLive(live);
        selectVideo();
        logEvent("PlayerStart", manifest.url);
        track("start");
        listener.onStateChange(ExoPlayer.STATE_READY);
        startClock();
        listener.onPlaybackStarted();
    }

    /** Plays the best video Representation within the bitrate cap and tells the controller. */
    private void selectVideo() {
        video = manifest.pickVideo(bitrateCap);
        if (video == null) {
            return;
        }
        if (video[1] > 0 && video[2] > 0) {
            listener.onVideoSizeChanged(video[1], video[2], 1f);
        }
        int[] bitrates = new int[manifest.videos.size()];
        for (int i = 0; i < bitrates.length; i++) {
            bitrates[i] = manifest.videos.get(i)[0];
        }
        controller.setQualities(bitrates, video[0], new StyledMediaController.OnQualitySelected() {
            @Override
            public void onQualitySelected(int bitrate) {
                if (loaded) {
                    bitrateCap = bitrate;
                    selectVideo();
                }
            }
        });
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            if (!live && durationMs > 0 && position() >= durationMs) {
                pauseClock();
                track("end");
                listener.onStateChange(ExoPlayer.STATE_ENDED);
                listener.onPlaybackEnd();
                return;
            }
            main.postDelayed(this, TICK_MS);
        }
    };

    private long position() {
        if (!loaded) {
            return startPosition != null ? startPosition : 0;
        }
        return clamp(anchorPosition + (playing ? SystemClock.elapsedRealtime() - anchorRealtime : 0));
    }

    private long clamp(long position) {
        if (live) {
            long now = System.currentTimeMillis();
            return Math.min(Math.max(position, now - windowMs), now);
        }
        return durationMs > 0 ? Math.min(Math.max(position, 0), durationMs) : Math.max(position, 0);
    }

    private void startClock() {
        if (!playing) {
            anchorRealtime = SystemClock.elapsedRealtime();
            playing = true;
            main.removeCallbacks(tick);
            main.postDelayed(tick, TICK_MS);
        }
    }

    private void pauseClock() {
        if (playing) {
            anchorPosition = position();
            playing = false;
            main.removeCallbacks(tick);
        }
    }

    /** A seek: the clock moves to position, with a short buffering in between. */
    private void moveTo(long position) {
        final boolean wasPlaying = playing;
        pauseClock();
        anchorPosition = clamp(position);
        track("seek");
        listener.onStateChange(ExoPlayer.STATE_BUFFERING);
        final int load = generation;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (load == generation && loaded) {
                    listener.onStateChange(ExoPlayer.STATE_READY);
                    if (wasPlaying) {
                        startClock();
                    }
                }
            }
        }, BUFFERING_MS);
    }

    private final MediaController.MediaPlayerControl controls = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            if (loaded) {
                track("resume");
                startClock();
            }
        }

        @Override
        public void pause() {
            track("pause");
            pauseClock();
        }

        /** Live: the timeshift window; otherwise the manifest's duration. */
        @Override
        public int getDuration() {
            return (int) (live ? windowMs : durationMs);
        }

        /** Live: where in the timeshift window (its end is the live edge); otherwise ms into the stream. */
        @Override
        public int getCurrentPosition() {
            return (int) (live ? windowMs - (System.currentTimeMillis() - position()) : position());
        }

        @Override
        public void seekTo(int pos) {
            if (loaded) {
                moveTo(live ? System.currentTimeMillis() - (windowMs - pos) : pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getBufferPercentage() {
            return loaded ? 100 : 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return !live || windowMs > 0;
        }

        @Override
        public boolean canSeekForward() {
            return !live || windowMs > 0;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };

    // logging ==============================================================================

    private void logEvent(String name, String detail) {
        if (eventLogger != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("detail", String.valueOf(detail));
            params.put("live", String.valueOf(live));
            params.put("rating", String.valueOf(rating));
            eventLogger.logEvent(name, params);
        }
    }

    private void track(String event) {
        if (trackerConfig != null && Tracker.isLogging()) {
            Timber.i("tracker " + event + " at " + position() + " " + trackerConfig);
        }
    }
}
