/*
 * Singleton subclass of CurrentProgramWatcher that supplies its four beans and moves calls onto
 * the right threads. getInstance_ builds the instance once from the application context and wires
 * the fields in init_. updateCurrentProgramInBkg is handed to the background executor, and
 * onReqSuccess and onReqError are posted back to the UI thread. Together these give the parent its
 * request-then-UI-callback flow without the parent touching threads itself.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class CurrentProgramWatcher_
    extends CurrentProgramWatcher
{

    private static CurrentProgramWatcher_ instance_;
    private Context context_;

    private CurrentProgramWatcher_(Context context) {
        context_ = context;
    }

    /**
     * Lazily creates the single instance without locking; later calls return the same object
     * whatever context they pass.
     */
    public static CurrentProgramWatcher_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and restored afterwards, so
            // building the singleton is not tied to any view being inflated.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CurrentProgramWatcher_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Both currentTimeProvider here and the parent's lookups share the CurrentTimeProvider
     * singleton, so all time reads use the same server-clock adjustment.
     */
    private void init_() {
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    /**
     * The parent's stale-request check and the state changes run on the UI thread, after this call
     * returns, so they never race with UI reads of title or loading.
     */
    protected void onReqError(final ApiException e, final int liveId, final long requestId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                CurrentProgramWatcher_.super.onReqError(e, liveId, requestId);
            }
        }
        , 0);
    }

    /**
     * Runs the parent's handling on the UI thread, where Handler scheduling and bus posts are
     * made.
     */
    protected void onReqSuccess(final Epgs epgs, final int liveId, final long requestId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                CurrentProgramWatcher_.super.onReqSuccess(epgs, liveId, requestId);
            }
        }
        , 0);
    }

    /**
     * The network call runs off the main thread; the empty serial means these tasks are not queued
     * behind one another.
     */
    protected void updateCurrentProgramInBkg(final long startTime, final int id, final long requestId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    CurrentProgramWatcher_.super.updateCurrentProgramInBkg(startTime, id, requestId);
                } catch (Throwable e) {
                    // A failure other than the ApiException handled by the parent goes to the
                    // default uncaught-exception handler rather than being lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
