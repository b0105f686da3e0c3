/*
 * Builds the single OfflineModeManager instance, fills every dependency field, then calls setup(),
 * and overrides a set of parent methods so each runs its parent body on a chosen thread. The
 * handlers for errors, unpaid items, added items, storage results and license requests are queued
 * with UiThreadExecutor at zero delay, so they run on the main thread after the caller returns.
 * License restore, download start, detail fetches and storage scanning are queued on
 * BackgroundExecutor instead. onDetails only checks that it is on a background thread and then
 * delegates inline. Callers of the wrapped methods get no result or exception back; they only
 * schedule work.
 */
package pl.prilatro.obvolor.portal.managers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class OfflineModeManager_
    extends OfflineModeManager
{

    /**
     * Created on the first getInstance_ call and then shared by every later caller.
     */
    private static OfflineModeManager_ instance_;
    /**
     * Application context captured at creation; it is used for each dependency lookup in init_ and
     * is also copied into the parent's context field.
     */
    private Context context_;

    private OfflineModeManager_(Context context) {
        context_ = context;
    }

    /**
     * Returns the shared instance, creating it on the first call. The view notifier is set to null
     * during construction and restored afterwards, so building this bean does not register it with
     * whatever notifier the caller has active. The application context is stored instead of the
     * given one, so an Activity passed in is not held by the singleton.
     */
    public static OfflineModeManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new OfflineModeManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // System services are looked up by their string names, which are the values of
        // Context.ALARM_SERVICE and Context.NOTIFICATION_SERVICE.
        alarmManager = ((AlarmManager) context_.getSystemService("alarm"));
        notificationManager = ((NotificationManager) context_.getSystemService("notification"));
        // The other managers are fetched through their own getInstance_, so this manager shares
        // the same instances as every other caller of those methods.
        loginManager = MmLoginManager_.getInstance_(context_);
        videoSessionKeeper = VideoSessionKeeper_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        localMediaManager = LocalMediaManager_.getInstance_(context_);
        context = context_;
        // Called last, so the parent's setup sees every field assigned above.
        setup();
    }

    /**
     * Queues the parent's handling on the main thread with zero delay and returns immediately. The
     * arguments are captured as finals, so the task uses the values from call time.
     */
    protected void onSerialNoOfflineAvailable(final int productId, final int episodeId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onSerialNoOfflineAvailable(productId, episodeId);
            }

        }
            , 0L);
    }

    /**
     * Same main-thread hand-off as above, for the unpaid-episode case.
     */
    protected void onSerialNotPaid(final int productId, final int episodeId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onSerialNotPaid(productId, episodeId);
            }

        }
            , 0L);
    }

    /**
     * Only the vod id crosses threads; the parent decides how to report it.
     */
    protected void onVodOfflineNotAvailable(final int vodId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onVodOfflineNotAvailable(vodId);
            }

        }
            , 0L);
    }

    protected void onVodNotPaid(final int vodId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onVodNotPaid(vodId);
            }

        }
            , 0L);
    }

    /**
     * The ApiException object is passed through unchanged, so the parent reports the original
     * error on the main thread.
     */
    protected void onRestoreVodLicenseError(final int productId, final String contentId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onRestoreVodLicenseError(productId, contentId, e);
            }

        }
            , 0L);
    }

    /**
     * The product id, episode id and content id are forwarded together, so the parent can tell
     * which license failed.
     */
    protected void onRestoreEpisodeLicenseError(final int productId, final int episodeId, final String contentId, final ApiException exception) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onRestoreEpisodeLicenseError(productId, episodeId, contentId, exception);
            }

        }
            , 0L);
    }

    /**
     * episodeId and licenseDuration are boxed, so they can be null, and they are forwarded
     * unchanged to the parent on the main thread.
     */
    protected void requestNewLicense(final int productId, final Integer episodeId, final String contentId, final PlayerConfiguration config, final Long licenseDuration) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.requestNewLicense(productId, episodeId, contentId, config, licenseDuration);
            }

        }
            , 0L);
    }

    protected void onDownloadEpisodeError(final int productId, final int episodeId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onDownloadEpisodeError(productId, episodeId, e);
            }

        }
            , 0L);
    }

    /**
     * The details and config objects are passed by reference, so any change the caller makes
     * before the task runs is visible to the parent.
     */
    protected void addEpisode(final int productId, final ProductDetails details, final PlayerConfiguration config, final int episodeId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.addEpisode(productId, details, config, episodeId);
            }

        }
            , 0L);
    }

    protected void onMovieError(final int productId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onMovieError(productId, e);
            }

        }
            , 0L);
    }

    protected void onSerialError(final int productId, final int episodeId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onSerialError(productId, episodeId, e);
            }

        }
            , 0L);
    }

    /**
     * The episodeIds list is passed by reference, so changes the caller makes before the main
     * thread runs the task are seen by the parent.
     */
    protected void addAllEpisodes(final int productId, final ProductDetails productDetails, final List<Integer> episodeIds) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.addAllEpisodes(productId, productDetails, episodeIds);
            }

        }
            , 0L);
    }

    protected void onGetDetailsError(final int productId, final Integer episodeId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onGetDetailsError(productId, episodeId, e);
            }

        }
            , 0L);
    }

    /**
     * The boxed episodeId can be null and is passed through unchanged with the path and
     * configuration.
     */
    protected void addOfflineItem(final int productId, final ProductDetails details, final String absolutePath, final PlayerConfiguration configuration, final Integer episodeId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.addOfflineItem(productId, details, absolutePath, configuration, episodeId);
            }

        }
            , 0L);
    }

    /**
     * The three BigInteger values are forwarded unchanged to the parent on the main thread.
     */
    protected void onStorageSizeEvaluated(final BigInteger totalSizeTaken, final BigInteger internalSpace, final BigInteger externalSpace) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                OfflineModeManager_.super.onStorageSizeEvaluated(totalSizeTaken, internalSpace, externalSpace);
            }

        }
            , 0L);
    }

    /**
     * Runs the parent body on a background thread instead of the caller's thread.
     */
    protected void restoreEpisodeLicenseInt(final int productId, final int episodeId, final String contentId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    OfflineModeManager_.super.restoreEpisodeLicenseInt(productId, episodeId, contentId);
                    return ;
                } catch (Throwable e) {
                    // Any Throwable from the parent body, checked or unchecked, is handed to the
                    // default uncaught handler together with the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Same background hand-off as above, for a vod license.
     */
    protected void restoreVodLicenseInt(final int productId, final String contentId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    OfflineModeManager_.super.restoreVodLicenseInt(productId, contentId);
                    return ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The productDetails reference is captured and read later on the background thread.
     */
    protected void startEpisodeDownloadInt(final int productId, final int episodeId, final ProductDetails productDetails) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    OfflineModeManager_.super.startEpisodeDownloadInt(productId, episodeId, productDetails);
                    return ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The call returns at once; the parent's fetch runs later on a background thread.
     */
    protected void getMovieDetails(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    OfflineModeManager_.super.getMovieDetails(productId);
                    return ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Same background hand-off as above, for a serial and one of its episodes.
     */
    protected void getSerialDetails(final int productId, final int episodeId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    OfflineModeManager_.super.getSerialDetails(productId, episodeId);
                    return ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The storage scan of the given File runs off the main thread.
     */
    protected void updateStorageSizeTakenBkg(final File externalStorage) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    OfflineModeManager_.super.updateStorageSizeTakenBkg(externalStorage);
                    return ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Unlike the other overrides, this runs the parent body on the caller's thread. checkBgThread
     * throws first if that thread is the main thread, so onDetails must be called from a
     * background thread.
     */
    protected void onDetails(final int productId, final ProductDetails details, final Integer episodeId) {
        org.androidannotations.api.BackgroundExecutor.checkBgThread();
        super.onDetails(productId, details, episodeId);
    }

}
