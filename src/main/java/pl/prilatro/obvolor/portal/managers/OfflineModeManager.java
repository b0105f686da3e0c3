/*
 * Keeps the offline library of downloaded movies and series episodes, persisting it as one JSON
 * document and tying each entry to a LocalMediaManager record through its lrm id. Public download,
 * resume, pause, remove and licence calls first mark products and episodes as pending. @Background
 * methods then fetch details and player configuration from the API, and @UiThread methods create
 * records, persist, clear the pending marks and post EventBus events. LocalMediaManager listener
 * callbacks refresh items, start the oldest unpaused queued or partial download, and drive
 * progress notifications. Licence renewal walks a queue of completed items, with handler delays
 * between requests, and re-arms a broadcast alarm for 24 hours later.
 */
package pl.prilatro.obvolor.portal.managers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.AtomicFile;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeBackground;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pl.obvolor.player.tracker.Tracker;
import pl.obvolor.recorder.LocalRecordManager;
import pl.obvolor.recorder.LrmError;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity_;
import pl.prilatro.obvolor.portal.models.Episode;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.Season;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.LicRestoreReceiver_;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

/**
 * One shared instance, held by the AndroidAnnotations singleton scope. `content` stays null until
 * restore() has read the stored JSON, which setup() or the manager-ready callback triggers. Until
 * then getItems() returns an empty list and isLoading() reports true, so readers must cope with an
 * empty library during startup.
 */
@EBean(scope = EBean.Scope.Singleton)
public class OfflineModeManager {
    /**
     * Sentinel episode id meaning every episode of a series. It travels through downloadEpisode,
     * pendingEpisodes and onDetails, and verify() drops any persisted episode entry stored under
     * this key.
     */
    private static final int ALL_EPISODES = -1;

    /**
     * Root context injected by AndroidAnnotations. It supplies the files directory and is the
     * source for every intent, PendingIntent and activity start made here.
     */
    @RootContext
    protected Context context;

    @SystemService
    protected NotificationManager notificationManager;

    /**
     * Owns the actual media records, their states, progress and licences. This class only stores
     * the lrm ids that point into it and reacts to its listener callbacks.
     */
    @Bean
    protected LocalMediaManager localMediaManager;

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected RestClient client;

    @Bean
    protected EventBus bus;

    @Bean
    protected Strings strings;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected VideoSessionKeeper videoSessionKeeper;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected MmLoginManager loginManager;

    @SystemService
    protected AlarmManager alarmManager;

    /**
     * FIFO queue of licence restore jobs. restoreAllLicences() fills it, and restoreNextLicense()
     * takes one job at a time from the head. While it is non-empty, the per-item failure paths
     * skip the error dialog so a mass restore runs quietly.
     */
    final LinkedList<VodRestoreRequest> restoreRequests = Lists.newLinkedList();

    /**
     * Directory for downloaded cover images, created in setup(); file names come from
     * getCoverFile().
     */
    private File photoStorage;

    /**
     * Atomic store of the serialized Content. restore() reads it whole and persist() replaces it
     * whole.
     */
    private AtomicFile serializedData;

    /**
     * A no-argument Handler binds to the looper of the thread that builds this bean. It runs
     * posted notification updates and the one-second progress refresh loop.
     */
    final Handler notificationHandler = new Handler();

    /**
     * Active notifications keyed by getNotificationKey(lrmId), one entry per record being shown.
     * notifyFinished() removes an entry so that a later download of the same record starts fresh.
     */
    final Map<String, NotificationData> notifications = Maps.newHashMap();

    /**
     * Index from product id to wrapper, covering both movies and series. index() rebuilds it,
     * add() updates it and removeItemInternalByPosition() removes from it. getLrmIdByProductId()
     * and getItemStatus() depend on it being current.
     */
    final Map<Integer, ItemWrapper> mapByProductId = Maps.newHashMap();

    /**
     * Index from a movie's lrm id to its wrapper. Series wrappers carry a null lrm id, so they
     * land under the null key and episode lrm ids are never found here. Episode callers therefore
     * fall back to content.getSerialIdByLrm().
     */
    final Map<String, ItemWrapper> mapByLrmId = Maps.newHashMap();

    /**
     * Persisted root object; null until restore() runs, and every read guards on that through
     * getItems() or isLoading().
     */
    private Content content;

    /**
     * Product ids with a download or licence operation in flight. Entry points check isPending()
     * to refuse duplicates, and each success or error path removes the id again and posts
     * ItemStateChanged.
     */
    private Set<Integer> pendingOperations = Sets.newHashSet();

    /**
     * Episode ids with an operation in flight; the set can hold ALL_EPISODES while a whole-series
     * request is resolving.
     */
    private Set<Integer> pendingEpisodes = Sets.newHashSet();

    /**
     * The storage figures below hold KB values from the last evaluation and stay -1 until the
     * first onStorageSizeEvaluated().
     */
    private long totalSizeTaken = -1;

    private long internalMemoryAvailable = -1;

    private long externalMemoryAvailable = -1;

    /**
     * Set while a storage evaluation runs, so updateStorageSizeTaken() starts at most one at a
     * time; onStorageSizeEvaluated() clears it.
     */
    private boolean storageSizeOp;

    /**
     * Start time used to report how long the storage evaluation took, in OnStorageSpaceChanged.
     */
    private long storageSizeOpStartTime;

    /**
     * Placeholder lrm id stored for entries that are queued but have no LocalMediaManager record
     * yet. mapState() and getItemStateByLrmId() report it as Queued, and the resume paths turn it
     * into a real download.
     */
    private static final String NO_ID = "no_id";

    /**
     * Charset used in restore() to decode the bytes read from the AtomicFile.
     */
    private static final String JSON_CHARSET = "UTF-8";

    /**
     * Counter incremented for each finished-download PendingIntent. PendingIntents that share a
     * request code and an equal intent are the same object, so FLAG_UPDATE_CURRENT would otherwise
     * overwrite the play extras of an earlier notification.
     */
    private static int requestCode;

    /**
     * Renews the licence of a stored movie. The product must already be in mapByProductId, because
     * its lrm id is read from there before the background call starts.
     */
    public void restoreVodLicense(final int productId) {
        if (isPending(productId)) {
            toastUtils.dev("already processing item " + productId);
            return;
        }

        // The pending mark is set before the asynchronous work. Each outcome (not paid, not
        // offline, API error, DRM success or DRM error) removes it again.
        pendingOperations.add(productId);
        notifyItemChanged(productId);

        restoreVodLicenseInt(productId, getLrmIdByProductId(productId));
    }

    /**
     * The duplicate guard looks only at the episode, so several episodes of one series can be
     * restored concurrently, all sharing the product's pending mark.
     */
    public void restoreEpisodeLicense(final int productId, final int episodeId) {
        if (isEpisodePending(episodeId)) {
            toastUtils.dev("already processing item " + productId + " / " + episodeId);
            return;
        }

        pendingOperations.add(productId);
        notifyItemChanged(productId);
        pendingEpisodes.add(episodeId);
        notifyEpisodeChanged(episodeId);

        // getEpisodeLrmId returns null when the series or the episode is not stored; the null is
        // passed on as is.
        restoreEpisodeLicenseInt(productId, episodeId, content.getEpisodeLrmId(productId, episodeId));
    }

    @Background
    protected void restoreEpisodeLicenseInt(final int productId, final int episodeId, final String lrmId) {
        try {
            final ProductDetails productDetails = client.getApi().getSeriesDetails(productId);

            // The paid check comes first, so a product that is both unpaid and unavailable offline
            // is reported as unpaid.
            if (!productDetails.isPaid()) {
                onSerialNotPaid(productId, episodeId);
                return;
            }

            if (!productDetails.isOfflineAvailable()) {
                onSerialNoOfflineAvailable(productId, episodeId);
                return;
            }

            final PlayerConfiguration playerConfiguration = client.getApi()
                    .getPlayerConfiguration(episodeId, "MOVIE");

            // The licence period requested is LocalMediaManager.TEST_PERIOD, the same constant
            // used when records are first added.
            requestNewLicense(productId, episodeId, lrmId, playerConfiguration, LocalMediaManager.TEST_PERIOD);

        } catch (ApiException e) {
            e.printStackTrace();
            onRestoreEpisodeLicenseError(productId, episodeId, lrmId, e);
        }
    }

    @UiThread
    protected void onSerialNoOfflineAvailable(int productId, int episodeId) {
        pendingOperations.remove(productId);
        notifyItemChanged(productId);
        pendingEpisodes.remove(episodeId);
        notifyEpisodeChanged(episodeId);

        // An empty queue means the restore came from a single user action, so the user sees the
        // error; inside a queued run the failure is only dropped from the queue.
        if (restoreRequests.isEmpty()) {
            errorManager.onError(this, ApiException.fake(ApiException.Type.Server, "403"),
                    strings.get(R.string.product_not_offline_available), null);
        }

        removeMassRestoreRequest(productId, episodeId);
    }

    @UiThread
    protected void onSerialNotPaid(int productId, int episodeId) {
        pendingOperations.remove(productId);
        notifyItemChanged(productId);
        pendingEpisodes.remove(episodeId);
        notifyEpisodeChanged(episodeId);

        if (restoreRequests.isEmpty()) {
            errorManager.onError(this, ApiException.fake(ApiException.Type.Server, "403"),
                    strings.get(R.string.product_not_paid), null);
        }

        removeMassRestoreRequest(productId, episodeId);
    }

    @Background
    protected void restoreVodLicenseInt(final int productId, final String lrmId) {
        try {
            final ProductDetails productDetails = client.getApi().getProductVod(productId);

            if (!productDetails.isPaid()) {
                onVodNotPaid(productId);
                return;
            }

            if (!productDetails.isOfflineAvailable()) {
                onVodOfflineNotAvailable(productId);
                return;
            }

            final PlayerConfiguration playerConfiguration = client.getApi()
                    .getPlayerConfiguration(productId, "MOVIE");

            // A null episode id tells requestNewLicense and removeMassRestoreRequest that this is
            // a movie request.
            requestNewLicense(productId, null, lrmId, playerConfiguration, LocalMediaManager.TEST_PERIOD);

        } catch (ApiException e) {
            e.printStackTrace();
            onRestoreVodLicenseError(productId, lrmId, e);
        }
    }

    @UiThread
    protected void onVodOfflineNotAvailable(int productId) {
        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        if (restoreRequests.isEmpty()) {
            errorManager.onError(this, ApiException.fake(ApiException.Type.Server, "403"),
                    strings.get(R.string.product_not_offline_available), null);
        }

        removeMassRestoreRequest(productId, null);
    }

    @UiThread
    protected void onVodNotPaid(int productId) {
        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        if (restoreRequests.isEmpty()) {
            errorManager.onError(this, ApiException.fake(ApiException.Type.Server, "403"),
                    strings.get(R.string.product_not_paid), null);
        }

        removeMassRestoreRequest(productId, null);
    }

