package pl.obvolor.recorder;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.OfflineManifestFetcher;
import com.google.android.exoplayer.WidevineStoringDrmCallback;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.utils.ObvoLorMediaUrlResolver;
import pl.obvolor.player.utils.PlayOptions;

import timber.log.Timber;

/**
 * Runs the offline downloads: one LocalRecController per item id, all on the main thread. An
 * item's state is read from its files under the storage dir (so it survives a restart) unless the
 * item is being recorded or removed right now. Callbacks come on the main looper: the manager's
 * state during init, all item callbacks posted.
 */
public class LocalRecordManager {

    private static final long MIN_PROGRESS_UPDATE_PERIOD = 1000L;

    public enum LrmState {
        Uninitialized,
        Operational
    }

    /**
     * Complete: the complete flag exists. Partial: files exist but the download is not running.
     * NotFound: no files.
     */
    public enum RecState {
        NotFound,
        Partial,
        Recording,
        Complete,
        Removing
    }

    public interface LrmCallback {
        void onStateChanged(LrmState state);

        void onItemError(String itemId, LrmError error);

        void onItemStateChanged(String itemId, RecState state);

        void onItemAdded(String itemId);

        void onItemRemoved(String itemId);

        void onItemProgressChanged(String itemId);
    }

    public interface DrmRequestCallback {
        void onSuccess();

        void onError(LrmError e);
    }

    private static LocalRecordManager instance;

    private Handler mainHandler;
    private final BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private final Map<String, LocalRecController> controllers = new HashMap<>();
    /**
     * Items asked to pause or be removed whose controller has not quit yet. LocalRecController.stop()
     * does nothing while the streams are being set up, so it is repeated on every progress report.
     */
    private final Set<String> stopping = new HashSet<>();
    /** Items asked to resume while they were still stopping: they start again once they quit. */
    private final Set<String> resumeRequested = new HashSet<>();
    private final Set<String> removing = new HashSet<>();

    private LrmState state = LrmState.Uninitialized;
    private LrmOptions options;
    private LrmCallback callback;

    private LocalRecordManager() { }

    public static synchronized LocalRecordManager getInstance() {
        if (instance == null) {
            instance = new LocalRecordManager();
        }
        return instance;
    }

    public void init(LrmOptions options, LrmCallback callback) {
        RecHelper.supposeUiThread();
        this.options = options;
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
        getStorageDir().mkdirs();
        getChunkStorageDir().mkdirs();
        state = LrmState.Operational;
        // Reported at once: whoever asks getState() after init must not hear of it a second time.
        callback.onStateChanged(state);
    }

    public LrmState getState() {
        return state;
    }

    // ITEMS ======

