/*
 * Wraps the LocalRecordManager singleton for offline movie downloads. setup prepares two storage
 * directories, sets the player's cookie header and initialises the record manager with a callback.
 * addItem starts a download, and restoreLicense renews an item's DRM key; both build the playlist
 * URL, video session id and Authorization header from the REST client. Record-manager events are
 * logged and forwarded to one replaceable Listener that ignores everything by default. Most other
 * public methods pass an item id straight to the record manager.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.recorder.DrmRequestOptions;
import pl.obvolor.recorder.LocalRecordManager;
import pl.obvolor.recorder.LrmError;
import pl.obvolor.recorder.LrmItemOptions;
import pl.obvolor.recorder.LrmOptions;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class LocalMediaManager {

    private static final long TIME_HOUR = 3600L;

    public static final Long TEST_PERIOD = null;

    @Bean
    protected EventBus bus;

    /**
     * Assigned in setup(); the delegating methods below assume setup has already run.
     */
    private LocalRecordManager localRecordManager;

    @RootContext
    protected Context context;

    @Bean
    protected RestClient restClient;

    /**
     * A no-op default lets the record-manager callback call the listener without null checks
     * before anyone registers.
     */
    private Listener listener = new Listener() {
        @Override
        public void onItemStateChanged(String itemId, LocalRecordManager.RecState state) {

        }

        @Override
        public void onItemFatalError(String itemId) {

        }

        @Override
        public void onItemRemoved(String itemId) {

        }

        @Override
        public void onManagerStateChanged(boolean operational) {

        }
    };

    public static interface Listener {
        void onItemStateChanged(String itemId, LocalRecordManager.RecState state);

        void onItemFatalError(String itemId);

        void onItemRemoved(String itemId);

        void onManagerStateChanged(boolean operational);
    }

    public void setListener(Listener listener) {
        // Replaces the current listener; only one receives events at a time.
        this.listener = listener;
    }

    public boolean isReady() {
        return localRecordManager.getState() == LocalRecordManager.LrmState.Operational;
    }

    public float getItemProgress(String itemId) {
        log("get item progress: " + itemId);
        // A null id yields 0 without asking the record manager.
        return itemId == null ? 0f : localRecordManager.getItemProgress(itemId);
    }

    public void resumeItem(String itemId) {
        log("resume item " + itemId);
        localRecordManager.resumeItem(itemId);
    }

    public void pauseItem(String itemId) {
        localRecordManager.pauseItem(itemId);
    }

    public void removeItem(String itemId) {
        localRecordManager.removeItem(itemId);
    }

    public boolean isDownloadingAnything() {
        return localRecordManager.isDownloadingAny();
    }

    public void pauseAll() {
        localRecordManager.pause();
    }

    /**
     * The listener parameter shadows the field, so the DRM result goes only to this caller's
     * DrmRestoreListener, not to the Listener set by setListener.
     */
    public void restoreLicense(int movieId, String itemId, PlayerConfiguration playerConfiguration, final Integer assetId, boolean useAsset, Long licenseDuration, final DrmRestoreListener listener) {
        log("conf loaded: vsi=" + playerConfiguration.getVideoSessionId());
        // Stays null when the REST client has no credentials, so the request then carries no
        // Authorization header.
        Map<String, String> headers = null;
        if (!TextUtils.isEmpty(restClient.getCredentials())) {
            headers = new HashMap<>();
            headers.put("Authorization", restClient.getCredentials());
        }
        // Uses the asset's playlist when useAsset is true, otherwise the movie's. The session id
        // is appended with '&', so the playlist URL must already carry a query string.
        String playlistUrl = useAsset ? restClient.getMoviePlaylistUrl(assetId)
                + "&videoSessionId=" + playerConfiguration.getVideoSessionId() : restClient.getMoviePlaylistUrl(movieId)
                + "&videoSessionId=" + playerConfiguration.getVideoSessionId();

        log("license headers " + ObvoLorPlayer.getLicenceServerHeaders());
        localRecordManager.restoreDrmKey(itemId, DrmRequestOptions.builder()
                .playlistUrl(playlistUrl)
                .videoSessionId(playerConfiguration.getVideoSessionId())
                .playlistPosition(null)
                .licenseTimeout(licenseDuration)

                .requestHeaders(headers)
                .build(), new LocalRecordManager.DrmRequestCallback() {

            @Override
            public void onSuccess() {
                listener.onSuccess();
            }


            @Override
            public void onError(LrmError e) {
                listener.onError(e);
            }
        });
    }

    public int getItemDuration(String movieId) {
        try {
            // The long duration is cast to int, and any exception from the record manager is
            // reported as 0.
            return (int) localRecordManager.getItemDuration(movieId);
        } catch (Exception e) {
            return 0;
        }
    }


    public interface DrmRestoreListener {
        void onSuccess();

        void onError(LrmError e);
    }

    public Long getLicenseEnd(String movieId) {
        long time = localRecordManager.getDrmExpirationTime(movieId);
        // A non-positive expiry time is returned as null, meaning no known license end.
        if (time <= 0) {
            return null;
        }
        return time;
    }

    private final LocalRecordManager.LrmCallback lrmCallback = new LocalRecordManager.LrmCallback() {

        @Override
        public void onStateChanged(LocalRecordManager.LrmState state) {
            log("onStateChanged " + state);
            // Only the Operational state is acted on; other states are just logged.
            switch (state) {
                case Operational:
                    onReadyToGo();
                    listener.onManagerStateChanged(true);
                    break;
            }
        }

        @Override
        public void onItemError(String itemId, LrmError e) {
            log("onItemError " + itemId + " > " + e);
            // Recoverable errors are only logged; the listener hears about fatal ones alone.
            if (!e.isRecoverable()) {
                listener.onItemFatalError(itemId);
            }
        }

        @Override
        public void onItemStateChanged(String itemId, LocalRecordManager.RecState state) {
            log("onItemStateChanged " + itemId + " > " + state);
            printStats();
            listener.onItemStateChanged(itemId, state);
        }

        @Override
        public void onItemAdded(String itemId) {
            log("onItemAdded " + itemId);
            printStats();
        }

        @Override
        public void onItemRemoved(String itemId) {
            log("onItemRemoved " + itemId);
            printStats();

            listener.onItemRemoved(itemId);
        }

        @Override
        public void onItemProgressChanged(String itemId) {
            // Progress changes are not forwarded; callers read them through getItemProgress.
            log("onItemProgressChanged " + itemId);
        }
    };

    private void onReadyToGo() {
        printStats();
    }

    public String addItem(int movieId, Integer assetId, PlayerConfiguration playerConfiguration, boolean useAsset, Long licenseDuration) {

        log("conf loaded: vsi=" + playerConfiguration.getVideoSessionId());
        Map<String, String> headers = null;
        if (!TextUtils.isEmpty(restClient.getCredentials())) {
            headers = new HashMap<>();
            headers.put("Authorization", restClient.getCredentials());
        }
        String playlistUrl = useAsset ? restClient.getMoviePlaylistUrl(assetId)
                + "&videoSessionId=" + playerConfiguration.getVideoSessionId() : restClient.getMoviePlaylistUrl(movieId)
                + "&videoSessionId=" + playerConfiguration.getVideoSessionId();

        log("license headers " + ObvoLorPlayer.getLicenceServerHeaders());
        // Returns the item id assigned by the record manager, which the other methods take. The
        // bitrate is fixed at 800 and the license timeout may be null.
        return localRecordManager.start(LrmItemOptions.builder()
                .playlistUrl(playlistUrl)
                .videoSessionId(playerConfiguration.getVideoSessionId())
                .bitrate(800)
                .playlistPosition(null)
                .licenseTimeout(licenseDuration)
                .requestHeaders(headers)
                .build());
    }

    @AfterInject
    protected void setup() {
        // The cookie header is put on the player before the record manager is initialised.
        setPlayerCookie();
        localRecordManager = LocalRecordManager.getInstance();
        log("setup, lrm state=" + localRecordManager.getState());

        // Both directories are created before init, which receives them as storage; the mkdirs
        // results are not checked.
        getInternalStorageDir().mkdirs();
        getExternalStorageDir().mkdirs();

        // Internal storage is listed first and external use is not forced.
        localRecordManager.init(LrmOptions.builder(context)
                .debug(false)
                .storage(new File[]{
                        getInternalStorageDir(),
                        getExternalStorageDir(),
                })
                .forceExternal(false)
                .build(), lrmCallback);

    }

    private void setPlayerCookie() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", RestClient.getCookie());
        ObvoLorPlayer.setLicenceServerHeader(headers);
    }

    private void log(String message) {
        Timber.i("LMM[" + Thread.currentThread() + "] " + message);
    }

    public File getInternalStorageDir() {
        // Lives under the app's private files directory.
        return new File(context.getFilesDir(), "off_vids");
    }

    public File getExternalStorageDir() {
        // Lives at the root of shared external storage.
        return new File(Environment.getExternalStorageDirectory(), "mmgo_files");
    }


    private void printStats() {
    }

    public LocalRecordManager.RecState getItemState(String itemId) {
        // A null or empty id returns NotFound without asking the record manager.
        if (TextUtils.isEmpty(itemId)) {
            return LocalRecordManager.RecState.NotFound;
        }
        return localRecordManager.getItemState(itemId);
    }
}