    @UiThread
    protected void onRestoreVodLicenseError(final int productId, String lrmId, ApiException e) {
        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        log("restore vod license error " + e.getCode() + ", loggedIn " + loginManager.isLoggedIn());

        if (restoreRequests.isEmpty()) {
            errorManager.onError(this, e, strings.get(R.string.cant_restore_licence), new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    restoreVodLicense(productId);
                }
            });
        }

        removeMassRestoreRequest(productId, null);
    }

    @UiThread
    protected void onRestoreEpisodeLicenseError(final int productId, final int episodeId, String lrmId, ApiException e) {
        pendingEpisodes.remove(episodeId);
        notifyEpisodeChanged(episodeId);
        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        log("restore vod license error " + e.getCode() + ", loggedIn " + loginManager.isLoggedIn());

        if (restoreRequests.isEmpty()) {
            errorManager.onError(this, e, strings.get(R.string.cant_restore_licence), new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    restoreEpisodeLicense(productId, episodeId);
                }
            });
        }

        removeMassRestoreRequest(productId, episodeId);
    }

    @UiThread
    protected void requestNewLicense(final int productId, final Integer episodeId, final String lrmId, final PlayerConfiguration playerConfiguration, Long period) {
        localMediaManager.restoreLicense(productId, lrmId, playerConfiguration, episodeId, episodeId != null,
                period, new LocalMediaManager.DrmRestoreListener() {
                    @Override
                    public void onSuccess() {
                        log("drm restore success!");
                        closeVideoSession(playerConfiguration.getVideoSessionId());

                        pendingOperations.remove(productId);
                        notifyItemChanged(productId);
                        if (episodeId != null) {
                            pendingEpisodes.remove(episodeId);
                            notifyEpisodeChanged(episodeId);
                            // The renewed configuration can change the hardware-decoding flag, so
                            // it is copied onto the stored episode or movie. getEpisodeById and
                            // getItemById use Iterables.find, which throws NoSuchElementException
                            // if the entry was removed meanwhile.
                            content.getEpisodeById(productId, episodeId)
                                    .setHardwareDecoding(playerConfiguration.isHardwareDecoding());
                        } else {
                            getItemById(productId).setHardwareDecoding(playerConfiguration.isHardwareDecoding());
                        }

                        // Persists the updated hardware-decoding flag.
                        persist();

                        removeMassRestoreRequest(productId, episodeId);
                    }

                    @Override
                    public void onError(LrmError e) {
                        log("drm restore error: " + e);
                        closeVideoSession(playerConfiguration.getVideoSessionId());

                        if (restoreRequests.isEmpty()) {
                            // Inside the anonymous listener, `this` is the DrmRestoreListener
                            // instance, not the manager, so that object is what ErrorManager
                            // receives as the source.
                            errorManager.onError(this, ApiException.fake(ApiException.Type.Unknown, ""),
                                    strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
                                @Override
                                public void retry() {
                                    // The retry picks the movie or episode path from whether an
                                    // episode id was supplied.
                                    if (episodeId == null) {
                                        restoreVodLicense(productId);
                                    } else {
                                        restoreEpisodeLicense(productId, episodeId);
                                    }
                                }
                            });
                        }

                        pendingOperations.remove(productId);
                        notifyItemChanged(productId);
                        if (episodeId != null) {
                            pendingEpisodes.remove(episodeId);
                            notifyEpisodeChanged(episodeId);
                        }
                        removeMassRestoreRequest(productId, episodeId);
                    }
                }
        );
    }

    /**
     * Drops every queued request matching the finished one and schedules the next request after 2
     * seconds. Episode requests match only when an episode id is given, and movie requests only
     * when it is null. For example, a call with (7, 12) removes EpisodeRestoreRequest(7, 12) but
     * keeps VodRestoreRequest(7). With an empty queue, it only re-arms the daily alarm.
     */
    private void removeMassRestoreRequest(int productId, Integer episodeId) {
        if (restoreRequests.isEmpty()) {
            log("restore: nothing to remove");
            scheduleNextLicRestore();
            return;
        }

        Iterator<VodRestoreRequest> itr = restoreRequests.iterator();
        while (itr.hasNext()) {
            VodRestoreRequest req = itr.next();

            if (req instanceof EpisodeRestoreRequest) {
                EpisodeRestoreRequest e = (EpisodeRestoreRequest) req;
                if (episodeId != null) {
                    // episodeId is an Integer and getEpisodeId() returns an int, so == unboxes and
                    // compares by value rather than by reference.
                    if (productId == e.getProductId() && episodeId == e.getEpisodeId()) {
                        itr.remove();
                    }
                }
            } else {
                if (episodeId == null) {
                    if (productId == req.getProductId()) {
                        itr.remove();
                    }
                }
            }
        }

        // A new Handler binds to the calling thread's looper. The 2000 ms gap spaces out
        // consecutive restores, and restoreNextLicense() handles an empty queue by scheduling the
        // alarm.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreNextLicense();
            }
        }, 2000);
    }

    /**
     * Delegates to VideoSessionKeeper, which closes the session in the background.
     */
    private void closeVideoSession(String videoSessionId) {
        videoSessionKeeper.closeInBkg(videoSessionId);
    }

    /**
     * Linear search over the item list; Guava's Iterables.find throws NoSuchElementException when
     * no wrapper has this product id.
     */
    private ItemWrapper getItemById(final int productId) {
        return Iterables.find(getItems(), new Predicate<ItemWrapper>() {
            @Override
            public boolean apply(@Nullable ItemWrapper itemWrapper) {
                return productId == itemWrapper.getProductId();
            }
        });
    }

    /**
     * Position indexes the item list directly; the licence end comes from LocalMediaManager for
     * that movie's lrm id.
     */
    public Long getLicenseEndByIndex(int position) {
        return localMediaManager.getLicenseEnd(getItems().get(position).getLrmId());
    }

    public boolean isEpisodePending(int episodeId) {
        return pendingEpisodes.contains(episodeId);
    }

    /**
     * The episode must be stored, since getEpisodeById throws NoSuchElementException otherwise.
     */
    public Long getEpisodeLicense(int productId, int episodeId) {
        return localMediaManager.getLicenseEnd(
                content.getEpisodeById(productId, episodeId).getLrmId());
    }

    /**
     * Returns 0 for episodes that are not stored or are still queued under NO_ID, since neither
     * has a record whose duration can be read.
     */
    public int getEpisodeDuration(int productId, int episodeId) {
        String lrmId = getLrmId(productId, episodeId);
        if (lrmId != null && !NO_ID.equals(lrmId)) {
            return localMediaManager.getItemDuration(lrmId);
        } else {
            return 0;
        }
    }

    /**
     * Routes through the ALL_EPISODES sentinel, which startEpisodeDownload and onDetails expand
     * into every episode of the series.
     */
    public void downloadAllEpisodes(int productId) {
        downloadEpisode(productId, ALL_EPISODES);
    }

    /**
     * Rebuilds the licence restore queue from every Complete movie and every Complete episode,
     * then starts it after 5 seconds. After a logout it only re-arms the alarm. Otherwise it makes
     * sure the user is logged in before any API call.
     */
    public void restoreAllLicences() {
        if (loginManager.wasLoggedOut()) {
            scheduleNextLicRestore();
            return;
        }

        loginManager.ensureLoggedIn();

        // Logs a run that is still queued and arms the alarm, then falls through; the queue is
        // cleared and rebuilt below.
        if (!restoreRequests.isEmpty()) {
            log("restore: already running " + restoreRequests.size());
            scheduleNextLicRestore();
        }

        restoreRequests.clear();

        for (final ItemWrapper item : getItems()) {
            // Any item that is not a VOD is treated as a series here. A product with no stored
            // episode map yields an empty list and adds nothing.
            if (item.getProductDetails().isVod()) {
                final ItemState state = getItemState(item.getProductId(), null);

                log("restore: vod state " + state);

                // Only fully downloaded records are renewed; Queued, Partial, Recording and
                // Removing entries are left out.
                if (state == ItemState.Complete) {
                    restoreRequests.add(new VodRestoreRequest(item.getProductId()));
                    log("restore: vod request added ");
                }
            } else {
                List<Pair<Integer, EpisodeWrapper>> episodes = content.getEpisodes(item.getProductId());


                for (Pair<Integer, EpisodeWrapper> episode : episodes) {
                    final ItemState state = getItemState(item.getProductId(), episode.first);
                    log("restore:   episode " + episode.first + " " + state);

                    if (state == ItemState.Complete) {
                        restoreRequests.add(
                                new EpisodeRestoreRequest(item.getProductId(), episode.first));
                        log("restore: vod request added ");
                    }
                }
            }
        }

        // 5000 ms before the first request; each later request is chained through
        // removeMassRestoreRequest.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreNextLicense();
            }
        }, 5000);
    }

    /**
     * Arms a one-shot RTC alarm 24 × 60 = 1440 minutes ahead that broadcasts to
     * LicRestoreReceiver_. The fixed request code plus FLAG_UPDATE_CURRENT yields the same
     * PendingIntent each time, and AlarmManager.set replaces an alarm with an equal PendingIntent.
     * Repeated calls therefore move a single alarm rather than adding new ones.
     */
    private void scheduleNextLicRestore() {
        Intent intent = new Intent(context, LicRestoreReceiver_.class);
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                567,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        long minutes = 24 * 60;

        log("restore: schedule next in " + minutes + " min");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, (int) minutes);

        // RTC does not wake the device; the broadcast is delivered the next time the device is
        // awake after that time.
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pending);
    }

    /**
     * Removes the head request before running it and dispatches on its type. The
     * EpisodeRestoreRequest check must come before the movie branch, since it is a subclass of
     * VodRestoreRequest.
     */
    private void restoreNextLicense() {
        if (restoreRequests.isEmpty()) {
            log("restore: no more tasks");
            scheduleNextLicRestore();
            return;
        }

        VodRestoreRequest next = restoreRequests.removeFirst();
        if (next instanceof EpisodeRestoreRequest) {
            EpisodeRestoreRequest req = (EpisodeRestoreRequest) next;
            restoreEpisodeLicense(req.getProductId(), req.getEpisodeId());
        } else {
            restoreVodLicense(next.getProductId());
        }
    }

    /**
     * True until both LocalMediaManager reports ready and restore() has created `content`; the
     * status getters return PleaseWait meanwhile.
     */
    public boolean isLoading() {
        return !localMediaManager.isReady() || content == null;
    }

    /**
     * Runs once after injection. It registers the LocalMediaManager listener before loading, so no
     * state callback is missed. It then creates the cover directory and AtomicFile, which
     * restore() and persist() need. It loads immediately only when the manager is already ready;
     * otherwise the first ready callback loads it.
     */
    @AfterInject
    protected void setup() {
        // Turns off logging in the player Tracker.
        Tracker.setLogging(false);

        localMediaManager.setListener(new LocalMediaManager.Listener() {
            @Override
            public void onManagerStateChanged(boolean ready) {
                // Each transition to ready reloads `content` from disk and runs verify, index and
                // resume again.
                notifyChanged();
                if (ready) {
                    restore();
                }
            }

            @Override
            public void onItemStateChanged(final String lrmItemId, LocalRecordManager.RecState state) {
                // Movie records resolve through mapByLrmId. Episode records resolve through a scan
                // of the series maps, and ids matching neither are only logged.
                if (mapByLrmId.containsKey(lrmItemId)) {
                    notifyItemChanged(mapByLrmId.get(lrmItemId).getProductId());
                } else {
                    log("getSerialIdByLrm " + lrmItemId);
                    Integer serialId = content.getSerialIdByLrm(lrmItemId);
                    log("getSerialIdByLrm result " + serialId);
                    if (serialId == null) {
                        log("ERROR lrm notified about unknown item " + lrmItemId);
                    } else {
                        notifyItemChanged(serialId);
                    }
                }

                // Finishing one record is what starts the next queued or partial download, which
                // keeps downloads running one after another.
                if (state == LocalRecordManager.RecState.Complete) {
                    resumeIfNeeded();
                }

                // Posted to notificationHandler instead of run inline, so notification work
                // happens on that handler's looper.
                notificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification(lrmItemId);
                    }
                });
            }

            @Override
            public void onItemFatalError(final String lrmId) {
                notificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification(lrmId);
                    }
                });
            }

            @Override
            public void onItemRemoved(final String lrmId) {
                // A movie removal drops its wrapper and cover by list position. An episode removal
                // drops the episode, and also the series once it has no episodes left.
                if (mapByLrmId.containsKey(lrmId)) {
                    removeItemInternalByPosition(indexOf(mapByLrmId.get(lrmId).getProductId()));
                } else {
                    Integer serialId = content.getSerialIdByLrm(lrmId);
                    log("getSerialIdByLrm result " + serialId);
                    if (serialId == null) {
                        log("ERROR lrm notified about rem of unknown item " + lrmId);
                    } else {
                        removeEpisodeInternal(serialId, content.getEpisodeByLrmId(serialId, lrmId));
                    }
                }

                notificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification(lrmId);
                    }
                });
            }


        });

        // Cover images live in a private directory under the app files dir; it is created if
        // missing.
        photoStorage = new File(context.getFilesDir(), "offl_imgs");
        if (!photoStorage.exists()) {
            photoStorage.mkdirs();
        }

        // The AtomicFile handles the temporary copy used while writing, so a failed write leaves
        // the last good content.
        serializedData = new AtomicFile(new File(context.getFilesDir(), "offl_data2"));

        if (localMediaManager.isReady()) {
            restore();
        }
    }

    /**
     * Resolves an lrm id to either a movie or a series episode and builds the title; an episode's
     * title is "series title: episode title". It then shows a progress notification while
     * Recording and a finished notification on Complete. Any other state, including Queued from
     * NO_ID, cancels the notification. Ids that match nothing also cancel theirs.
     */
    private void updateNotification(String lrmId) {
        if (mapByLrmId.containsKey(lrmId)) {
            ItemWrapper itemWrapper = mapByLrmId.get(lrmId);
            ProductDetails productDetails = itemWrapper.getProductDetails();

            ItemState state = getItemStateByLrmId(lrmId);

            log("updateNotification: " + lrmId + " " + state);
            log("updateNotification: " + productDetails.getType() + " "
                    + productDetails.getTitle());
            String title =
                    productDetails.getTitle();
            int productId = productDetails.getId();
            switch (state) {
                case Recording:
                    notifyRecording(productId, null, title, lrmId);
                    break;
                case Complete:
                    notifyFinished(productId, null, title, lrmId);
                    break;
                default:
                    removeNotification(lrmId);
            }
        } else {

            // Not a movie: search the series maps, then find the episode in the series details to
            // build its title.
            Integer serialId = content.getSerialIdByLrm(lrmId);
            if (serialId == null) {
                log("updateNotification: ERROR lrm notified about unknown item " + lrmId);

                removeNotification(lrmId);
            } else {
                ProductDetails serialDetails = getDetailsById(serialId);
                // The Integer result is unboxed into an int, so the episode must be found for this
                // lrm id.
                int episodeId = content.getEpisodeByLrmId(serialDetails.getId(), lrmId);

                ItemState state = getItemStateByLrmId(lrmId);

                final Episode episode = serialDetails.getEpisodeById(episodeId);

                log("updateNotification: " + serialDetails.getType() + " "
                        + serialDetails.getTitle());
                log("updateNotification: episode " + episodeId + " " + state + " "
                        + episode.getTitle());
                String title =
                        serialDetails.getTitle() + ": " + episode.getTitle();
                int productId = serialDetails.getId();
                switch (state) {
                    case Recording:
                        notifyRecording(productId, episodeId, title, lrmId);
                        break;
                    case Complete:
                        notifyFinished(productId, episodeId, title, lrmId);
                        break;
                    default:
                        removeNotification(lrmId);
                }
            }

        }


    }

    /**
     * Cancels the system notification by its stored id and forgets the entry; nothing happens if
     * no entry exists.
     */
    private void removeNotification(String lrmId) {
        log("notify remove");

        String key = getNotificationKey(lrmId);

        if (notifications.containsKey(key)) {
            notificationManager.cancel(notifications.get(key).notificationId);
            notifications.remove(key);
        }
    }


    /**
     * Turns the notification into a finished one that plays the record when tapped. Rating and
     * hardware decoding come from the movie wrapper or the stored episode, so playback uses the
     * stored configuration.
     */
    private void notifyFinished(int productId, Integer episodeId, String title, String lrmId) {
        log("updateNotify finished");

        final NotificationData notificationData
                = getNotificationData(productId, episodeId, title, lrmId);
        notificationData.builder.setContentTitle("Pobrano: " + title);

        // The repeating updater is stopped before this entry leaves the map; showNotification()
        // restarts it for any entries still downloading.
        stopUpdatingNotifications();


        // remove for next recording
        notifications.remove(getNotificationKey(lrmId));

        Integer rating;
        Boolean hardwareDecoding;

        if (episodeId == null) {
            rating = getItemById(productId).getRating();
            hardwareDecoding = getItemById(productId).getHardwareDecoding();
        } else {
            rating = content.getEpisodeRating(productId, episodeId);
            hardwareDecoding = content.getEpisodeHardwareDecoding(productId, episodeId);
        }

        Intent intent = play(lrmId, title, rating, productId, episodeId, hardwareDecoding);

        // Each finished notification gets a new request code, so each keeps its own play extras.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                ++requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationData.builder.setContentIntent(pending);
        // setProgress(0, 0, false) hides the progress bar. Auto-cancel with ongoing off lets the
        // user dismiss it or have it cleared on tap.
        notificationData.builder.setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.play_normal_36)
                .setContentText("").setProgress(0, 0, false);

        // showNotification first runs the progress pass for the remaining entries, then posts this
        // one; since it is out of the map, the pass leaves it alone.
        showNotification(notificationData);
    }

    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending update.
     */
    final Runnable notificationUpdater = new Runnable() {
        @Override
        public void run() {
            updateNotificationProgress();
        }
    };

    /**
     * Cancels any pending run before doing its own, so at most one refresh loop exists. It returns
     * without re-posting once the map is empty, which ends the loop. Otherwise it refreshes each
     * notification's progress and re-posts itself 1000 ms later.
     */
    private void updateNotificationProgress() {
        stopUpdatingNotifications();

        if (notifications.isEmpty()) {
            return;
        }

        for (NotificationData data : notifications.values()) {
            data.updateProgress();
            notificationManager.notify(data.getNotificationId(), data.builder.build());
        }

        notificationHandler.postDelayed(notificationUpdater, 1000);
    }

    private void stopUpdatingNotifications() {
        notificationHandler.removeCallbacks(notificationUpdater);
    }

    /**
     * Shows an ongoing, non-dismissable notification whose tap opens MainActivity_ with the show
     * action and the product and episode ids. The progress text comes later from the refresh loop
     * started in showNotification().
     */
    private void notifyRecording(int productId, Integer episodeId, String title, String lrmId) {
        log("notify recording");
        NotificationData notificationData = getNotificationData(productId, episodeId, title, lrmId);

        notificationData.setTitle("Pobieranie: " + title);

        notificationData.builder.setAutoCancel(false)
                .setOngoing(true);

        Intent intent = MainActivity_.intent(context)
                .extra("offline_product_id", productId)
                .extra("offline_episode_id", episodeId)
                .action("offline_action_show")
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .get();

        PendingIntent pending = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationData.builder.setContentIntent(pending);

        showNotification(notificationData);
    }

    /**
     * Returns the existing entry for this lrm id, or creates one whose notification id is
     * lrmId.hashCode(). Because of that, the same lrm id always updates the same system
     * notification. A new entry gets a builder with the download icon and the given title, and is
     * stored before it is returned.
     */
    private NotificationData getNotificationData(int productId, Integer episodeId, String title, String lrmId) {
        String key = getNotificationKey(lrmId);

        if (notifications.containsKey(key)) {
            return notifications.get(key);

        }

        NotificationData notificationData = new NotificationData();
        notificationData.setProductId(productId);
        notificationData.setEpisodeId(episodeId);
        notificationData.setNotificationId(lrmId.hashCode());
        notificationData.setTitle(title);

        if (notificationData.builder == null) {
            notificationData.setBuilder(new NotificationCompat.Builder(context));
            notificationData.builder.setContentTitle(notificationData.getTitle())
                    .setSmallIcon(R.drawable.ic_download_normal_36);
        }

        notifications.put(key, notificationData);

        return notificationData;
    }

    /**
     * Restarts the progress loop first, then posts this notification's current builder state.
     */
    private void showNotification(NotificationData notificationData) {
        updateNotificationProgress();
        notificationManager.notify(notificationData.getNotificationId(), notificationData.builder.build());
    }

    /**
     * String concatenation turns a null lrm id into the key "null" rather than failing.
     */
    private String getNotificationKey(String lrmId) {
        return "" + lrmId;
    }

    /**
     * Removes a stored episode, then re-runs verify, which drops the series once it has no
     * episodes left. The grid index is taken before removal because afterwards the series may be
     * gone. For example, a series at index 3 losing its last episode ends at indexOf -1 and is
     * reported as ItemRemoved at position 3.
     */
    private void removeEpisodeInternal(int productId, int episodeId) {
        int gridIndex = indexOf(productId);
        content.removeEpisode(productId, episodeId);
        verify();
        persist();

        // episode tv series removal
        if (indexOf(productId) < 0) {

            notifyItemRemoved(gridIndex, productId);
        } else {
            notifyItemChanged(productId);
        }
    }

    /**
     * Deletes the cover file, removes the wrapper from both indexes and from the item list, then
     * posts ItemRemoved with the position the item had. The lrm id and product id are read before
     * the list removal, since the position is no longer valid after it.
     */
    protected void removeItemInternalByPosition(int position) {
        int productId = getItems().get(position).getProductId();
        final String cover = getItems().get(position).getProductDetails().getCover();
        boolean deleted = getCoverFileByPosition(position).delete();
        log("cover deleted: " + deleted);
        mapByProductId.remove(productId);
        mapByLrmId.remove(getItems().get(position).getLrmId());
        getItems().remove(position);

        notifyItemRemoved(position, productId);
    }

    /**
     * Posts the positional removal event followed by the product-level change event.
     */
    private void notifyItemRemoved(int position, int productId) {
        bus.post(new ItemRemoved(productId, position));
        notifyProductChanged(productId);
    }

    /**
     * Loads `content` from the AtomicFile. A missing or unreadable file is ignored, and malformed
     * JSON is reported to Crashlytics. In both cases `content` keeps its previous value and
     * becomes a new empty Content only if still null. It then prunes entries whose records are
     * gone, rebuilds the indexes, broadcasts Changed and resumes a download. Finally it schedules
     * a full licence restore.
     */
    private void restore() {
        log("restore ");
        try {
            byte[] data = serializedData.readFully();
            String json = new String(data, JSON_CHARSET);
            content = new Gson().fromJson(json, Content.class);
        } catch (IOException e) {
            // silent
        } catch (JsonSyntaxException e) {
            Crashlytics.logException(e);
        }

        if (content == null) {
            content = new Content();
        }
        log("restored " + getItems().size());

        verify();
        log("verified getItems() " + getItems().size());

        index();

        notifyChanged();

        resumeIfNeeded();

        // 60 × 1000 = 60000 ms, so licence renewal starts one minute after loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreAllLicences();
            }
        }, 60 * 1000);
    }

    /**
     * When nothing is downloading, it collects every unpaused Partial or Queued movie and episode,
     * sorts them by creation time and resumes only the oldest. For example, a queued episode
     * created at time 100 and a partial movie created at time 50 resumes the movie. A partial
     * movie resumes its record, a queued movie goes back through downloadMovie, and an episode
     * goes through resume().
     */
    private void resumeIfNeeded() {
        if (localMediaManager.isDownloadingAnything()) {
            log("resumeIfNeeded: already downloading, not resuming");
            return;
        }

        List<ComparableItmWrapper> sourceList = Lists.newArrayList();


        log("resumeIfNeeded: scanning " + content.getItems().size());
        for (ItemWrapper wrapper : content.getItems()) {
            final ProductDetails productDetails = wrapper.getProductDetails();

            // Series episodes are enumerated through getAvailableSeasons, which lists only
            // episodes with a non-empty lrm id in `content`.
            if (productDetails.isSerial()) {
                log("resumeIfNeeded: scanning serial " + productDetails.getId());

                for (Season season : getAvailableSeasons(productDetails.getId())) {

                    for (Episode episode : getEpisodesBySeasonId(productDetails.getId(),
                            season.getId())) {


                        EpisodeWrapper episodeWrapper = content.getEpisodeById(productDetails.getId(), episode.getId());

                        final ItemState state = getItemState(productDetails.getId(), episode.getId());
                        log("resumeIfNeeded:   episode " + episode.getId() + " " + episodeWrapper);

                        // Paused entries are never picked up automatically; only an explicit
                        // resume clears the flag.
                        if (episodeWrapper.isPaused()) {
                            continue;
                        }

                        if (ItemState.Partial == state) {
                            log("resumeIfNeeded:   resume partial episode " + episode.getId() + " " + episodeWrapper);
                            // findWrapper re-scans `content` and returns the same EpisodeWrapper,
                            // which supplies the creation time used for sorting.
                            sourceList.add(new ComparableItmWrapper(findWrapper(
                                    productDetails.getId(),
                                    episode.getId()),
                                    productDetails.getId(),
                                    episode.getId()));
                        } else if (ItemState.Queued == state) {
                            log("resumeIfNeeded:   resume queued episode " + episode.getId() + " " + episodeWrapper);
                            sourceList.add(new ComparableItmWrapper(findWrapper(
                                    productDetails.getId(),
                                    episode.getId()),
                                    productDetails.getId(),
                                    episode.getId()));

                        }
                    }
                }
            } else if (productDetails.isVod()) {
                ItemState state = getItemStateByLrmId(wrapper.getLrmId());

                log("resumeIfNeeded:   movie " + productDetails.getId() + " " + state
                        + " "
                        + wrapper
                        .getLrmId());

                if (wrapper.isPaused()) {
                    continue;
                }

                if (ItemState.Partial == state) {
                    log("resumeIfNeeded:   resume partial movie " + productDetails.getId() + " " + wrapper.getLrmId());
                    sourceList.add(new ComparableItmWrapper(wrapper, productDetails.getId(), null));
                } else if (ItemState.Queued == state) {
                    log("resumeIfNeeded:   resume queued movie " + productDetails.getId() + " " + wrapper.getLrmId());
                    sourceList.add(new ComparableItmWrapper(wrapper, productDetails.getId(), null));
                }
            }
        }

        // Date.compareTo sorts ascending, so index 0 is the entry created first.
        Collections.sort(sourceList, new Comparator<ComparableItmWrapper>() {
            @Override
            public int compare(ComparableItmWrapper left, ComparableItmWrapper right) {
                return left.getCreatedAt().getCreatedAt().compareTo(right.getCreatedAt().getCreatedAt());
            }
        });

        for (ComparableItmWrapper item : sourceList) {
            log("ITEM sort " + item.getCreatedAt().getCreatedAt());
        }

        if (sourceList.isEmpty()) {
            return;
        }

        ComparableItmWrapper oldest = sourceList.get(0);

        CreatedAt oldestEntry = oldest.getCreatedAt();
        ItemWrapper wrapper;
        EpisodeWrapper episodeWrapper;
        // Movie and episode wrappers both implement CreatedAt, so the concrete type decides which
        // resume path runs.
        if (oldestEntry instanceof ItemWrapper) {
            wrapper = (ItemWrapper) oldestEntry;
            ItemState state = getItemStateByLrmId(wrapper.getLrmId());

            if (wrapper.isPaused()) {
                return;
            }

            if (ItemState.Partial == state) {
                log("resumeIfNeeded:   resume partial movie " + wrapper.productDetails.getId() + " " + wrapper.getLrmId());
                resumeByLrmId(wrapper.getLrmId());
            } else if (ItemState.Queued == state) {
                log("resumeIfNeeded:   resume queued movie " + wrapper.productDetails.getId() + " " + wrapper.getLrmId());
                // A queued movie has no record yet, so it runs the full details-and-add path;
                // addOfflineItem then replaces the wrapper with a real lrm id.
                downloadMovie(wrapper.productDetails.getId());
            }
        } else if (oldestEntry instanceof EpisodeWrapper) {
            episodeWrapper = (EpisodeWrapper) oldestEntry;
            final ItemState state = getItemState(oldest.getProductId(), oldest.getEpisodeId());
            log("resumeIfNeeded:   episode " + oldest.getProductId() + " " + episodeWrapper);

            if (episodeWrapper.isPaused()) {
                return;
            }

            if (ItemState.Partial == state) {
                log("resumeIfNeeded:   resume partial episode " + oldest.getEpisodeId() + " " + episodeWrapper);
                // resume() handles both a real record and a NO_ID placeholder, so Partial and
                // Queued episodes take the same call.
                resume(oldest.getProductId(), oldest.getEpisodeId());
            } else if (ItemState.Queued == state) {
                log("resumeIfNeeded:   resume queued episode " + oldest.getEpisodeId() + " " + episodeWrapper);
                resume(oldest.getProductId(), oldest.getEpisodeId());
            }
        }

    }

    /**
     * Finds the wrapper for a movie (matched by product id) or an episode (matched by product and
     * episode id) using the same enumeration as resumeIfNeeded. It throws RuntimeException when
     * nothing matches.
     */
    private CreatedAt findWrapper(int productId, int episodeId) {

        for (ItemWrapper wrapper : content.getItems()) {
            final ProductDetails productDetails = wrapper.getProductDetails();

            if (productDetails.isSerial()) {

                log("resumeIfNeeded: scanning serial " + productDetails.getId());

                for (Season season :
                        getAvailableSeasons(productDetails.getId())) {

                    for (Episode episode :
                            getEpisodesBySeasonId(productDetails.getId(),
                                    season.getId())) {

                        EpisodeWrapper episodeWrapper =
                                content.getEpisodeById(productDetails.getId(), episode.getId());

                        if ((productId == productDetails.getId()) && (episodeId == episode.getId())) {
                            return episodeWrapper;
                        }
                    }
                }
            } else if (productDetails.isVod()) {
                if (productId == productDetails.getId()) {
                    return wrapper;
                }
            }
        }

        throw new RuntimeException("ItemWrapper not found " + productId + " " + episodeId);
    }

    /**
     * Prunes `content` against LocalMediaManager. A movie stays if its lrm id is NO_ID or its
     * record is not NotFound; a null lrm id is dropped. Each series episode is kept under the same
     * rule and only if its key is not ALL_EPISODES. The series itself is dropped when no episodes
     * remain. Items that are neither VOD nor series are dropped. The indexes are not touched, so
     * index() must follow.
     */
    private void verify() {
        Iterator<ItemWrapper> itr = getItems().iterator();
        while (itr.hasNext()) {
            ItemWrapper item = itr.next();
            if (item.getProductDetails().isVod()) {
                if (item.getLrmId() != null && (
                        NO_ID.equals(item.getLrmId()) ||
                        localMediaManager.getItemState(item.getLrmId()) !=
                                LocalRecordManager.RecState.NotFound)) {
                    continue;
                } else {
                    // Removing through the iterator edits the content item list in place without a
                    // concurrent-modification error.
                    itr.remove();
                }
            } else {
                if (item.getProductDetails().isSerial()) {
                    List<Pair<Integer, EpisodeWrapper>> episodes = content.getEpisodes(item.getProductId());

                    if (episodes.isEmpty()) {
                        itr.remove();
                    } else {
                        for (Pair<Integer, EpisodeWrapper> episode : episodes) {
                            log("verifier: serial " + item.getProductId()
                                    + " episode "
                                    + episode
                                    .first);

                            if (episode.second.getLrmId() != null
                                    && (episode.second.getLrmId().equals(NO_ID)
                                    || localMediaManager.getItemState(episode.second.getLrmId()) !=
                                    LocalRecordManager.RecState.NotFound)
                                    && episode.first != ALL_EPISODES) {
                                continue;
                            } else {
                                // getEpisodes() returns a new list, so removing from the
                                // underlying series map while looping over that list is allowed.
                                content.removeEpisode(item.getProductId(), episode.first);
                            }

                        }

                        if (content.getEpisodes(item.getProductId()).isEmpty()) {
                            log("verifier: no episodes, remove serial " + item.getProductId());
                            itr.remove();
                        } else {
                            log("verifier: HAS episodes, keep serial " + item.getProductId());
                        }
                    }
                } else {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Rebuilds both indexes from the item list; series wrappers go under the null lrm id key, and
     * later items overwrite earlier ones with the same key.
     */
    private void index() {
        mapByProductId.clear();
        mapByLrmId.clear();
        for (ItemWrapper item : getItems()) {
            mapByProductId.put(item.getProductId(), item);
            mapByLrmId.put(item.getLrmId(), item);
        }

        log("indexed " + mapByProductId.size());
    }

    public boolean isPending(int productId) {
        return pendingOperations.contains(productId);
    }

    /**
     * The position is -1 while a product is not yet in the list, for example during its first
     * details fetch.
     */
    private void notifyItemChanged(int productId) {
        bus.post(new ItemStateChanged(productId, indexOf(productId)));
        notifyProductChanged(productId);
    }

    /**
     * Returns -1 when the product is not in the list; many callers use that to tell a first add
     * from an update.
     */
    public int indexOf(final int productId) {
        return Iterables.indexOf(getItems(), new Predicate<ItemWrapper>() {
            @Override
            public boolean apply(@Nullable ItemWrapper wrapper) {
                return productId == wrapper.getProductId();
            }
        });
    }

    /**
     * Marks the movie pending and fetches its details in the background. Those details lead to a
     * cover download, a player configuration and a new record or NO_ID placeholder.
     */
    public void downloadMovie(int productId) {
        log("download movie " + productId);

        if (isPending(productId)) {
            log("already processing movie " + productId);
            return;
        }

        pendingOperations.add(productId);
        notifyItemChanged(productId);

        getMovieDetails(productId);
    }

    /**
     * For a series not yet in the library, it marks the episode and product pending and fetches
     * the series details first. For a series already stored, it goes straight to
     * startEpisodeDownload with the stored details.
     */
    public void downloadEpisode(final int productId, final int episodeId) {
        log("download serial " + productId + "/" + episodeId);

        final int index = indexOf(productId);

        if (index < 0) {
            if (isPending(productId)) {
                log("already processing serial " + productId);
                return;
            }

            pendingEpisodes.add(episodeId);
            notifyEpisodeChanged(episodeId);

            pendingOperations.add(productId);
            notifyItemChanged(productId);

            getSerialDetails(productId, episodeId);
        } else {
            startEpisodeDownload(productId, episodeId, getItems().get(index).getProductDetails());
        }
    }

    private void notifyEpisodeChanged(int episodeId) {
        bus.post(new EpisodeStateChanged(episodeId));
    }

    /**
     * ALL_EPISODES queues every missing episode. For a single episode, it stores a NO_ID
     * placeholder when something else is downloading. Otherwise it fetches the player
     * configuration in the background and creates the record.
     */
    protected void startEpisodeDownload(int productId, int episodeId, ProductDetails details) {
        if (episodeId == ALL_EPISODES) {
            addAllEpisodes(productId, details, getAllEpisodeIds(details));
        } else {
            if (localMediaManager.isDownloadingAnything()) {
                // The rating and hardware-decoding values stay null until the real download
                // starts; addEpisode() then overwrites the entry but keeps its creation time.
                content.setEpisodeLrmId(productId, episodeId, NO_ID, null, null);
                persist();

                notifyItemChanged(productId);

                pendingEpisodes.remove(episodeId);
                notifyEpisodeChanged(episodeId);
            } else {
                startEpisodeDownloadInt(productId, episodeId, details);
            }
        }
    }

    @Background
    protected void startEpisodeDownloadInt(int productId, int episodeId, ProductDetails details) {
        try {
            log("startEpisodeDownload " + episodeId);
            final PlayerConfiguration configuration = client.getApi().getPlayerConfiguration(episodeId,
                    "MOVIE");

            addEpisode(productId, details, configuration, episodeId);

        } catch (ApiException e) {
            e.printStackTrace();
            onDownloadEpisodeError(productId, episodeId, e);
        }


    }

    @UiThread
    protected void onDownloadEpisodeError(final int productId, final int episodeId, ApiException e) {
        pendingEpisodes.remove(episodeId);
        notifyEpisodeChanged(episodeId);

        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        errorManager.onError(this, e, "", new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                downloadEpisode(productId, episodeId);
            }
        });
    }

    @UiThread
    protected void addEpisode(int productId, ProductDetails details, PlayerConfiguration configuration, int episodeId) {
        final String lrmId = localMediaManager.addItem(episodeId, episodeId, configuration, true, LocalMediaManager.TEST_PERIOD);

        log("getSerialIdByLrm got id");

        content.setEpisodeLrmId(productId, episodeId, lrmId, configuration.getDisplayRating(),
                configuration.isHardwareDecoding());

        log("getSerialIdByLrm  id set, persist");
        persist();
        notifyItemChanged(productId);
    }

    @Background
    protected void getMovieDetails(int productId) {
        log("get details movie " + productId);
        try {
            final ProductDetails details = client.getApi().getProductVod(productId);
            onDetails(productId, details, null);
        } catch (ApiException e) {
            onMovieError(productId, e);
        }
    }

    @Background
    protected void getSerialDetails(int productId, int episodeId) {
        try {
            final ProductDetails details = client.getApi().getSeriesDetails(productId);
            onDetails(productId, details, episodeId);
        } catch (ApiException e) {
            onSerialError(productId, episodeId, e);
        }
    }

    @UiThread
    protected void onMovieError(final int productId, ApiException e) {
        log("download movie " + productId + " ERROR");
        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                downloadMovie(productId);
            }
        });
    }

    @UiThread
    protected void onSerialError(final int productId, final int episodeId, ApiException e) {
        pendingEpisodes.remove(episodeId);
        notifyEpisodeChanged(episodeId);

        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                downloadEpisode(productId, episodeId);
            }
        });
    }

    @SupposeBackground
    protected void onDetails(final int productId, ProductDetails details, Integer episodeId) {
        final String cover = details.getCover();
        log("download cover " + productId + " - " + cover);
        // The cover is stored once per product and cover path; an existing file is reused without
        // a network call.
        final File coverFile = getCoverFile(productId, cover);

        if (coverFile.exists()) {
            log("already have cover: " + cover);
        } else {
            // getImage swallows all errors, so the item is still added when the cover cannot be
            // fetched.
            getImage(cover, coverFile);
        }

        try {
            if (episodeId == null) {
                log("onDetails getConf prod " + productId);
                final PlayerConfiguration config =
                        client.getApi().getPlayerConfiguration(productId, "MOVIE");
                addOfflineItem(productId, details, coverFile.getAbsolutePath(), config, episodeId);
            } else if (episodeId.intValue() == ALL_EPISODES) {
                // The id list is computed before addOfflineItem, since addAllEpisodes needs it
                // once the series wrapper exists.
                List<Integer> episodeIds = getAllEpisodeIds(details);
                addOfflineItem(productId, details, coverFile.getAbsolutePath(), null, episodeId);
                addAllEpisodes(productId, details, episodeIds);
            } else {
                log("onDetails getConf epi " + episodeId);
                final PlayerConfiguration config
                        = client.getApi().getPlayerConfiguration(episodeId, "MOVIE");
                addOfflineItem(productId, details, coverFile.getAbsolutePath(), config, episodeId);
            }
        } catch (ApiException e) {
            onGetDetailsError(productId, episodeId, e);
        }
    }

    @UiThread
    protected void addAllEpisodes(int productId, ProductDetails details, List<Integer> episodeIds) {
        log("add all episodes " + productId + ", count " + episodeIds.size());
        int count = 0;
        Integer offset = null;
        for (Integer episodeId : episodeIds) {
            final ItemState state = getItemState(productId, episodeId);
            log("add all episodes " + episodeId + " state " + state);

            if (state == ItemState.NotFound) {
                content.setEpisodeLrmId(productId, episodeId, NO_ID, null, null);
                count++;
                if (offset == null) {
                    offset = episodeId;
                }
            }
        }

        // One persist after the loop covers every placeholder written above.
        persist();

        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        pendingEpisodes.remove(ALL_EPISODES);
        notifyEpisodeChanged(ALL_EPISODES);

        toastUtils.displayLong("Dodano " + count + " odcinków");
        if (!isDownloadingAnything()) {
            if (offset != null) {
                resume(productId, offset);
            }
        }
    }

    /**
     * Collects episode ids in season order, then episode order within a season. Null season or
     * episode lists are skipped, so the result may be empty.
     */
    private List<Integer> getAllEpisodeIds(ProductDetails details) {
        log("get all episodes " + details);

        List<Integer> ids = Lists.newArrayList();

        if (details.getSeasons() != null) {
            for (Season season : details.getSeasons()) {
                if (season.getEpisodes() != null) {
                    for (Episode episode : season.getEpisodes()) {
                        ids.add(episode.getId());
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Reads the id of episode 0 in season 0 through ProductDetails' accessors.
     */
    private int getFirstEpisodeToDownload(ProductDetails details) {
        return details.getSeason(0).getEpisode(0).getId();
    }

    @UiThread
    protected void onGetDetailsError(final int productId, final Integer episodeId, ApiException e) {
        toastUtils.dev("GetDetErr " + e.getMessage());

        pendingOperations.remove(productId);
        notifyItemChanged(productId);

        if (episodeId != null) {
            pendingEpisodes.remove(episodeId);
            notifyEpisodeChanged(episodeId);
        }

        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                if (episodeId == null) {
                    downloadMovie(productId);
                } else {
                    downloadEpisode(productId, episodeId);
                }
            }
        });
    }

    @UiThread
    protected void addOfflineItem(int productId, ProductDetails details, String absolutePath,
                                  PlayerConfiguration configuration, Integer episodeId) {
        // Configuration is null for the ALL_EPISODES path, so rating and hardware decoding are
        // null there.
        Integer rating = configuration == null ? null : configuration.getDisplayRating();

        final Boolean hardwareDecoding = configuration == null ? null : configuration.isHardwareDecoding();

        if (episodeId == null) {
            log("addOfflineItem: vprocess od");
            String lrmId;

            if (isDownloadingAnything()) {
                lrmId = NO_ID;
                log("addOfflineItem: download in progress, no lrm id");
            } else {
                lrmId = localMediaManager.addItem(productId, episodeId, configuration, false, LocalMediaManager.TEST_PERIOD);
                log("addOfflineItem: download " + lrmId);
            }

            // Captured before add(), since afterwards the product is always found; ItemAdded is
            // posted only for a first add.
            boolean added = indexOf(productId) < 0;

            add(new ItemWrapper(details, lrmId, false, rating, hardwareDecoding));
            pendingOperations.remove(productId);

            if (added) {
                notifyItemAdded(productId);
            }

            notifyItemChanged(productId);
        } else {
            String lrmId;
            if (indexOf(productId) < 0) {
                if (isDownloadingAnything() || episodeId.intValue() == ALL_EPISODES) {
                    lrmId = NO_ID;
                } else {
                    lrmId = localMediaManager.addItem(productId, episodeId, configuration, true,
                            LocalMediaManager.TEST_PERIOD);
                }

                if (episodeId.intValue() != ALL_EPISODES) {
                    content.setEpisodeLrmId(productId, episodeId, lrmId, rating,
                            hardwareDecoding);
                }

                // The series wrapper has no lrm id of its own; add() persists, which also saves
                // the episode entry written just above.
                add(new ItemWrapper(details, null, false, rating, hardwareDecoding));
                pendingOperations.remove(productId);

                notifyItemAdded(productId);
                notifyItemChanged(productId);
            } else {

                if (isDownloadingAnything() || episodeId.intValue() == ALL_EPISODES) {
                    lrmId = NO_ID;
                } else {
                    lrmId = localMediaManager.addItem(episodeId.intValue(), episodeId,
                            configuration, true,
                            LocalMediaManager.TEST_PERIOD);
                }

                content.setEpisodeLrmId(productId, episodeId, lrmId, rating, hardwareDecoding);
                persist();

                pendingOperations.remove(productId);
                notifyItemChanged(productId);
            }

            pendingEpisodes.remove(episodeId);
            notifyEpisodeChanged(episodeId);
        }

        stats();
    }

    private void stats() {
    }

    /**
     * Shorthand for LocalMediaManager's busy check; it decides between starting a record now and
     * storing a NO_ID placeholder.
     */
    private boolean isDownloadingAnything() {
        return localMediaManager.isDownloadingAnything();
    }

    /**
     * The position is read after the item was added, so it is the item's final index.
     */
    private void notifyItemAdded(int productId) {
        bus.post(new ItemAdded(productId, indexOf(productId)));
        notifyProductChanged(productId);
    }

    /**
     * Replaces an existing wrapper in place, keeping its list position, or appends a new one. It
     * then updates both indexes and persists.
     */
    private void add(ItemWrapper item) {
        int index;
        index = indexOf(item.getProductId());

        if (index < 0) {
            getItems().add(item);
        } else {
            getItems().remove(index);
            getItems().add(index, item);
        }

        mapByProductId.put(item.getProductDetails().getId(), item);
        mapByLrmId.put(item.getLrmId(), item);
        persist();
    }

    /**
     * Serializes all of `content` with Gson and writes it through AtomicFile on the caller's
     * thread. finishWrite commits the new file. On IOException, failWrite discards the partial
     * file and the previous version remains.
     */
    private void persist() {
        final long start = System.currentTimeMillis();
        final String json = new Gson().toJson(content);
        log("persist " + json.length() + " bytes");

        FileOutputStream out = null;

        try {
            out = serializedData.startWrite();
            IOUtils.write(json, out);
            serializedData.finishWrite(out);
            log("persist ok " + (System.currentTimeMillis() - start) + "ms");
        } catch (IOException ex) {
            log("persist failed");
            serializedData.failWrite(out);
        }
    }

    /**
     * Counts movies and series together, since both live in one item list.
     */
    public int getCount() {
        return getItems().size();
    }

    public ProductDetails getDetailsByIndex(int position) {
        return getItems()
                .get(position).getProductDetails();
    }

    /**
     * Builds a file URI for the cover path whether or not the file was downloaded.
     */
    public String getCoverByPosition(int position) {
        return Uri.fromFile(getCoverFileByPosition(position)).toString();
    }

    private File getCoverFileByPosition(int position) {
        final ProductDetails details = getItems()
                .get(position).getProductDetails();
        return getCoverFile(details.getId(), details.getCover());
    }

    /**
     * The file name is the md5 of the product id concatenated with the cover string; product 42
     * with cover "/img/a.jpg" hashes "42/img/a.jpg".
     */
    private File getCoverFile(int productId, String cover) {
        return new File(photoStorage, AndroidUtils.md5(productId + cover));
    }

    /**
     * Starts playback of the movie at this position, with a null episode id.
     */
    public void playByPosition(int pos) {
        final ItemWrapper itemWrapper = getItems().get(pos);

        context.startActivity(play(
                itemWrapper.getLrmId(),
                itemWrapper.getProductDetails().getTitle(),
                itemWrapper.getRating(),
                itemWrapper.getProductId(),
                null,
                itemWrapper.getHardwareDecoding()
        ));
    }

    /**
     * Builds the MainActivity_ intent with the play action and every extra the player needs.
     * FLAG_ACTIVITY_NEW_TASK lets it be started from a non-activity context or a notification.
     */
    private Intent play(String lrmId, String title, Integer rating, int productId, Integer episodeId, Boolean hardwareDecoding) {
        return
                MainActivity_.intent(context)
                        .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .action("offline_action_play")
                        .extra("offline_product_id", productId)
                        .extra("offline_episode_id", episodeId)
                        .extra("offline_rating", rating)
                        .extra("offline_title", title)
                        .extra("offline_lrm_id", lrmId)
                        .extra("offline_hardware_deco", hardwareDecoding)
                        .get();
    }

    public long getTotalSizeTaken() {
        return totalSizeTaken;
    }

    public boolean isLoadingStorageSize() {
        return storageSizeOp;
    }


    /**
     * Starts at most one storage evaluation. The external directory is passed only when external
     * storage is mounted, and null makes the background step skip it.
     */
    public void updateStorageSizeTaken() {
        if (storageSizeOp) {
            return;
        }

        storageSizeOpStartTime = System.currentTimeMillis();

        storageSizeOp = true;
        updateStorageSizeTakenBkg(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory() : null);
    }

    @Background
    protected void updateStorageSizeTakenBkg(File external) {
        BigInteger availableExternal = BigInteger.valueOf(-1);

        File internal = Environment.getDataDirectory();
        StatFs internalStat = new StatFs(internal.getPath());
        long internalBlockSize = internalStat.getBlockSizeLong();
        BigInteger availableInternal = BigInteger.valueOf(internalStat.getAvailableBlocksLong()).multiply(BigInteger.valueOf(internalBlockSize));

        if (external != null) {
            // The directory is read again from Environment; the argument only signals that
            // external storage was mounted.
            external = Environment.getExternalStorageDirectory();
            StatFs externalStat = new StatFs(external.getPath());
            long externalBlockSize = externalStat.getBlockSizeLong();
            availableExternal = BigInteger.valueOf(externalStat.getAvailableBlocksLong()).multiply(BigInteger.valueOf(externalBlockSize));
        }

        // This local `content` is a File and hides the Content field inside this method.
        File content = localMediaManager.getInternalStorageDir();


        try {
            BigInteger size = FileUtils.sizeOfDirectoryAsBigInteger(content);
            onStorageSizeEvaluated(size, availableInternal, availableExternal);
        } catch (Exception e) {
            Crashlytics.logException(e);
            onStorageSizeEvaluated(BigInteger.valueOf(-1), BigInteger.valueOf(-1), BigInteger.valueOf(-1));
        }
    }

    @UiThread
    protected void onStorageSizeEvaluated(BigInteger totalSizeTaken, BigInteger internalAvailable, BigInteger externalAvailable) {
        this.storageSizeOp = false;
        this.totalSizeTaken = toKb(totalSizeTaken);

        this.internalMemoryAvailable = toKb(internalAvailable);
        this.externalMemoryAvailable = toKb(externalAvailable);

        bus.post(new OnStorageSpaceChanged(System.currentTimeMillis()
                - storageSizeOpStartTime,
                this.totalSizeTaken,
                this.internalMemoryAvailable,
                this.externalMemoryAvailable));
    }

    /**
     * BigInteger division truncates toward zero: 1536 bytes gives 1 KB and -1 gives 0.
     */
    private long toKb(BigInteger bytes) {
        return bytes.divide(BigInteger.valueOf(1024)).longValue();
    }

    /**
     * Status of one series episode. PleaseWait while loading, and Unknown when the product is not
     * indexed or the episode is not stored. A Complete record reports Complete, and every other
     * state LocalMediaManager returns reports Downloading.
     */
    public ItemStatus getItemStatus(int productId, int serialId, int episodeId) {
        if (isLoading()) {
            return ItemStatus.PleaseWait;
        }
        if (!mapByProductId.containsKey(productId)) {
            return ItemStatus.Unknown;
        }

        if (!content.containsEpisode(productId, episodeId)) {
            return ItemStatus.Unknown;
        }

        LocalRecordManager.RecState state = localMediaManager.getItemState(content.getEpisodeLrmId(productId, episodeId));

        switch (state) {
            case Complete:
                return ItemStatus.Complete;
            default:
                return ItemStatus.Downloading;
        }
    }

    /**
     * Returns null rather than throwing when the product is not in the library.
     */
    public ProductDetails getDetailsById(int productId) {
        int index = indexOf(productId);

        if (index < 0) {
            return null;
        }
        return getDetailsByIndex(index);
    }

    /**
     * The movie path needs the product in mapByProductId; the episode path passes whatever lrm id
     * is stored, possibly null.
     */
    public float getItemProgress(int productId, Integer episodeId) {
        if (episodeId == null) {
            return localMediaManager.getItemProgress(getLrmIdByProductId(productId));
        } else {
            return localMediaManager.getItemProgress(content.getEpisodeLrmId(productId, episodeId));
        }
    }

    /**
     * The movie path resolves the lrm id through mapByProductId. The episode path goes through
     * mapState, which reports a NO_ID placeholder as Queued before asking LocalMediaManager.
     */
    public ItemState getItemState(int productId, Integer episodeId) {
        if (episodeId == null) {
            return getItemStateByLrmId(getLrmIdByProductId(productId));
        } else {
            return mapState(content.getEpisodeLrmId(productId, episodeId), productId, episodeId);
        }
    }

    private ItemState mapState(String lrmId, int productId, int episodeId) {
        if (lrmId != null && NO_ID.equals(lrmId)) {
            return ItemState.Queued;
        } else {
            return mapState(localMediaManager.getItemState(lrmId));

        }
    }

    /**
     * Maps each LocalRecordManager state to the same-named ItemState; any state not listed throws
     * RuntimeException.
     */
    private ItemState mapState(LocalRecordManager.RecState state) {
        switch (state) {
            case Recording:
                return ItemState.Recording;
            case Complete:
                return ItemState.Complete;
            case NotFound:
                return ItemState.NotFound;
            case Partial:
                return ItemState.Partial;
            case Removing:
                return ItemState.Removing;
            default:
                throw new RuntimeException("cant map state " + state);
        }
    }

    /**
     * Starts playback of a stored episode with its lrm id, rating and hardware-decoding flag; the
     * caller supplies the title.
     */
    public void play(int productId, int episodeId, String title) {
        context.startActivity(
                play(
                        content.getEpisodeLrmId(productId, episodeId), title,
                        content.getEpisodeRating(productId, episodeId), productId,
                        episodeId,
                        content.getEpisodeHardwareDecoding(productId, episodeId)
                )
        );
    }

    /**
     * Clears the paused flag and persists it first, so resumeIfNeeded no longer skips the episode.
     * It then pauses any active download so only this one runs. A NO_ID placeholder goes through
     * downloadEpisode to create its record; an existing record is resumed directly.
     */
    public void resume(int productId, int episodeId) {
        content.getEpisodeById(productId, episodeId).setPaused(false);
        persist();

        pauseAll();

        final String lrmId = getLrmId(productId, episodeId);

        if (NO_ID.equals(lrmId)) {
            downloadEpisode(productId, episodeId);
        } else {
            localMediaManager.resumeItem(lrmId);
        }
    }

    /**
     * The persisted paused flag keeps resumeIfNeeded from restarting this episode automatically,
     * even after a restart of the app.
     */
    public void pause(int productId, int episodeId) {
        content.getEpisodeById(productId, episodeId).setPaused(true);
        persist();
        localMediaManager.pauseItem(getLrmId(productId, episodeId));
    }

    private String getLrmId(int productId, int episodeId) {
        return content.getEpisodeLrmId(productId, episodeId);
    }

    /**
     * A NO_ID placeholder has no record, so it is removed from `content` at once. A real record is
     * removed through LocalMediaManager, whose onItemRemoved callback then calls
     * removeEpisodeInternal.
     */
    public void removeEpisode(int productId, int episodeId) {
        String lrmId = getLrmId(productId, episodeId);

        log("remove episode " + productId + "/" + episodeId + " " + lrmId);

        if (NO_ID.equals(lrmId)) {
            removeEpisodeInternal(productId, episodeId);
        } else {
            localMediaManager.removeItem(lrmId);
        }
    }


    /**
     * Returns season and episode positions from the full series details, or (-1, -1) when not
     * found.
     */
    public Pair<Integer, Integer> indexOfEpisode(int productId, int episodeId) {
        return content.getEpisodeIndex(productId, episodeId);
    }

    /**
     * Copies the series' seasons, keeping only episodes that have a non-empty stored lrm id, NO_ID
     * included. Seasons left empty are omitted. A season with episodes 5, 6 and 7 where only 6 is
     * stored becomes a season holding just 6.
     */
    public List<Season> getAvailableSeasons(int productId) {
        List<Season> seasons = Lists.newArrayList();

        final ProductDetails details = getDetailsById(productId);

        if (details != null && details.getSeasons() != null) {
            for (Season season : details.getSeasons()) {
                List<Episode> episodes = Lists.newArrayList();

                for (Episode episode : season.getEpisodes()) {
                    if (TextUtils.isEmpty(getLrmId(productId, episode.getId()))) {
                        continue;
                    }
                    episodes.add(episode);
                }

                if (!episodes.isEmpty()) {
                    seasons.add(
                            Season.builder()
                                    .episodes(episodes)
                                    .id(season.getId())
                                    .number(season.getNumber())
                                    .title(season.getTitle()).build());
                }
            }
        }

        return seasons;
    }

    /**
     * Looks the season up among the available seasons only, so a season with no stored episodes
     * yields an empty list.
     */
    public List<Episode> getEpisodesBySeasonId(final int productId, final int seasonId) {
        List<Episode> episodes = Lists.newArrayList();

        final Optional<Season> season = Iterables.tryFind(getAvailableSeasons(productId), new Predicate<Season>() {
            @Override
            public boolean apply(@Nullable Season s) {
                return seasonId == s.getId();
            }
        });

        if (season.isPresent()) {
            episodes.addAll(season.get().getEpisodes());
        }

        return episodes;
    }

    public ItemState getItemStateByPosition(int position) {
        return getItemStateByLrmId(getLrmIdByPosition(position));
    }

    /**
     * NO_ID is answered locally as Queued; any other id, including null, is passed to
     * LocalMediaManager and mapped.
     */
    public ItemState getItemStateByLrmId(String lrmId) {
        if (NO_ID.equals(lrmId)) {
            return ItemState.Queued;
        }

        return mapState(localMediaManager.getItemState(lrmId));
    }

    private String getLrmIdByPosition(int position) {
        return getItems().get(position).getLrmId();
    }

    public float getItemProgressByPosition(int position) {
        return localMediaManager.getItemProgress(getLrmIdByPosition(position));
    }

    /**
     * Pauses the active download, clears and persists the paused flag, then either starts a queued
     * movie through the full download path or resumes its record.
     */
    public void resumeVodByPosition(int position) {
        pauseAll();

        getItemByPosition(position).setPaused(false);
        persist();

        if (getItemStateByPosition(position) == ItemState.Queued) {
            downloadMovie(getDetailsByIndex(position).getId());
        } else {
            resumeByLrmId(getLrmIdByPosition(position));
        }
    }

    /**
     * Pauses whatever is downloading first, so only the resumed record runs.
     */
    public void resumeByLrmId(String lrmId) {
        pauseAll();
        localMediaManager.resumeItem(lrmId);
    }

    /**
     * Pauses everything only when a download is active.
     */
    private void pauseAll() {
        if (localMediaManager.isDownloadingAnything()) {
            localMediaManager.pauseAll();
        }
    }

    /**
     * The paused flag is persisted before pausing the record, so resumeIfNeeded, which a later
     * Complete callback triggers, skips it.
     */
    public void pauseByPosition(int position) {
        getItemByPosition(position).setPaused(true);
        persist();
        localMediaManager.pauseItem(getLrmIdByPosition(position));
    }

    private ItemWrapper getItemByPosition(int position) {
        return getItems().get(position);
    }

    /**
     * Only asks LocalMediaManager to remove the record. The wrapper and cover are removed when its
     * onItemRemoved callback arrives.
     */
    public void removeItemByPosition(int position) {
        localMediaManager.removeItem(getLrmIdByPosition(position));
    }

    /**
     * Same callback-driven removal, found by product id; the product must be indexed.
     */
    public void removeItemByProductId(int productId) {
        localMediaManager.removeItem(getLrmIdByProductId(productId));
    }

    /**
     * mapByProductId.get returns null for an unknown product, so callers must pass an id that is
     * in the library.
     */
    private String getLrmIdByProductId(int productId) {
        return mapByProductId.get(productId).getLrmId();
    }

    /**
     * Before restore() it returns a fresh empty list each time, so anything added through it then
     * is not kept.
     */
    List<ItemWrapper> getItems() {
        if (content == null) {
            return Lists.newArrayList();
        }
        return content.getItems();
    }

    /**
     * Fetches a cover into outFile. It rebuilds the URL from scheme, host, port and path only,
     * which drops user info, query and fragment. Any user info is sent instead as a Basic
     * Authorization header with the base64 of those bytes. A URI without a port (getPort() is -1)
     * uses the bare host. Every exception is swallowed, leaving no file.
     */
    private void getImage(final String cover, final File outFile) {
        final String fullCover = ImageLoaderBridge.fixUrl(cover);

        InputStream is = null;
        BufferedInputStream bis = null;

        try {

            Uri uri = Uri.parse(fullCover);

            String scheme = uri.getScheme();
            String host = uri.getHost();
            String authStr = uri.getEncodedUserInfo();


            String authority = (uri.getPort() > 0) ? host + ":" + uri.getPort() : host;
            String path = uri.getPath();
            Uri.Builder builder = new Uri.Builder();
            String urlStr = builder.scheme(scheme).authority(authority).path(path).build().toString();

            log("get image - create connection..");
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();

            if (!TextUtils.isEmpty(authStr)) {
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP));

            }
            connection.connect();
            is = connection.getInputStream();
            int fileSize = connection.getContentLength();
            bis = new BufferedInputStream(is, 8192);
            saveToFile(outFile, bis, fileSize);
        } catch (Exception ex) {
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(bis);
        }
    }

    /**
     * Skips the copy when the server reports a positive length equal to the existing file's size.
     * A reported length of -1, meaning unknown, always copies.
     */
    private void saveToFile(final File outFile, InputStream is, long fileSize) throws IOException {
        log("save to file, contentLength=" + fileSize);

        if (fileSize > 0 && fileSize == outFile.length()) {
            log("already saved");
            return;
        }

        FileUtils.copyInputStreamToFile(is, outFile);

        log("file saved! getItemCount " + outFile.length() + " " + outFile.getAbsolutePath());
    }

    /**
     * Product-level event, posted alongside each positional event so views keyed by product id
     * also refresh.
     */
    protected void notifyProductChanged(int productId) {
        bus.post(new ProductChanged(productId));
    }

    /**
     * Whole-library event, posted on manager state changes and after a restore.
     */
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    /**
     * Every log line carries the same prefix so this class's Timber output can be filtered.
     */
    private void log(String m) {
        Timber.i("OffMM " + m);
    }

    /**
     * Status of a movie by product id: PleaseWait while loading, Unknown when not indexed or not a
     * VOD, otherwise Complete, Queued or Downloading. Any other ItemState maps to Downloading.
     */
    public ItemStatus getItemStatus(int productId) {
        if (isLoading()) {
            return ItemStatus.PleaseWait;
        }
        if (!mapByProductId.containsKey(productId)) {
            return ItemStatus.Unknown;
        }

        if (mapByProductId.get(productId).getProductDetails().isVod()) {

            switch (getItemStateByPosition(indexOf(productId))) {
                case Complete:
                    return ItemStatus.Complete;
                case Queued:
                    return ItemStatus.Queued;
                default:
                    return ItemStatus.Downloading;
            }
        } else {
            return ItemStatus.Unknown;
        }
    }

    /**
     * A null or negative episode id addresses the movie wrapper. A missing entry raises
     * NoSuchElementException, which is ignored, so no bookmark is stored and nothing is persisted.
     */
    public void setBookmark(final int productId, final Integer episodeId, int bookmark) {
        try {
            if (episodeId == null || episodeId < 0) {
                getItemById(productId).setBookmark(bookmark);
            } else {
                content.getEpisodeById(productId, episodeId).setBookmark(bookmark);
            }
            persist();
        } catch (NoSuchElementException e) {
        }
    }

    /**
     * Returns 0 when the entry does not exist; an entry that exists but was never bookmarked
     * returns null.
     */
    public Integer getBookmark(int productId, Integer episodeId) {

        try {
            if (episodeId == null || episodeId < 0) {
                return getItemById(productId).getBookmark();
            } else {
                return content.getEpisodeById(productId, episodeId).getBookmark();
            }
        } catch (NoSuchElementException e) {
        }

        return 0;
    }

    /**
     * Extends the movie request, so both kinds share one queue; callers must test for this
     * subclass before treating a request as a movie.
     */
    class EpisodeRestoreRequest extends VodRestoreRequest {
        private final int episodeId;

        public int getEpisodeId() {
            return episodeId;
        }

        EpisodeRestoreRequest(int productId, int episodeId) {
            super(productId);
            this.episodeId = episodeId;
        }
    }

    /**
     * Queue entry naming a movie whose licence is to be renewed.
     */
    class VodRestoreRequest {
        private final int productId;

        public int getProductId() {
            return productId;
        }

        VodRestoreRequest(int productId) {
            this.productId = productId;
        }
    }

    /**
     * Posted on the EventBus after a pending or record change; the position is -1 when the product
     * is not in the list.
     */
    public class ItemStateChanged {
        private final int productId;
        private final int position;

        public ItemStateChanged(int productId, int position) {
            this.productId = productId;
            this.position = position;
        }

        public int getProductId() {
            return productId;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Carries only the episode id, which may be ALL_EPISODES for a whole-series request.
     */
    public class EpisodeStateChanged {
        private final int episodeId;

        public EpisodeStateChanged(int episodeId) {
            this.episodeId = episodeId;
        }

        public int getEpisodeId() {
            return episodeId;
        }
    }

    /**
     * Posted with each item-level event so listeners can refresh by product id.
     */
    public class ProductChanged {
        private final int productId;

        public ProductChanged(int productId) {
            this.productId = productId;
        }

        public int getProductId() {
            return productId;
        }
    }

    /**
     * Marker event meaning the whole library may have changed.
     */
    public class Changed {
    }

    /**
     * The position is where the item was before removal.
     */
    public class ItemRemoved {
        private final int productId;
        private final int position;

        public ItemRemoved(int productId, int position) {
            this.productId = productId;
            this.position = position;
        }

        public int getProductId() {
            return productId;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * The position is the item's index after insertion.
     */
    public class ItemAdded {
        private final int productId;
        private final int position;

        public ItemAdded(int productId, int position) {
            this.productId = productId;
            this.position = position;
        }

        public int getProductId() {
            return productId;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Root object that Gson persists. It holds the list of movie and series wrappers and, for each
     * series product id, a map from episode id to EpisodeWrapper. The fields have no initializers,
     * so JSON without them leaves them null. The getters create them lazily.
     */
    class Content {
        List<ItemWrapper> items;
        Map<Integer, Map<Integer, EpisodeWrapper>> series;

        List<ItemWrapper> getItems() {
            if (items == null) {
                items = Lists.newArrayList();
            }
            return items;
        }

        Map<Integer, Map<Integer, EpisodeWrapper>> getSeries() {
            if (series == null) {
                series = Maps.newHashMap();
            }
            return series;
        }

        /**
         * Writes or replaces an episode entry. An existing entry keeps its creation time, so a
         * placeholder promoted to a real record keeps its place in the resume order. The
         * replacement starts unpaused with no bookmark, whatever the old entry held.
         */
        public void setEpisodeLrmId(int productId, int episodeId, String lrmId, Integer rating, Boolean hardwareDecoding) {
            if (!getSeries().containsKey(productId)) {
                getSeries().put(productId, Maps.<Integer, EpisodeWrapper>newHashMap());
            }

            EpisodeWrapper wrapper;
            if (getSeries().get(productId).containsKey(episodeId)) {
                EpisodeWrapper old = getSeries().get(productId).get(episodeId);
                wrapper = new EpisodeWrapper(lrmId, rating, hardwareDecoding, old.getCreatedAt());
            } else {
                wrapper = new EpisodeWrapper(lrmId, rating, hardwareDecoding, new Date());
            }

            getSeries().get(productId).put(episodeId, wrapper);
        }

        /**
         * False when either the series or the episode is missing.
         */
        public boolean containsEpisode(int productId, int episodeId) {
            if (!getSeries().containsKey(productId)) {
                return false;
            }
            return getSeries().get(productId).containsKey(episodeId);
        }

        /**
         * Null when either the series or the episode is not stored.
         */
        public String getEpisodeLrmId(int productId, int episodeId) {
            if (!getSeries().containsKey(productId)) {
                return null;
            }

            if (!getSeries().get(productId).containsKey(episodeId)) {
                return null;
            }

            return getSeries().get(productId).get(episodeId).getLrmId();
        }

        /**
         * Null only when the series is missing; if the series exists, the episode must exist too.
         */
        public Boolean getEpisodeHardwareDecoding(int productId, int episodeId) {
            if (!getSeries().containsKey(productId)) {
                return null;
            }

            return getSeries().get(productId).get(episodeId).getHardwareDecoding();
        }

        /**
         * Same lookup rule as getEpisodeHardwareDecoding: the episode must exist whenever its
         * series map does.
         */
        public Integer getEpisodeRating(int productId, int episodeId) {
            if (!getSeries().containsKey(productId)) {
                return null;
            }

            return getSeries().get(productId).get(episodeId).getRating();
        }

        /**
         * Returns a new list of (episode id, wrapper) pairs in the series map's key order, which
         * HashMap leaves unspecified; an unknown series gives an empty list.
         */
        public List<Pair<Integer, EpisodeWrapper>> getEpisodes(int productId) {
            List<Pair<Integer, EpisodeWrapper>> episodes = Lists.newArrayList();

            if (getSeries().containsKey(productId)) {
                for (int episodeId : getSeries().get(productId).keySet()) {
                    episodes.add(Pair.create(episodeId, getSeries().get(productId).get(episodeId)));
                }
            }
            return episodes;
        }

        /**
         * Returns the first series whose episode map holds an entry with this lrm id, or null if
         * none does.
         */
        public Integer getSerialIdByLrm(final String lrmId) {
            for (int serialId : getSeries().keySet()) {
                final Optional<Map.Entry<Integer, EpisodeWrapper>> episode
                        = Iterables.tryFind(getSeries().get(serialId).entrySet(), new Predicate<Map.Entry<Integer, EpisodeWrapper>>() {
                    @Override
                    public boolean apply(@Nullable Map.Entry<Integer, EpisodeWrapper> e) {
                        return lrmId.equals(e.getValue().getLrmId());
                    }
                });

                if (episode.isPresent()) {
                    return serialId;
                }
            }
            return null;
        }

        /**
         * The series map must exist; returns null when no episode of that series has this lrm id.
         */
        public Integer getEpisodeByLrmId(int productId, final String lrmId) {
            final Optional<Map.Entry<Integer, EpisodeWrapper>> episode
                    = Iterables.tryFind(getSeries().get(productId).entrySet(), new Predicate<Map.Entry<Integer, EpisodeWrapper>>() {
                @Override
                public boolean apply(@Nullable Map.Entry<Integer, EpisodeWrapper> e) {
                    return lrmId.equals(e.getValue().getLrmId());
                }
            });

            if (episode.isPresent()) {
                return episode.get().getKey();
            }

            return null;
        }

        /**
         * The series map must exist; an absent episode id is a no-op.
         */
        public void removeEpisode(int productId, int episodeId) {
            getSeries().get(productId).remove(episodeId);
        }

        /**
         * Counts seasons that have at least one episode, and each episode's position within its
         * season, over the full series details. For seasons [no episodes, {4, 5}], episode 5 gives
         * (0, 1). When details are missing, there are no seasons, or the id is not found, it
         * returns (-1, -1).
         */
        public Pair<Integer, Integer> getEpisodeIndex(int productId, int episodeId) {
            final ProductDetails details = getDetailsById(productId);
            if (details == null) {
                Timber.i("scrollToEpisode prod det = null");
                return Pair.create(-1, -1);
            }
            if (details.countSeasons() == 0) {
                Timber.i("scrollToEpisode no season");
                return Pair.create(-1, -1);
            }
            int seasonIndex = 0;
            for (final Season season : details.getSeasons()) {
                if (season.countEpisodes() == 0) {
                    continue;
                }
                int episodeIndex = 0;
                for (final Episode episode : season.getEpisodes()) {
                    if (episodeId == episode.getId()) {
                        Timber.i("scrollToEpisode found ");
                        return Pair.create(seasonIndex, episodeIndex);
                    }
                    episodeIndex++;
                }
                seasonIndex++;
            }

            Timber.i("scrollToEpisode episode not found");
            return Pair.create(-1, -1);
        }

        /**
         * The series must be in the item list; Iterables.indexOf returns -1 otherwise, and get(-1)
         * throws.
         */
        private ProductDetails getDetailsById(final int serialId) {
            return getItems().get(Iterables.indexOf(getItems(), new Predicate<ItemWrapper>() {
                @Override
                public boolean apply(@Nullable ItemWrapper wrapper) {
                    return serialId == wrapper.getProductId();
                }
            })).getProductDetails();
        }

        /**
         * Iterables.find throws NoSuchElementException when the episode is not stored.
         */
        public EpisodeWrapper getEpisodeById(final int productId, final int episodeId) {
            return Iterables.find(getEpisodes(productId), new Predicate<Pair<Integer, EpisodeWrapper>>() {
                @Override
                public boolean apply(Pair<Integer, EpisodeWrapper> item) {
                    return episodeId == item.first;
                }
            }).second;
        }
    }

    /**
     * Shared by movie and episode wrappers, so resumeIfNeeded can sort both by creation time in
     * one list.
     */
    interface CreatedAt {
        Date getCreatedAt();
    }

    /**
     * Queued comes only from a NO_ID placeholder; every other value mirrors a LocalRecordManager
     * state through mapState.
     */
    public enum ItemState {
        NotFound,
        Partial,
        Recording,
        Complete,
        Removing,
        Queued
    }

    /**
     * Coarse status for callers outside this class, derived from ItemState by the getItemStatus
     * overloads.
     */
    public enum ItemStatus {
        PleaseWait,
        Complete,
        Downloading,
        Queued,
        Unknown
    }

    /**
     * Pairs a wrapper with its product id and episode id (null for a movie) so that, once sorted,
     * the chosen entry can be resumed.
     */
    private class ComparableItmWrapper {
        private CreatedAt createdAt;

        private int productId;

        private Integer episodeId;

        public ComparableItmWrapper(CreatedAt createdAt, int productId, Integer episodeId) {
            this.createdAt = createdAt;
            this.productId = productId;
            this.episodeId = episodeId;
        }

        public CreatedAt getCreatedAt() {
            return createdAt;
        }

        public int getProductId() {
            return productId;
        }

        public Integer getEpisodeId() {
            return episodeId;
        }
    }

    /**
     * Persisted movie or series entry; Lombok generates the getters, and setters only for paused,
     * bookmark and hardwareDecoding. A series entry holds a null lrm id, and the creation time is
     * the moment of construction, which orders resumes.
     */
    @Getter
    @ToString
    private class ItemWrapper implements CreatedAt {
        public ItemWrapper(ProductDetails productDetails, String lrmId, boolean paused, Integer rating, Boolean hardwareDecoding) {
            this.productDetails = productDetails;
            this.lrmId = lrmId;
            this.paused = paused;
            this.rating = rating;
            this.hardwareDecoding = hardwareDecoding;
            this.createdAt = new Date();
        }

        private ProductDetails productDetails;

        private String lrmId;

        @Setter
        private boolean paused;

        private Integer rating;

        @Setter
        private Integer bookmark;

        @Setter
        private Boolean hardwareDecoding;

        private Date createdAt;

        /**
         * The product id is read from the details every time, so the indexes key on
         * ProductDetails.getId().
         */
        public int getProductId() {
            return productDetails.getId();
        }
    }

    /**
     * Persisted per-episode state. The creation time is passed in, so setEpisodeLrmId can keep the
     * original one when it replaces an entry.
     */
    @ToString
    private class EpisodeWrapper implements CreatedAt {
        private String lrmId;

        private boolean paused;

        private Integer rating;

        private Integer bookmark;

        private Boolean hardwareDecoding;

        private Date createdAt;

        public EpisodeWrapper(String lrmId, Integer rating, Boolean hardwareDecoding, Date createdAt) {
            this.lrmId = lrmId;
            this.rating = rating;
            this.hardwareDecoding = hardwareDecoding;
            this.createdAt = createdAt;
        }

        public String getLrmId() {
            return lrmId;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public boolean isPaused() {
            return paused;
        }

        public Integer getRating() {
            return rating;
        }

        public void setBookmark(Integer bookmark) {
            this.bookmark = bookmark;
        }

        public Integer getBookmark() {
            return bookmark;
        }

        public void setHardwareDecoding(Boolean hardwareDecoding) {
            this.hardwareDecoding = hardwareDecoding;
        }

        public Boolean getHardwareDecoding() {
            return hardwareDecoding;
        }

        @Override
        public Date getCreatedAt() {
            return createdAt;
        }
    }

    /**
     * EventBus payload with storage figures in KB; Lombok generates the getters.
     */
    @Getter
    public class OnStorageSpaceChanged {
        private final long timeTaken;
        private final long takenKbs;

        private final long internalAvailableKbs;
        private final long externalAvailableKbs;

        public OnStorageSpaceChanged(long timeTaken, long takenKbs, long internalAvailableKbs, long externalAvailableKbs) {
            this.timeTaken = timeTaken;
            this.takenKbs = takenKbs;
            this.internalAvailableKbs = internalAvailableKbs;
            this.externalAvailableKbs = externalAvailableKbs;
        }

        @Override
        public String toString() {
            // KB values are divided by 1024 with integer truncation, so 1,572,864 KB shows as 1536
            // MB.
            return "in use: " + (takenKbs / 1024) + "MB"
                    + ", internal available: " + (internalAvailableKbs / 1024) + "MB"
                    + ", external available: " + (externalAvailableKbs / 1024) + "MB"
                    + ", time: " + timeTaken + "ms";
        }
    }

    /**
     * Per-notification state kept in the notifications map: the builder, the ids used to look up
     * progress and the system notification id.
     */
    class NotificationData {
        public android.support.v4.app.NotificationCompat.Builder builder;

        private int productId;

        private Integer episodeId;

        private String title;

        int notificationId;

        /**
         * Recomputes progress text from the record state. While Recording, progress is scaled to
         * permille: 0.4567 becomes 456, shown as a bar at 456/1000 with 45.6 in the text. Values
         * outside 0..999, any other state, and any exception hide the bar and clear the text. The
         * exception case covers entries whose records vanished.
         */
        public void updateProgress() {
            try {
                if (ItemState.Recording == getItemState(productId, episodeId)) {
                    // The cast truncates, so progress just under 1.0 stays at 999 and keeps the
                    // bar visible.
                    final int permille = (int) (getItemProgress(productId, episodeId) * 1000);
                    log("updateNotify recording: " + permille);
                    if (permille >= 0 && permille < 1000) {
                        builder.setProgress(1000, permille, false);
                        builder
                                .setContentText("Pobrano " + String.format("%.01f%%", permille / 10f));
                    } else {
                        builder.setProgress(0, 0, false);
                        builder.setContentText("");
                    }
                } else {
                    log("updateNotify not recording");
                    builder.setProgress(0, 0, false);
                    builder.setContentText("");
                }
            } catch (Exception ex) {
                builder.setProgress(0, 0, false);
                builder.setContentText("");
                log("updateNotify fail");
            }
        }

        public void setProductId(int productId) {
            this.productId = productId;
        }

        public void setEpisodeId(Integer episodeId) {
            this.episodeId = episodeId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setBuilder(NotificationCompat.Builder builder) {
            this.builder = builder;
        }

        public void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }

        public NotificationCompat.Builder getBuilder() {
            return builder;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public int getProductId() {
            return productId;
        }

        public Integer getEpisodeId() {
            return episodeId;
        }

        public String getTitle() {
            return title;
        }
    }
}