    /**
     * Adds an item under a new id and starts downloading it.
     */
    public String start(LrmItemOptions lrmItemOptions) {
        RecHelper.supposeUiThread();
        final String itemId = UUID.randomUUID().toString();
        LocalRecController controller = new LocalRecController(this);
        controllers.put(itemId, controller);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onItemAdded(itemId);
            }
        });
        notifyState(itemId, RecState.Recording);
        controller.start(itemId, lrmItemOptions);
        return itemId;
    }

    /**
     * Starts a Partial item again from its files. Complete and unknown items are left alone.
     */
    public void resumeItem(String itemId) {
        RecHelper.supposeUiThread();
        if (controllers.containsKey(itemId)) {
            if (stopping.contains(itemId) && !removing.contains(itemId)) {
                resumeRequested.add(itemId);
            }
            return;
        }
        if (getItemState(itemId) != RecState.Partial) {
            return;
        }
        // A fatal mark of an earlier run would stop the new one from marking its own.
        ChunkNameUtil.getFatalFile(getStorageDir(), itemId).delete();
        LocalRecController controller = new LocalRecController(this);
        controllers.put(itemId, controller);
        notifyState(itemId, RecState.Recording);
        controller.start(itemId);
    }

    public void pauseItem(String itemId) {
        RecHelper.supposeUiThread();
        resumeRequested.remove(itemId);
        LocalRecController controller = controllers.get(itemId);
        if (controller == null) {
            return;
        }
        stopping.add(itemId);
        controller.stop();
    }

    public void pause() {
        for (String itemId : new ArrayList<>(controllers.keySet())) {
            pauseItem(itemId);
        }
    }

    /**
     * A running item is stopped first; its files are deleted once it has quit.
     */
    public void removeItem(String itemId) {
        RecHelper.supposeUiThread();
        if (removing.contains(itemId)) {
            return;
        }
        removing.add(itemId);
        resumeRequested.remove(itemId);
        notifyState(itemId, RecState.Removing);
        LocalRecController controller = controllers.get(itemId);
        if (controller == null) {
            deleteFiles(itemId);
        } else {
            stopping.add(itemId);
            controller.stop();
        }
    }

    /**
     * True while any item is downloading and has not been asked to stop.
     */
    public boolean isDownloadingAny() {
        for (String itemId : controllers.keySet()) {
            if (!stopping.contains(itemId)) {
                return true;
            }
        }
        return false;
    }

    public RecState getItemState(String itemId) {
        if (removing.contains(itemId)) {
            return RecState.Removing;
        }
        if (controllers.containsKey(itemId)) {
            return RecState.Recording;
        }
        if (ChunkNameUtil.getCompleteFlagFile(getStorageDir(), itemId).exists()) {
            return RecState.Complete;
        }
        if (new File(getStorageDir(), itemId).exists()) {
            return RecState.Partial;
        }
        return RecState.NotFound;
    }

    /**
     * The downloaded share, 0 to 1: the smaller of the audio and video shares of the duration.
     */
    public float getItemProgress(String itemId) {
        File storageDir = getStorageDir();
        if (ChunkNameUtil.getCompleteFlagFile(storageDir, itemId).exists()) {
            return 1f;
        }
        long durationMs = ChunkNameUtil.getDuration(storageDir, itemId);
        if (durationMs <= 0) {
            return 0f;
        }
        float audio = ChunkNameUtil.getAudioCompleteFlagFile(storageDir, itemId).exists() ? 1f
                : ChunkNameUtil.getAudioProgress(storageDir, itemId) / 1000f / durationMs;
        float video = ChunkNameUtil.getVideoCompleteFlagFile(storageDir, itemId).exists() ? 1f
                : ChunkNameUtil.getVideoProgress(storageDir, itemId) / 1000f / durationMs;
        return Math.min(audio, video);
    }

    /**
     * In milliseconds, -1 until the manifest has been read.
     */
    public long getItemDuration(String itemId) {
        return ChunkNameUtil.getDuration(getStorageDir(), itemId);
    }

    /**
     * The end of the stored licence (epoch ms), 0 when none is known.
     */
    public long getDrmExpirationTime(String itemId) {
        return WidevineStoringDrmCallback.getExpirationTime(ChunkNameUtil.getDrmFile(getStorageDir(), itemId));
    }

    /**
     * Asks the licence server again for the key of a recorded item: the playlist is resolved for
     * the content id, and the request is made from the PSSH stored by the download and the licence
     * server its saved manifest names. An item recorded without DRM needs no licence and succeeds
     * at once.
     */
    public void restoreDrmKey(final String itemId, final DrmRequestOptions drmRequestOptions, final DrmRequestCallback drmRequestCallback) {
        RecHelper.supposeUiThread();
        final byte[] pssh = ChunkNameUtil.getPssh(getStorageDir(), itemId);
        if (pssh == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    drmRequestCallback.onSuccess();
                }
            });
            return;
        }

        final VideoFile videoFile;
        if (drmRequestOptions.getPlaylistPosition() == null) {
            videoFile = new VideoFile(Uri.parse(drmRequestOptions.getPlaylistUrl()), VideoFile.TYPE_PLAYLIST);
        } else {
            videoFile = new VideoFile(Uri.parse(drmRequestOptions.getPlaylistUrl()), VideoFile.TYPE_PLAYLIST_POSITION);
            videoFile.setPosition(drmRequestOptions.getPlaylistPosition());
        }
        videoFile.setRequestHeaders(drmRequestOptions.getRequestHeaders());
        videoFile.setVideoSessionId(drmRequestOptions.getVideoSessionId());

        PlayOptions playOptions = PlayOptions.builder()
                .withAdaptiveSeek(false)
                .withRootCheck(false)
                .withTimberLog(isDebuggable())
                .withVideoFile(videoFile)
                .build();

        ObvoLorMediaUrlResolver.getVideo(getContext(), playOptions, new ObvoLorMediaUrlResolver.MediaUrlResolverListener() {
            @Override
            public void onUrl(PlayOptions playOptions) {
                final WidevineStoringDrmCallback drmCallback = new WidevineStoringDrmCallback(
                        playOptions.getVideoFile().getContentId(),
                        drmRequestOptions.getVideoSessionId(),
                        drmRequestOptions.getLicenseTimeout(),
                        ChunkNameUtil.getDrmFile(getStorageDir(), itemId));
                final StreamingDrmSessionManager[] session = new StreamingDrmSessionManager[1];
                try {
                    StreamingDrmSessionManager drmSessionManager = StreamingDrmSessionManager.newLocalWidevineInstance(
                            mainHandler.getLooper(), drmCallback, null, mainHandler,
                            new StreamingDrmSessionManager.EventListener() {
                                @Override
                                public void onDrmKeysLoaded() {
                                    session[0].close();
                                    drmRequestCallback.onSuccess();
                                }

                                @Override
                                public void onDrmSessionManagerError(Exception e) {
                                    session[0].close();
                                    drmRequestCallback.onError(new LrmError(4, e));
                                }
                            },
                            new StreamingDrmSessionManager.OnKeyAddedListener() {
                                @Override
                                public void keyAdded(byte[] keySetId) {
                                    drmCallback.storeKeySetId(keySetId);
                                    storeHeaders(itemId, drmCallback.getHeaders());
                                }
                            });
                    session[0] = drmSessionManager;
                    drmSessionManager.open(storedDrmInitData(itemId, pssh));
                } catch (UnsupportedDrmException e) {
                    drmRequestCallback.onError(new LrmError(4, e));
                }
            }

            @Override
            public void onUrlError(Exception e) {
                drmRequestCallback.onError(new LrmError(2, e));
            }
        });
    }

    /**
     * The stored PSSH and MIME, with the licence server named by the Widevine ContentProtection of
     * the saved manifest.
     */
    private DrmInitData storedDrmInitData(String itemId, byte[] pssh) {
        final String[] licenseUrl = new String[1];
        if (getManifestFile(itemId).exists()) {
            new OfflineManifestFetcher(getManifestFile(itemId), ChunkNameUtil.getBaseUrlFile(getStorageDir(), itemId)) {
                @Override
                public void onFinished(MediaPresentationDescription mpd) {
                    for (AdaptationSet adaptationSet : mpd.getPeriod(0).adaptationSets) {
                        for (ContentProtection protection : adaptationSet.contentProtections) {
                            if (StreamingDrmSessionManager.WIDEVINE_UUID.equals(protection.uuid) && licenseUrl[0] == null) {
                                licenseUrl[0] = protection.licenseUrl;
                            }
                        }
                    }
                }
            };
        }
        DrmInitData drmInitData = new DrmInitData();
        drmInitData.put(StreamingDrmSessionManager.WIDEVINE_UUID, new DrmInitData.SchemeInitData(
                ChunkNameUtil.getMime(getStorageDir(), itemId), pssh, licenseUrl[0]));
        return drmInitData;
    }

    // FILES ======

    private void deleteFiles(final String itemId) {
        final File[] dirs = {new File(getStorageDir(), itemId), new File(getChunkStorageDir(), itemId)};
        new Thread("LrmRemove") {
            @Override
            public void run() {
                for (File dir : dirs) {
                    FileUtils.deleteQuietly(dir);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removing.remove(itemId);
                        callback.onItemRemoved(itemId);
                    }
                });
            }
        }.start();
    }

    /**
     * Keeps the headers the licence was requested with beside the licence, for playback.
     */
    void storeHeaders(String contentId, Map<String, String> headers) {
        Properties properties = new Properties();
        properties.putAll(headers);
        File file = new File(ChunkNameUtil.getDrmFile(getStorageDir(), contentId).getParentFile(), "drm_headers");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Timber.e(e, "cannot store licence headers of %s", contentId);
        }
    }

    // USED BY LocalRecController ======

    boolean isDebuggable() {
        return options.isDebug();
    }

    Context getContext() {
        return options.getContext();
    }

    /**
     * The first storage dir: where every item keeps its metadata, progress and flags.
     */
    File getStorageDir() {
        return options.getStorage()[0];
    }

    /**
     * Where the chunks go: the second storage dir when forceExternal is set, else the first.
     */
    File getChunkStorageDir() {
        File[] storage = options.getStorage();
        return options.isForceExternal() && storage.length > 1 ? storage[1] : storage[0];
    }

    File getManifestFile(String contentId) {
        return ChunkNameUtil.getManifestFile(getStorageDir(), contentId);
    }

    BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    long getMinProgressUpdatePeriod() {
        return MIN_PROGRESS_UPDATE_PERIOD;
    }

    void onProgressChanged(final String contentId) {
        LocalRecController controller = controllers.get(contentId);
        if (controller != null && stopping.contains(contentId)) {
            controller.stop();
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onItemProgressChanged(contentId);
            }
        });
    }

    void onQuit(String contentId) {
        onQuit(contentId, null);
    }

    /**
     * A controller may report its end more than once (once per stream it stops, all queued by the
     * stop); only the first counts.
     */
    void onQuit(final String contentId, final LrmError error) {
        if (controllers.remove(contentId) == null) {
            return;
        }
        stopping.remove(contentId);
        if (error != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onItemError(contentId, error);
                }
            });
        }
        if (removing.contains(contentId)) {
            deleteFiles(contentId);
            return;
        }
        notifyState(contentId, getItemState(contentId));
        if (resumeRequested.remove(contentId)) {
            // Posted, so the other reports of the same stop (already queued) come first.
            post(new Runnable() {
                @Override
                public void run() {
                    resumeItem(contentId);
                }
            });
        }
    }

    private void notifyState(final String itemId, final RecState state) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onItemStateChanged(itemId, state);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
