/*
 * Concrete singleton of SearchSeriesManager that fills its dependencies and moves the annotated
 * methods onto their threads. getInstance_ builds one instance on the application context, sets
 * the injected fields, then calls setup. load runs the base search on the AndroidAnnotations
 * background executor, and updateProducts and onLoadError are posted back to the UI thread, so
 * list and state changes happen there. setState and triggerLoadMoreIfNeeded check that they are
 * already running on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class SearchSeriesManager_
    extends SearchSeriesManager
{
    private static SearchSeriesManager_ instance_;
    private Context context_;

    private SearchSeriesManager_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. Only the
     * application context is kept, and the view-change notifier is cleared during construction and
     * then restored.
     */
    public static SearchSeriesManager_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SearchSeriesManager_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * isTablet has to be read from resources before setup runs, because setup uses it to choose
     * the page size.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        isTablet = resources_.getBoolean(R.bool.md_is_tablet);
        client = RestClient_.getInstance_(context_);
        bus = pl.prilatro.obvolor.portal.utils.EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        setup();
    }

    /**
     * Schedules the base error handling on the UI thread with no delay, so errorCounter, error and
     * state are changed only there.
     */
    @Override
    void onLoadError(final long requestId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchSeriesManager_.super.onLoadError(requestId, e);
            }
        }, 0L);
    }

    /**
     * Moves the base update onto the UI thread, where the product list and state are changed.
     */
    @Override
    void updateProducts(final long requestId, final Result result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchSeriesManager_.super.updateProducts(requestId, result);
            }
        }, 0L);
    }

    /**
     * The base load, including the network search, runs on a worker thread. ApiException is
     * handled inside it; any other throwable is passed to the default uncaught-exception handler.
     */
    @Override
    void load(final long requestId, final int firstProduct, final String query) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SearchSeriesManager_.super.load(requestId, firstProduct, query);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Fails fast when called off the UI thread, because it reads state and posts to the UI
     * handler.
     */
    @Override
    void triggerLoadMoreIfNeeded(int position) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(position);
    }

    /**
     * Fails fast off the UI thread, since state changes notify listeners.
     */
    @Override
    void setState(State state) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.setState(state);
    }
}
