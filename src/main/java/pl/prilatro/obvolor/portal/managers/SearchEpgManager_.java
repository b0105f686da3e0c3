/*
 * Singleton subclass of SearchEpgManager built on the application context. init_ sets the tablet
 * flag and the beans before calling setup. The overrides run load on the background executor and
 * queue onLoadError and updateProducts onto the UI thread. They also check that
 * triggerLoadMoreIfNeeded and setState are called on the UI thread. Arguments reach the parent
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

public final class SearchEpgManager_ extends SearchEpgManager {

    private Context context_;

    private SearchEpgManager_(Context context) {
        context_ = context;
    }

    public static SearchEpgManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-injection notifier is parked during construction and restored afterwards,
            // so this bean does not attach to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SearchEpgManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static SearchEpgManager_ instance_;

    private void init_() {
        // Tablet flag read from a boolean resource before setup runs.
        isTablet = context_.getResources().getBoolean(R.bool.md_is_tablet);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // Called only after every field above is assigned, so setup finds them already set.
        setup();
    }

    void onLoadError(final long requestId, final ApiException e) {
        // Queued onto the UI thread with no delay, so the parent's handling runs there rather than
        // on the worker that hit the error.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SearchEpgManager_.super.onLoadError(requestId, e);
            }

        }, 0L);
    }

    void updateProducts(final long requestId, final SearchManager<EpgProduct>.Result result) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SearchEpgManager_.super.updateProducts(requestId, result);
            }

        }, 0L);
    }

    void load(final long requestId, final int firstProduct, final String query) {
        // Runs the parent's load off the UI thread; a thrown error goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute() {
                try {
                    SearchEpgManager_.super.load(requestId, firstProduct, query);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    void triggerLoadMoreIfNeeded(int scrolled) {
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(scrolled);
    }

    void setState(pl.prilatro.obvolor.portal.managers.SearchManager.State st) {
        // Fails unless called on the UI thread, before the parent's state changes.
        BackgroundExecutor.checkUiThread();
        super.setState(st);
    }

}
