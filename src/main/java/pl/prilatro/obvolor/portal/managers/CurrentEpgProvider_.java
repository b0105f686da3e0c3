/*
 * Singleton subclass of CurrentEpgProvider that fills in its collaborators and moves each call
 * onto the thread it needs. getInstance_ builds the single instance from the application context,
 * assigns the bean fields in init_ and then calls setup. update and onLoadError are posted to the
 * UI thread, and loadInBackground runs on the background executor. triggerLoadMoreIfNeeded and
 * setState first check that the caller is already on the UI thread, then call the parent.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class CurrentEpgProvider_
    extends CurrentEpgProvider
{

    private static CurrentEpgProvider_ instance_;
    private Context context_;

    private CurrentEpgProvider_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance lazily on first call and returns the same object afterwards; there is
     * no locking, so the first call is expected to come from a single thread.
     */
    public static CurrentEpgProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared while the instance is built and put back
            // afterwards, so building the singleton is not tied to whatever view happens to be
            // inflating at that moment.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored rather than the caller's context, so the
            // long-lived singleton does not keep an Activity alive.
            instance_ = new CurrentEpgProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        isTablet = context_.getResources().getBoolean(R.bool.md_is_tablet);
        categoryProvider = LiveCategoryProvider_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        // setup is called last because it may use any of the fields assigned above.
        setup();
    }

    /**
     * The parent's update runs later on the UI thread, not inside this call, so state changes made
     * by a background load reach listeners on the main thread.
     */
    protected void update(final Epgs epgs, final long requestId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                CurrentEpgProvider_.super.update(epgs, requestId);
            }
        }
        , 0);
    }

    void onLoadError(final ApiException e, final long requestId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                CurrentEpgProvider_.super.onLoadError(e, requestId);
            }
        }
        , 0);
    }

    /**
     * The task's serial id places every load in one queue, so one load finishes before the next
     * one starts.
     */
    protected void loadInBackground(final String category, final long requestId, final int first, final SortOptions sortOptions, final List<String> filters) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("current_epg_task", 0L, "current_epg_sid") {


            public void execute() {
                try {
                    CurrentEpgProvider_.super.loadInBackground(category, requestId, first, sortOptions, filters);
                } catch (Throwable e) {
                    // Any failure in the parent's load is passed to the default uncaught-exception
                    // handler, so it is treated like a crash instead of being dropped by the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Calling this or setState off the UI thread fails the check instead of changing state
     * concurrently with the UI.
     */
    void triggerLoadMoreIfNeeded(int first) {
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(first);
    }

    protected void setState(CurrentEpgProvider.State state) {
        BackgroundExecutor.checkUiThread();
        super.setState(state);
    }

}
