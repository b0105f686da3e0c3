/*
 * Singleton subclass of SearchCatchupManager built on the application context. init_ reads the
 * tablet flag and wires the beans, then calls setup. load runs on the background executor,
 * onLoadError and updateProducts are queued onto the UI thread, and triggerLoadMoreIfNeeded and
 * setState are checked to run on the UI thread. Each wrapper passes its arguments to the parent
 * unchanged.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.EpgProduct;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class SearchCatchupManager_ extends SearchCatchupManager {

    private Context context_;

    private SearchCatchupManager_(Context context) {
        context_ = context;
    }

    public static SearchCatchupManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-injection notifier is parked during construction and restored afterwards,
            // so this bean does not attach to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SearchCatchupManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static SearchCatchupManager_ instance_;

    private void init_() {
        // Tablet flag read from a boolean resource, before setup runs.
        isTablet = context_.getResources().getBoolean(R.bool.md_is_tablet);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // Called last, after isTablet, client, bus and strings are assigned, so setup already sees
        // them set.
        setup();
    }

    void onLoadError(final long requestId, final ApiException e) {
        // Queued onto the UI thread with no delay, so the parent's state changes happen there
        // whichever worker reported the error.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SearchCatchupManager_.super.onLoadError(requestId, e);
            }

        }, 0L);
    }

    void updateProducts(final long requestId, final SearchManager<EpgProduct>.Result result) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SearchCatchupManager_.super.updateProducts(requestId, result);
            }

        }, 0L);
    }

    void load(final long requestId, final int firstProduct, final String query) {
        // The parent's load runs off the UI thread; an error it throws goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute() {
                try {
                    SearchCatchupManager_.super.load(requestId, firstProduct, query);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    void triggerLoadMoreIfNeeded(int scrolled) {
        // Fails unless called on the UI thread, before the parent sees the scroll value.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(scrolled);
    }

    void setState(pl.prilatro.obvolor.portal.managers.SearchManager.State st) {
        BackgroundExecutor.checkUiThread();
        super.setState(st);
    }

}
